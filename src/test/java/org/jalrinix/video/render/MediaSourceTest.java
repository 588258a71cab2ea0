/*
 * Writes a temporary file of red frames and a 440 Hz stereo tone with MediaTarget, then reads it
 * back with MediaSource. The tests check stream properties, frame and sample counts, seeking and
 * failure on a missing file, and other tests reuse write and open.
 */
package org.jalrinix.video.render;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {

	/** Writes a file of the given frames of one colour (size 0: none) and AAC frames of a 440 Hz tone. */
	static String write(String name, int size, int frames, int aacFrames) throws Exception {
		String fileName = File.createTempFile("media", name).getPath();
		MediaTarget target = new MediaTarget();
		target.init(fileName);
		target.setVideoWidth(size);
		target.setVideoHeight(size);
		assertEquals(0, target.open());
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFF0000);
		for (int i = 0; i < frames; i++)
			target.pushFrame(bitmap);
		byte[] audio = new byte[4096];
		// Each AAC frame fills the 4096-byte buffer with 1024 samples of four bytes, a 16-bit
		// value for each of two channels. Because n runs on across frames, the tone's phase
		// carries from one frame to the next.
		for (int n = 0; n < aacFrames * 1024; n++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 44100));
			for (int b = 0; b < 4; b++)
				audio[(n % 1024) * 4 + b] = (byte) (v >> (b % 2 * 8));
			if (n % 1024 == 1023)
				target.pushAudio(audio, 1024);
		}
		target.close();
		return fileName;
	}

	static MediaSource open(String fileName) {
		MediaSource source = new MediaSource();
		source.init(fileName);
		assertEquals(0, source.open());
		return source;
	}

	@Test
	public void writesAndReadsBackVideoAndAudio() throws Exception {
		MediaSource source = open(write(".mp4", 64, 10, 43));
		assertEquals(64, source.videoWidth());
		assertEquals(64, source.videoHeight());
		assertEquals(44100, source.audioSampleRate());
		assertEquals(2, source.audioChannels());
		// 43 frames of 1024 samples make 44032 samples, about 998 ms at 44100 Hz.
		assertEquals(1000, source.duration(), 100);
		int frames = 0, samples = 0;
		while (source.getFrame() == 0) {
			assertNotEquals(source.isAudio(), source.isVideo());
			if (source.isVideo())
				frames++;
			else
				samples += source.audioCurrentNumberOfSamples();
		}
		assertEquals(10, frames);
		assertEquals(43 * 1024, samples, 2048);
		int pixel = source.currentFrame().getPixel(32, 32);
		// Lossy encoding shifts the red 0xFFFF0000 slightly, so each colour channel is checked
		// against a range instead of an exact value.
		assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 255) > 200 && (pixel >> 8 & 255) < 50 && (pixel & 255) < 50);
		source.close();
	}

	static int timeOfFirstFrame(MediaSource source) {
		assertEquals(0, source.getFrame());
		return source.isVideo() ? source.timeOfVideo() : source.timeOfAudio();
	}

	@Test
	public void seeksAndResets() throws Exception {
		MediaSource source = open(write(".mp4", 64, 50, 130));
		source.seek(1000);
		assertEquals(1000, timeOfFirstFrame(source), 25);
		source.reset();
		assertEquals(0, timeOfFirstFrame(source), 25);
		source.close();
	}

	@Test
	public void failsToOpenAMissingFile() {
		MediaSource source = new MediaSource();
		source.init("/no/such/file.mp4");
		assertNotEquals(0, source.open());
		assertNotEquals(0, source.getFrame());
	}
}
