/*
 * Checks that AudioConverter.convert cuts a millisecond range into a 44100 Hz stereo file, and
 * that it fails, leaving no output, when the input or output can't be opened.
 */
package org.jalrinix.video.render;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {

	static void assertCut(String source, int startTime, int endTime) throws Exception {
		String output = File.createTempFile("cut", ".m4a").getPath();
		assertEquals(0, AudioConverter.convert(source, output, startTime, endTime));
		MediaSource cut = MediaSourceTest.open(output);
		assertEquals(44100, cut.audioSampleRate());
		assertEquals(2, cut.audioChannels());
		int samples = 0;
		while (cut.getFrame() == 0)
			samples += cut.audioCurrentNumberOfSamples();
		// Example: cutting 1000 to 2500 ms gives 1500 * 44100 / 1000 = 66150 samples, and the
		// count may be off by up to two 1024-sample AAC frames.
		assertEquals((endTime - startTime) * 44100 / 1000, samples, 2048);
		cut.close();
	}

	@Test
	public void cutsAudioBetweenTwoTimes() throws Exception {
		String source = MediaSourceTest.write(".m4a", 0, 0, 130);
		assertCut(source, 1000, 2500);
		assertCut(source, 0, 1000);
	}

	@Test
	public void failsWhenAFileCannotBeOpened() throws Exception {
		File output = File.createTempFile("cut", ".m4a");
		// The file is deleted first so that the check below shows a failed convert created no
		// file.
		output.delete();
		assertNotEquals(0, AudioConverter.convert("missing.m4a", output.getPath(), 0, 1000));
		assertFalse(output.exists());
		assertNotEquals(0, AudioConverter.convert(MediaSourceTest.write(".m4a", 0, 0, 10), "/missing/cut.m4a", 0, 1000));
	}
}
