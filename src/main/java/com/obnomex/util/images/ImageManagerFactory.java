package com.obnomex.util.images;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Creates the {@link ImageManager}: a memory cache of an eighth of the heap and
 * one thread for loading from disk, two for downloads.
 */
public class ImageManagerFactory{

	public ImageManager createImageManager(Context aContext,File aCacheDir){
		ImageManager mgr=new ImageManager();
		mgr.mCacheDir=aCacheDir;
		// maxMemory is in bytes. For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB of
		// cache.
		mgr.mCache=createCache((int)(Runtime.getRuntime().maxMemory()/1024/8));
		mgr.mLoadFromDiskExecutor=Executors.newSingleThreadExecutor();
		mgr.mDownloadExecutor=Executors.newFixedThreadPool(2);
		return mgr;
	}

	/** @param aMaxSizeKB the size of the cached bitmaps in KB */
	protected LruCache<String, Image> createCache(int aMaxSizeKB){
		return new LruCache<String, Image>(aMaxSizeKB){
			@Override
			protected int sizeOf(String aKey,Image aImg){
				Bitmap bmp=aImg.getBitmap();
				// An entry without a bitmap, or with a bitmap under 1 KB, still counts as 1, so no
				// entry has size zero.
				return bmp==null?1:Math.max(1,bmp.getByteCount()/1024);
			}
		};
	}
}
