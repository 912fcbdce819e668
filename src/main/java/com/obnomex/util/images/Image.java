package com.obnomex.util.images;

import android.graphics.Bitmap;

import java.io.File;

/**
 * An image loaded in the background by the {@link ImageManager}: run() loads the
 * bitmap and posts {@link #getEvQueueEvent()} when done.
 */
public abstract class Image implements Runnable{

	protected File mFile;
	/**
	 * volatile, because run() sets the bitmap on a loading thread while getBitmap() is read from
	 * other threads.
	 */
	protected volatile Bitmap mBitmap;

	/** the EV event posted when the bitmap was loaded */
	public abstract String getEvQueueEvent();

	public File getFile(){
		return mFile;
	}

	/** the loaded bitmap; null while not loaded or if loading failed */
	public Bitmap getBitmap(){
		return mBitmap;
	}
}
