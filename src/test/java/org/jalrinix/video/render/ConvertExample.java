/*
 * Converts the file named by the src property into dst between the times from and to, all taken
 * from system properties, then prints the output's duration, sample rate and channel count.
 */
package org.jalrinix.video.render;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mvn test -Dtest=ConvertExample -Dsrc=in.mp3 -Ddst=out.m4a -Dfrom=1000 -Dto=4000 */
@RunWith(RobolectricTestRunner.class)
public class ConvertExample {

	@Test
	public void convert() {
		String dst = System.getProperty("dst");
		// If from or to is unset, Integer.getInteger returns null and unboxing it throws.
		org.junit.Assert.assertEquals("convert", 0,
				AudioConverter.convert(System.getProperty("src"), dst, Integer.getInteger("from"), Integer.getInteger("to")));
		MediaSource output = MediaSourceTest.open(dst);
		System.out.println(dst + ": duration " + output.duration() + " ms, " + output.audioSampleRate() + " Hz, "
				+ output.audioChannels() + " channels");
		output.close();
	}
}
