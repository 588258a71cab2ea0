/*
 * Wraps a native decoder handle that reads a media file one frame at a time, exposing each frame
 * either as a bitmap or as a block of audio bytes. Calls go in the order init, open, repeated
 * getFrame with the accessors, then close; every call passes the integer handle that init returns.
 * open caches the stream properties and allocates the bitmap and audio buffer that the native read
 * fills on each getFrame. The arrays returned by currentFrame and currentAudio are therefore
 * overwritten by the next read.
 */
package org.jalrinix.video.render;

import android.graphics.Bitmap;
import android.util.Log;

public class MediaSource {
	
	static {
		System.loadLibrary("EasyVideoRender");
	}
	
	/**
	 * Handle returned by the native init; zero until init runs and again after finalize.
	 */
	private int mNativeObject = 0;
	
	private int mWidth = 0;
	private int mHeight= 0;
	private int mAudioChannels = 0;
	private int mAudioBitrate = 0;
	private int mAudioSampleRate = 0;
	private int mCurrentNumberOfAudioSamples = 0;
	
	private Bitmap mBitmap;
	private byte[] mAudioBuff;
	
	private int mDuration = 0;
	
	private boolean mIsAudio = false;
	private boolean mIsVideo = false;

	public void init(String fname) {		
		Log.v("fvideo", "SourceVideo: init:" + fname);
		mNativeObject = initMediaSource(fname);
	}
	
	public int open() {
		Log.v("fvideo", "SourceVideo: open");
		int ret = openMediaSource(mNativeObject);
		if (ret == 0) {
			mWidth = widthOfMediaSource(mNativeObject);
			mHeight = heightOfMediaSource(mNativeObject);
			mAudioChannels = audioChannelsOfMediaSource(mNativeObject);
			mAudioBitrate = audioBitrateOfMediaSource(mNativeObject);
			mAudioSampleRate = audioSampleRateOfMediaSource(mNativeObject);
			mDuration = durationOfMediaSource(mNativeObject);
			try {
				// No bitmap is made when either dimension is zero, so audio-only input leaves
				// mBitmap null.
				if (mWidth != 0 && mHeight != 0) {
					Log.v("fvideo", "createBitmap: before");
					mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
					Log.v("fvideo", "createBitmap: after");					
				}	
				// A 16384-byte audio buffer is allocated on each successful open.
				int buffer_size = 2 * 8192;
				Log.v("fvideo", "new buffer_size: " + buffer_size + "; before");
				mAudioBuff = new byte[buffer_size];
				Log.v("fvideo", "new buffer_size: " + buffer_size + "; after");
			}
			catch(Throwable t) {
				ret = -100;
				Log.v("fvideo", "exception: " + t.toString());
			}
		}

		Log.v("fvideo", "SourceVideo: open return(" + ret  + "): mAudioSampleRate: " + mAudioSampleRate +";mDuration:" + mDuration);
		
		return ret;
	}

	/**
	 * Running totals kept only for log output; reset and seek leave them unchanged.
	 */
	private long mNumberOfVideoFrames = 0;
	private long mNumberOfAudioSamples = 0;

	public int getFrame() {
		Log.v("fvideo", "SourceVideo: getFrame(V:" + mNumberOfVideoFrames + ";A:" + mNumberOfAudioSamples + ") begin");
		Integer nb = new Integer(0);
		// The native call receives the bitmap and audio buffer to fill, and the sample count is
		// read from nb afterwards.
		int ret = getFrameFromeMediaSource(mNativeObject, mBitmap, mAudioBuff, nb);

		if (ret == 0) {
			mCurrentNumberOfAudioSamples = nb;
			// A nonzero sample count marks the frame as audio and adds to the audio total, while
			// zero marks it as video. When ret is nonzero, the flags keep their values from the
			// previous frame.
			if (mCurrentNumberOfAudioSamples != 0) {
				mIsAudio = true;
				mIsVideo = false;
				mNumberOfAudioSamples += mCurrentNumberOfAudioSamples;
			}
			else {
				mIsAudio = false;
				mIsVideo = true;
				mNumberOfVideoFrames ++;
			}
		}

		Log.v("fvideo", "SourceVideo: getFrame after");
      return ret;
	}
	
	public Bitmap currentFrame() {
		return mBitmap;
	}

	public byte[] currentAudio() {
		return mAudioBuff;
	}
	
	public boolean isAudio() {
		return mIsAudio;
	}
	
	public boolean isVideo() {
		return mIsVideo;
	}

	public void seek(int miliSeconds) {
		seekMediaSource(mNativeObject, miliSeconds);
	}
	
	public int timeOfAudio() {
		return timeOfAudioMediaSource(mNativeObject);
	}
	
	public int timeOfVideo() {
		return timeOfVideoMediaSource(mNativeObject);
	}

	public void close() {
		Log.v("fvideo", "SourceVideo: close before");
		closeMediaSource(mNativeObject);
		
		// Only the audio buffer reference is dropped here; the bitmap and handle stay, and the
		// native object is released in finalize.
		if (mAudioBuff != null) {
			mAudioBuff = null;
		}
		Log.v("fvideo", "SourceVideo: close after");
	}
	
	public void reset() {
		Log.v("fvideo", "SourceVideo: reset source file");
		resetMediaSource(mNativeObject);
	}

	public int videoWidth() {
		return mWidth;
	}
	public int videoHeight() {
		return mHeight;
	}
	
	public int duration() {
		return mDuration;
	}
	
	public int audioSampleRate() {
		return mAudioSampleRate;
	}
	
	public int audioChannels() {
		return mAudioChannels;
	}
	
	public int audioBitrate() {
		return mAudioBitrate;
	}
	
	public int audioCurrentNumberOfSamples() {
		return mCurrentNumberOfAudioSamples;
	}
	
	/**
	 * Releases the native object when this instance is collected, then zeroes the handle;
	 * super.finalize runs even if the native call throws.
	 */
	protected void finalize() {
		Log.v("fvideo", "SourceVideo: finalize before");
		try {
			finalizeMediaSource(mNativeObject);
			mNativeObject = 0;
		}
		finally {
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		Log.v("fvideo", "SourceVideo: finalize after");
	}
	
	private native int initMediaSource(String fileName);
	private native void finalizeMediaSource(int nativeObj);
	
	private native int openMediaSource(int nativeObj);
	private native int getFrameFromeMediaSource(int nativeObj, Bitmap bitmap, byte[] audio_, Integer nb_samples);
	private native void closeMediaSource(int nativeObj);
	
	private native int widthOfMediaSource(int nativeObj);
	private native int heightOfMediaSource(int nativeObj);
	
	private native int audioSampleRateOfMediaSource(int  nativeObj);
	private native int audioChannelsOfMediaSource(int  nativeObj);
	private native int audioBitrateOfMediaSource(int  nativeObj);
	private native int durationOfMediaSource(int  nativeObj);
	
	private native void resetMediaSource(int nativeObj);
	private native void seekMediaSource(int nativeObj, int miliSeconds);
	
	private native int timeOfAudioMediaSource(int nativeObj);
	private native int timeOfVideoMediaSource(int nativeObj);
}
