/*
 * Re-encodes the audio of a source media file into fixed-size blocks for an output file, between a
 * start and an end time in the units that seek and timeOfAudio use. It opens a MediaSource and a
 * MediaTarget, reads decoded frames, and skips video frames. It regroups the interleaved 16-bit
 * audio values into blocks of 1024 samples per channel and pushes each full block to the target.
 */
package org.jalrinix.video.render;

import java.nio.ByteBuffer;

public class AudioConverter {

	public static int convert(String sourceFileName, String outputFileName,
			int startTime, int endTime) {
		MediaSource mediaSource = new MediaSource();

		MediaTarget mediaTarget = new MediaTarget();

		mediaSource.init(sourceFileName);
		mediaTarget.init(outputFileName);

		int ret = mediaSource.open();
		if (ret != 0)
			return ret;
		if (startTime != 0) {
			mediaSource.seek(startTime);
		}

		mediaTarget.setVideoHeight(480);
		mediaTarget.setVideoWidth(480);

		ret = mediaTarget.open();
		// If the target fails to open, the already opened source is closed before the error is
		// returned.
		if (ret != 0) {
			mediaSource.close();
			return ret;
		}

		int nb_channel = 2;
		int nb_bytes_per_sample = 2;
		int aac_frame_size = 1024;
		// Counts are interleaved values, not per-channel samples: 1024 × 2 = 2048 values, so the
		// buffer holds 4096 bytes.
		int nb_sample_per_aac_frame = aac_frame_size * nb_channel;
		int nb_samples_in_buffer = 0;

		ByteBuffer buffer = ByteBuffer.allocate(nb_sample_per_aac_frame
				* nb_bytes_per_sample);

		while (mediaSource.getFrame() == 0) {
			if (!mediaSource.isAudio())
				continue;
			// On reaching the end time, whatever is partly filled is pushed; the per-channel
			// sample count is the value count divided by 2.
			if (mediaSource.timeOfAudio() >= endTime) {
				buffer.position(0);
				mediaTarget.pushAudio(buffer.array(), nb_samples_in_buffer / nb_channel);
				break;
			}
			int input_nb_sample = mediaSource.audioCurrentNumberOfSamples()
					* nb_channel;
			int input_nb_sample_copied = 0;
			// Example: an empty buffer and a frame of 1152 samples per channel give 2304 values.
			// 2048 of them fit, one full block is pushed, and 256 values stay for the next frame.
			int free_nb_sample_in_buffer = nb_sample_per_aac_frame
					- nb_samples_in_buffer;
			buffer.position(nb_samples_in_buffer * nb_bytes_per_sample);

			// Fill the buffer up to full AAC frames and push each one
			while (free_nb_sample_in_buffer <= input_nb_sample) {
				buffer.put(mediaSource.currentAudio(),
						input_nb_sample_copied * nb_bytes_per_sample,
						free_nb_sample_in_buffer * nb_bytes_per_sample);

				buffer.position(0);
				mediaTarget.pushAudio(buffer.array(), aac_frame_size);

				input_nb_sample_copied += free_nb_sample_in_buffer;
				input_nb_sample = input_nb_sample - free_nb_sample_in_buffer;
				free_nb_sample_in_buffer = nb_sample_per_aac_frame;
			}
			// Keep the remainder for the next frame
			buffer.put(mediaSource.currentAudio(), input_nb_sample_copied
					* nb_bytes_per_sample, input_nb_sample
					* nb_bytes_per_sample);
			// The position is left after the remainder, so the next frame's copy continues from
			// there.
			nb_samples_in_buffer = buffer.position() / nb_bytes_per_sample;
		}
		// The source ran out before the end time: push the partial frame left in the buffer.
		if (mediaSource.timeOfAudio() < endTime)
			mediaTarget.pushAudio(buffer.array(), nb_samples_in_buffer / nb_channel);
		mediaSource.close();
		mediaTarget.close();
		return 0;
	}
}
