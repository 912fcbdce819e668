/*
 * Loads bitmaps from files in the background and keeps loaded images in an LRU cache keyed by
 * absolute path. One shared instance is built by init through a factory and returned by get, so
 * get returns null until init has run. On a cache miss, fromFile creates a FileImage, registers a
 * receiver under its event key and queues it on the disk executor. FileImage.run then decodes the
 * file, caches it on success and posts its event.
 */
package com.obnomex.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class ImageManager{

	protected ExecutorService mLoadFromDiskExecutor;
	protected ExecutorService mDownloadExecutor;

	protected File mCacheDir;
	protected LruCache<String, Image> mCache;

	protected static ImageManager mSingleton;
	protected static ImageManagerFactory mFactory=new ImageManagerFactory();


	public static ImageManager get(){
		return mSingleton;
	}

	public static void init(Context aContext,File aCacheDir){
		// Calls after the first are ignored, even with another directory.
		if(mSingleton==null)mSingleton=mFactory.createImageManager(aContext,aCacheDir);
	}


	protected Image createImageFromFile(final File aFile){
		Image img=new FileImage();img.mFile=aFile;
		return img;
	}

	public static class FileImage extends Image{
		@Override
		public String getEvQueueEvent(){
			// The key includes the absolute path, so each file has its own event key.
			return "evImageFile:"+getFile().getAbsolutePath();
		}
		@Override
		public void run(){
			try{
				mBitmap=BitmapFactory.decodeFile(mFile.getAbsolutePath());
				if(mBitmap!=null){
					// Only decoded bitmaps are cached, so a file that fails to decode is read
					// again on the next request.
					ImageManager.get().mCache.put(getFile().getAbsolutePath(), this);
				}
				// Posted even when decoding returned null, but not when an exception is thrown.
				EV.post(getEvQueueEvent(), this);
			}catch(Throwable pE){pE.printStackTrace();}
		}
	}

	public Image fromFile(File aFile,EvReceiver aRec){
		Image img=mCache.get(aFile.getAbsolutePath());
		if(img==null){
			img=createImageFromFile(aFile);
			if(aRec!=null){
				EV.register(img.getEvQueueEvent(), aRec);
			}
			mLoadFromDiskExecutor.execute(img);
		}
		return img;
	}

	public ExecutorService getDownloadExecutor(){
		return mDownloadExecutor;
	}

	public ExecutorService getLoadFromDiskExecutor(){
		return mLoadFromDiskExecutor;
	}

	public Image fromFile(File aFile,final ImageView aImageView){
		final Image img=mCache.get(aFile.getAbsolutePath());
		// A hit is used only if it holds a bitmap; otherwise a fresh load is started.
		if(img!=null && img.getBitmap()!=null){
			final Bitmap bmp=img.getBitmap();
			aImageView.setTag(null);
			// The bitmap is set through the main looper, so this method may be called from any
			// thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					aImageView.setImageBitmap(bmp);
					aImageView.postInvalidateDelayed(200);
				}
			});
		}else{
			final Image i=createImageFromFile(aFile);
			final ImageViewSetter setter=new ImageViewSetter(i,aImageView);
			EV.register(i.getEvQueueEvent(), setter);
			mLoadFromDiskExecutor.execute(i);
			return i;
		}
		return img;
	}

}
