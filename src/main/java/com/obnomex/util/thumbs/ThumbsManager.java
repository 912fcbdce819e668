package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 Manages thumbnails (covers): downloads them, keeps them in a file cache and the
 bitmaps in a RAM limited memory cache. Successor of {@link OldThumbsManager}.
 */
public class ThumbsManager
{
  /** set to TRUE to check out the thumb debugging messages */
  public static boolean DBG = false;

  /**
   * Both defaults are read only in init, so changing them affects only later init calls.
   */
  public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;
  public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;

  public static final String DBG_TAG = "Thumbs";

  public static final String THUMBS_CACHE_DIR = ".thumbs";

  private static final int HTTP_TIMEOUT_MS = 5000;

  private static ThumbsManager smInstance;

  private File mThumbsCacheDir; // null: no file cache
  private Handler mHandler;
  private ExecutorService mExecutor;
  private LruCache<String, Thumb> mThumbs; // loaded bitmaps, sized in KB
  private int mMaxSingleThumbFileSize;

  /** the instance object of the thumbs manager */
  public static ThumbsManager get()
  {
    if (smInstance == null)
    {
      throw new IllegalStateException("ThumbsManager NOT initialized properly!");
    }
    return smInstance;
  }

  /**
   Initializes the ThumbsManager with the default limits; replaces an older instance.

   @param rootCacheDir the directory to store thumbnails in (in a ".thumbs" subfolder);
   runs without file cache if NULL is passed
   */
  public static synchronized void init(Context context, File rootCacheDir)
  {
    if (context == null)
    {
      throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
    }

    // The old executor accepts no new tasks, but tasks already queued on it still run.
    if (smInstance != null)
    {
      smInstance.shutDown();
    }

    ThumbsManager t = new ThumbsManager();
    t.mHandler = new Handler(Looper.getMainLooper());
    // A single thread, so thumbs load one after another and no two tasks write a cache file at the
    // same time.
    t.mExecutor = Executors.newSingleThreadExecutor();
    t.mMaxSingleThumbFileSize = DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB * 1024;
    t.mThumbs = new LruCache<String, Thumb>(DEFAULT_MAX_BITMAP_MEM_IN_USE_KB)
    {
      @Override
      protected int sizeOf(String key, Thumb value)
      {
        // Sized in KB, at least 1. For example, a 100x100 bitmap of 40000 bytes counts as 39.
        return Math.max(1, value.memUsed() / 1024);
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Thumb oldValue, Thumb newValue)
      {
        // The bitmap is dropped only on eviction, not when a put replaces the entry for the same
        // url.
        if (evicted)
        {
          oldValue.releaseBitmap();
        }
      }
    };

    if (rootCacheDir != null)
    {
      File dir = new File(rootCacheDir, THUMBS_CACHE_DIR);
      // If the folder cannot be created, the manager runs without a file cache.
      if (dir.isDirectory() || dir.mkdirs())
      {
        t.mThumbsCacheDir = dir;
      }
    }

    smInstance = t;
  }

  /**
   Get a thumb; when it is not loaded yet, the listener is called once it is.

   @param tag comparison tag from the application (e.g. a modification date): a cached
   thumb with another tag is downloaded again
   @return the thumb, its bitmap is set if it was loaded already
   */
  public synchronized Thumb getThumb(String url, String tag, ThumbListener listener)
  {
    // Null and "" count as the same tag, as in Thumb.
    if (tag == null)
    {
      tag = "";
    }

    Thumb t = mThumbs.get(url);
    // A cached thumb is reused only if its tag matches and its bitmap is still loaded. Otherwise a
    // new Thumb is returned at once and filled in later by the task.
    if (t != null && t.isSameTag(tag) && t.getBitmap() != null)
    {
      return t;
    }

    t = new Thumb(url, tag);
    // Every miss queues a task, so repeated calls for the same url queue several downloads.
    t.f(mExecutor.submit(new ThumbTask(t, listener)));
    return t;
  }

  /** Shuts down the loading thread */
  public void shutDown()
  {
    mExecutor.shutdown();
  }

  /** Loads a thumb from the file cache or downloads it and notifies the listener */
  private class ThumbTask implements Runnable
  {
    final Thumb t;
    final WeakReference<ThumbListener> listenerRef;

    ThumbTask(Thumb thumb, ThumbListener listener)
    {
      t = thumb;
      // A weak reference, so a pending task does not keep the listener alive; a collected listener
      // is simply not called.
      listenerRef = new WeakReference<ThumbListener>(listener);
    }

    @Override
    public void run()
    {
      int result;
      try
      {
        result = load();
      }
      catch (Throwable e)
      {
        if (DBG) Log.e(DBG_TAG, "ThumbTask error for url=" + t.b(), e);
        // -100 covers anything unexpected thrown during loading.
        result = -100;
      }

      // Only loaded thumbs enter the memory cache. The put holds the same lock getThumb uses.
      if (result == 0)
      {
        synchronized (ThumbsManager.this)
        {
          mThumbs.put(t.b(), t);
        }
      }

      final int status = result;
      // The listener is called on the main thread, after the thumb is already in the cache.
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          ThumbListener listener = listenerRef.get();
          if (listener == null)
          {
            return;
          }
          if (status == 0)
          {
            listener.thumbAvailable(t);
          }
          else
          {
            listener.thumbError(t, status);
          }
        }
      });
    }

    private int load()
    {
      // The file name is the url hash in hex, for example hash 255 gives "ff". Urls with equal
      // hashes share a file, which is why the header url is compared below.
      File file = mThumbsCacheDir == null ? null
          : new File(mThumbsCacheDir, Integer.toHexString(Thumb.c(t.b())));

      // from the file cache
      if (file != null && file.isFile())
      {
        try
        {
          Thumb cached = new Thumb(file);
          if (cached.b().equals(t.b()) && cached.isSameTag(t.getTag()))
          {
            cached.d();
            // t takes the decoded bitmap and adopts the existing file without rewriting it.
            if (t.h(file, null, cached.getBitmap(), t.getTag()))
            {
              return 0;
            }
          }
        }
        catch (Throwable e)
        {
          if (DBG) Log.e(DBG_TAG, "cached thumb broken: " + file, e);
        }
        // Reached on a different url or tag, a broken header or a failed decode. The file is
        // deleted and the thumb is downloaded again.
        file.delete();
      }

      // download
      byte[] bytes;
      try
      {
        bytes = download(t.b());
      }
      catch (MalformedURLException e)
      {
        return -5;
      }
      catch (SocketTimeoutException e)
      {
        return -2;
      }
      catch (IOException e)
      {
        return -1;
      }
      if (bytes == null)
      {
        // A null result means the download exceeded mMaxSingleThumbFileSize.
        return -4;
      }

      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (bitmap == null)
      {
        return -3;
      }
      // When there is a cache dir, h() also writes the file. A failed write still returns 0,
      // because the bitmap is set.
      return t.h(file, bytes, bitmap, t.getTag()) ? 0 : -3;
    }

    /** @return the bytes, null if larger than the max single thumb size */
    private byte[] download(String spec) throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
      connection.setConnectTimeout(HTTP_TIMEOUT_MS);
      connection.setReadTimeout(HTTP_TIMEOUT_MS);
      connection.setUseCaches(false);
      InputStream in = null;
      try
      {
        in = connection.getInputStream();
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] trBuff = new byte[16 * 1024];
        int read;
        while ((read = in.read(trBuff)) > 0)
        {
          // Stops as soon as the limit would be passed. With 1024 KB, 1048576 bytes are accepted
          // and one more is not.
          if (buff.size() + read > mMaxSingleThumbFileSize)
          {
            return null;
          }
          buff.write(trBuff, 0, read);
        }
        return buff.toByteArray();
      }
      finally
      {
        if (in != null)
        {
          in.close();
        }
        // Disconnects after the stream is closed, also when returning null early or on an
        // exception.
        connection.disconnect();
      }
    }
  }
}
