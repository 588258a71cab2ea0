/*
 * Wraps a native encoder handle that writes bitmaps and audio blocks to an output file. init must
 * come first, because every other method passes the handle it returns. The size setters are called
 * before open, then frames and audio are pushed, and close ends the output. The native object
 * itself is released only in finalize.
 */
package org.jalrinix.video.render;

import android.graphics.Bitmap;
import android.util.Log;

public class MediaTarget {
	
	static {
		System.loadLibrary("EasyVideoRender");
	}
	
	private int mNativeObject = 0;

	public void init(String fName) {
		mNativeObject = initMediaTarget(fName);
	}
	
	public int open() {
		Log.v("fvideo", "TargetVideo: open before");
		int ret = openMediaTarget(mNativeObject);
		Log.v("fvideo", "TargetVideo: open after: return: " + ret);
		
		return ret;
	}
	
	public void close() {
		Log.v("fvideo", "TargetVideo: close before");
		closeMediaTarget(mNativeObject);
		Log.v("fvideo", "TargetVideo: close after");
	}
	
	/**
	 * Totals of pushed frames and samples, used only in log output.
	 */
	private long mNumberOfVideoFrames = 0;
	private long mNumberOfAudioSamples= 0;
	
	private long mAudioSampleRate = 44100;
	private long mAudioChnnels = 2;
	
	public void pushFrame(Bitmap bmp) {
		mNumberOfVideoFrames ++;
		// The bitmap's size is read for this log line before the native call, so a null bitmap
		// throws NullPointerException here.
		Log.v("fvideo", "TargetVideo(" + mNumberOfVideoFrames + "): pushFrame before, width:" + bmp.getWidth() + ";height" + bmp.getHeight());
		pushFrameToMediaTarget(mNativeObject, bmp);
		Log.v("fvideo", "TargetVideo: pushFrame after");
	}
	
	public void pushAudio(byte[] audio, int nb_samples) {
		// nb_samples is per channel: AudioConverter passes interleaved values divided by the
		// channel count, 1024 for a full block.
		mNumberOfAudioSamples += nb_samples;
		Log.v("fvideo", "TargetVideo(" + mNumberOfAudioSamples + "): pushAudio before, nb_sample:" + nb_samples);
      pushAudioToMediaTarget(mNativeObject, audio, nb_samples);
      Log.v("fvideo", "TargetVideo: pushAudio after");
	}
		
	public int videoWidth() {
		// The size comes from the native object each time rather than from a cached field.
		return widthOfMediaTarget(mNativeObject);
	}
	
	public int videoHeight() {
		return heightOfMediaTarget(mNativeObject);
	}
	
	public void setVideoWidth(int w) {
		setWidthOfMediaTarget(mNativeObject, w);
	}
	public void setVideoHeight(int h) {
		setHeightOfMediaTarget(mNativeObject, h);
	}

	
	public MediaTarget() {
	}
	
	/**
	 * Releases the native object when this instance is collected and zeroes the handle;
	 * super.finalize runs even if that call throws.
	 */
	protected void finalize() {
		Log.v("fvideo", "TargetVideo: finalize begin");
		try {
			finalizeMediaTarget(mNativeObject);
			mNativeObject = 0;
		}
		finally {
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		Log.v("fvideo", "TargetVideo: finalize after");
	}
	
	private native int initMediaTarget(String fileName);
	private native void finalizeMediaTarget(int nativeObj);
	
	private native int openMediaTarget(int nativeObj);
	private native void pushFrameToMediaTarget(int nativeObj, Bitmap bitmap);
	private native void pushAudioToMediaTarget(int nativeObj, byte[] audio, int nb_samples);
	private native void closeMediaTarget(int nativeObj);

	private native int widthOfMediaTarget(int nativeObj);
	private native int heightOfMediaTarget(int nativeObj);
	
	private native void setWidthOfMediaTarget(int nativeObj, int width);
	private native void setHeightOfMediaTarget(int nativeObj, int height);
}
