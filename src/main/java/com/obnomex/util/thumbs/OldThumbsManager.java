package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 Manages thumbnail related operations
 
 -- allows download of thumbnails and their management according to disk space and RAM limits
 */

public class OldThumbsManager
{

  /** set to TRUE to check out the thumb debugging messages */
  public static boolean DBG = false;

  // TODO document these...
  public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;
  public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;
  public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;

  public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;

  public static int DEFAULT_MAX_WORKER_THREADS = 1;

  public static final String DBG_TAG = "Thumbs";

  public static final String THUMBS_CACHE_DIR = ".thumbs";

  private static final int HTTP_TIMEOUT_MS = 5000;
  private static final long HTTP_READ_LOOP_SLEEP_MS = 5;
  private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10000000;

  /** size of HTTP read buffer (info) */
  private static final int HTTP_READ_BUFFER_SIZE = 50000;

  private static OldThumbsManager smInstance;
  private static Random smRandom = new Random();

  private static boolean smForceNoSD;

  private Context mContext;
  private ConnectivityManager mConnectivityManager;
  private Handler mHandler;

  private Activity mAct = null;

  private boolean mInitialized = false;

  private File mThumbsCacheDir;
  private long mMaxSdUseB; // max size of SD card use in B
  private long mNominalSdUseB; // usual size of SD card storage
  private long mDiskSpaceInUse = 0;
  private long mMaxRamB; // max total amount of RAM allowed for storing
                         // decompressed bitmaps
  private int mRamInUse = 0; // update by ensureFreeRam2(...) !
  private int mMaxRamPerBitmap; // max single bitmap size
  private int mMaxSingleThumbFileSize; // max size of a downloaded thumb file
  private ExecutorService mExecutor;

  private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<Thumb>(); // from
                                                                       // oldest
                                                                       // to
                                                                       // newest
  private HashSet<File> mUnusedFilesInCache = new HashSet<File>(); // cached
                                                                   // files not
                                                                   // used yet

  private HashMap<String, Thumb> mThumbs = new HashMap<String, Thumb>(); // available
                                                                         // thumbnails
                                                                         // (cached
                                                                         // file
                                                                         // or
                                                                         // bitmap)

  /***
   * Checks if SD card is available
   */
  private static boolean isSDCardAvailable()
  {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /***
   * Recursively deletes a directory tree
   * 
   * @param directory
   *          to be deleted
   * @return true on success
   */
  private static boolean deleteDir(File directory)
  {
    try
    {
      if (directory.exists() && directory.isDirectory())
      {
        File list[] = directory.listFiles();
        if (list != null)
        {
          for (int x = 0; x < list.length; x++)
          {
            if (list[x].isDirectory())
            {
              deleteDir(list[x]);
            }
            else
            {
              list[x].delete();
            }
          }
        }
        directory.delete();
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /** Attemps to DELETE the whole thumbs cache in the given root directory */
  public static boolean purge( File rootDir )
  {
    if (!isSDCardAvailable())
    {
      return false;
    }

    return deleteDir( new File(rootDir , THUMBS_CACHE_DIR) );
  }

  private synchronized void updateUsage(Thumb t)
  {
    mThumbs.put(t.b(), t);
    mLastUsedThumbs.remove(t);
    mLastUsedThumbs.add(t);
    mUnusedFilesInCache.remove(t.a()); // not unused any more
  }

  /** Creates a new, uniquely named cache file for the given key */
  private synchronized File genFile(String title)
  {
    try
    {

      if (!mInitialized)
      {
        mInitialized = initializeFS();
      }
      if (!mInitialized)
      {
        return null;
      }

      String name = Integer.toHexString(Thumb.c(title));
      File f = new File(mThumbsCacheDir, name);

      // count new file name

      while (f.exists())
      {
        f = new File(mThumbsCacheDir, name + "_" + smRandom.nextInt(1000));
      }

      if (f.createNewFile())
      {
        return f;
      }

    }
    catch (Throwable e)
    {
    }

    return null;

  }

  /**
   Download options for a Thumb -- holds target Thumb and downloads it according to 
   specification. After download is completed - the listener is notified
   */
  private class ThumbTask implements Runnable
  {
   
    WeakReference listenerRef;
    Thumb t;
    String tag;

    final int OP_DOWNLOAD = 0;
    final int OP_LOAD = 1;
    final int OP_UPDATE = 2;

    int result = 0; // status OP result

    boolean pending = true;

    int op = OP_DOWNLOAD; // default operation

    public ThumbTask(Thumb theThumb, ThumbListener listener) // default - do
                                                             // download
    {
      this.t = theThumb;
      this.tag = theThumb.getTag();
      this.listenerRef = new WeakReference(listener);
    }

    public ThumbTask(Thumb theThumb, boolean doUpdate, ThumbListener listener)
    {
      if (doUpdate)
      {
        op = OP_UPDATE;
      }
      else
      {
        op = OP_LOAD;
      }

      this.t = theThumb;
      this.listenerRef = new WeakReference(listener);
    }

    @Override
    public void run()
    {

      if (pending) // first time
      {
        pending = false;

        try
        {
          doInBackground();
        }
        catch (Throwable e)
        {
          if (DBG) Log.e(DBG_TAG, "ThumbTask(" + t.hashCode() + ").doInBackground Error" , e);
        }
      }
      else
      {
        if (result < 0)
        {

          if (DBG) Log.e(DBG_TAG, "ThumbTask(" + t.hashCode() + ") >> fireError( " + result + " ) for url=" + t.b() + "; tag=" + tag);

          // fire error event
          if (listenerRef.get() != null)
          {
            ((ThumbListener) listenerRef.get()).thumbError(t, result);
          }
        }
        else
        {
          // fire success !
          if (DBG && t.getBitmap() == null) Log.e(DBG_TAG, "ThumbTask(" + t.hashCode() + ").mListener.thumbAvailable( NULL bitmap )" );
          if (listenerRef.get() != null)
          {
            ((ThumbListener) listenerRef.get()).thumbAvailable(t);
          }
        }
      }

    }

    // Stores the status code and posts this task to notify the listener

    private void postStatus(int errCode)
    {
      this.result = errCode;
      post(this);
    }

    private void postSuccess()
    {
      this.result = 0; // going to fire success !
      post(this);
    }

    private byte[] downloadBytes()
    {
      long readStart = System.currentTimeMillis();
      int totalRead = 0; // total read so far
      InputStream in = null;

      try
      {
        byte[] trBuff = new byte[HTTP_READ_BUFFER_SIZE];

        String spec = t.b();

        URL url = new URL(spec);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);

        connection.setUseCaches(false);

        connection.connect();

        ByteArrayOutputStream buff = new ByteArrayOutputStream();

        in = connection.getInputStream();

        int read = in.read(trBuff);

        // while... read
        while (read > 0)
        {

          totalRead += read;

          if (totalRead > mMaxSingleThumbFileSize )
          {
            result = -4;
            return null;
          }

          buff.write(trBuff, 0, read); // write buffer

          read = in.read(trBuff);
        }

        try
        {
          Thread.sleep( HTTP_READ_LOOP_SLEEP_MS );
        }
        catch (Exception e)
        {
        }
        ;

        byte[] result = buff.toByteArray();

        System.gc();

        return result;
      }
      catch (MalformedURLException e)
      {
        result = -5; // malformed URL
        if (DBG) e.printStackTrace();
        return null;
      }
      catch (IOException e) // connection not availabe or connection
      // canceleld or page not found
      {
        if (DBG) e.printStackTrace();

        if (hasNetwork())
        {
          if ( System.currentTimeMillis() - readStart < HTTP_TIMEOUT_MS )
          {
            result = -100;
          }
          else
          {
            result = -2; // timed out
          }
        }
        else
        {
          result = -1; // no network
        }

        return null;
      }
      catch (Throwable e)
      {
        if (DBG) e.printStackTrace();

        result = -100;
      }
      finally
      {
        try
        {
          in.close();
        }
        catch (Exception e)
        {
        }
        ;
      }

      return null;
    }

    /**
     Process the TASK after submitted to the executor 
     */
    protected void doInBackground()
    {
      switch (op)
      {
      case OP_LOAD:

        if (DBG) Log.i(DBG_TAG, "ThumbTask(" + t.hashCode() + ").doInBackground > OP_LOAD: " + t.getTag());

        try
        {
          ensureFreeRam2(t.e()); // make sure a thumb would fit into available
                                 // memory by removing last used thumbs if
                                 // necessary
          t.d();

          Bitmap bitmap = t.getBitmap();

          if (t.g(bitmap))
          {
            addRamInUse(t.memUsed());
            postSuccess();
          }
        }
        catch (Throwable e) // something went wrong!, might failed to decode
                            // a compressed file - delete that and try to
                            // download initial file
        {
          if (DBG) Log.e(DBG_TAG, "ThumbTask(" + t.hashCode() + ").doInBackground > OP_LOAD error: " + t.getTag(), e);

          File file = t.a();
          if (file != null)
          {
            file.delete();
          }
          op = OP_DOWNLOAD;
          doInBackground();
        }

        break;

      case OP_UPDATE:
      {

        if (DBG) Log.i(DBG_TAG, "ThumbTask(" + t.hashCode() + ").doInBackground > OP_UPDATE");

        // read it as bytes
        byte[] bytes = downloadBytes();

        if (bytes == null) // didn't succeed
        {
          postStatus(result);
          return;
        }

        Bitmap bitmap;
        try
        {
          bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Exception e) // decoding error
        {
          if (DBG) Log.e(DBG_TAG, "DECODE_ERROR", e);
          postStatus(-3);
          return;
        }

        if (t.h(t.a(), bytes, bitmap, tag)) // store bytes for bitmap
        {
          updateUsage(t);
          addRamInUse(t.memUsed());
          ensureFreeRam2(1);

          postSuccess();
        }

        break;
      }

      case OP_DOWNLOAD:
      {

        if (DBG) Log.i(DBG_TAG, "ThumbTask(" + t.hashCode() + ").doInBackground > OP_DOWNLOAD");

        // if not even one more bitmap fits, make room for 10 bitmaps

        if (mMaxRamB - mRamInUse < mMaxRamPerBitmap)
        {
          ensureFreeRam2(mMaxRamPerBitmap * 10);
        }

        // read it as bytes
        byte[] bytes = downloadBytes();

        if (bytes == null) // didn't succeed
        {
          postStatus(result);
          return;
        }

        Bitmap bitmap;
        ByteArrayOutputStream baos = null; // for bitmap scaling compression

        try
        {
          boolean ratioScaled = false; // was the bitmap scaled down

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

          // subsample large images while decoding
          // avoids creation of unnecessarily large bitmap and cuts RAM
          // allocation time //>
          if (options.outWidth * options.outHeight * 4 > 3 * mMaxRamPerBitmap)
          {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 2;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            ratioScaled = true;

            if (DBG) Log.i(DBG_TAG, "ThumbBitmap(" + t.hashCode() + ")[" + opts.outWidth + "x" + opts.outHeight + "] pre-scaled to [" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");

          }
          else
          {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); // no
                                                                            // scaling
                                                                            // here
          }

          // make the loaded bitmap compatible with fixed maximum memory usage

          int bw = bitmap.getWidth();
          int bh = bitmap.getHeight();

          if (bw * bh * 4 > mMaxRamPerBitmap) // has to be in default
                                              // bitmap size
          {
            Point bSize = getMaxBitmapSize(bw, bh, 4, mMaxRamPerBitmap);

            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bSize.x, bSize.y, true);

            bitmap.recycle();
            bitmap = scaled;

            bytes = null; // erase old picture in original size
            ratioScaled = true;

            if (DBG) Log.i(DBG_TAG, "ThumbBitmap(" + t.hashCode() + ")[" + bw + "x" + bh + "] scaled to [" + bSize.x + "x" + bSize.y + "]");

          }

          if (ratioScaled) // was ratio scaled
          {
            baos = new ByteArrayOutputStream();
            bitmap
                .compress(Bitmap.CompressFormat.JPEG, 100,
                    baos);
            bytes = baos.toByteArray();

            System.gc();
          }
        }
        catch (Exception e) // decoding error
        {
          if (DBG) Log.e(DBG_TAG, "ThumbTask(" + t.hashCode() + ").doInBackground > OP_DOWNLOAD DECODE_ERROR", e);

          postStatus(-3);
          return;
        }

        File file = genFile(t.b());

        if (t.h(file, bytes, bitmap, tag))
        {
          addRamInUse(t.memUsed());
          updateUsage(t); // register that thumb
          ensureFreeDisk(file);
          postSuccess();
        }

        break;
      }
      } // switch
    }
  }

  private static Point getMaxBitmapSize(double bw, double bh, int bytesPerPixel, int maxB)
  {

    // x*y*BPP == maxB while keeping x/y == bw/bh

    double k = Math.sqrt((maxB * bw) / (bytesPerPixel * bh));

    int x = (int) Math.round(k);
    int y = (int) Math.round(bh * k / bw);

    return new Point(x, y);

  }

  private synchronized boolean hasNetwork()
  {
    NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
    return info != null && info.isAvailable() && info.isConnected();
  }

  synchronized void addRamInUse(int bytes)
  {
    mRamInUse += bytes;
  }

  /**
   * Recalculates the RAM in use and releases the bitmaps of the least recently
   * used thumbs until bytesNeeded fits into mMaxRamB
   * 
   * @param bytesNeeded
   *          the additional memory needed for ram cache bitmap
   */
  synchronized void ensureFreeRam2(int bytesNeeded)
  {
    mRamInUse = 0;

    // recalculate RAM in use from scratch
    for (int j = 0; j < mLastUsedThumbs.size(); j++)
    {
      mRamInUse += mLastUsedThumbs.get(j).memUsed();
    }

    for (int i = 0; i < mLastUsedThumbs.size() && bytesNeeded > mMaxRamB - mRamInUse; i++)
    {
      int oldLevel = mRamInUse;

      mRamInUse -= mLastUsedThumbs.get(i).releaseBitmap();

      if (DBG && (oldLevel - mRamInUse) > 0) Log.i(DBG_TAG, "ensureFreeRam(" + bytesNeeded + ") >> RELEASED_Thumb(" + mLastUsedThumbs.get(i).hashCode() + ")_idx_(i=" + i + " of " + mLastUsedThumbs.size() + "): " + (oldLevel - mRamInUse) + " >> USED: " + mRamInUse);
    }

  }

  /**
   * Counts the new cache file and, once the SD cache is above mMaxSdUseB, deletes the files not used yet,
   * then the files of the least recently used thumbs, until it is down to mNominalSdUseB
   */
  synchronized void ensureFreeDisk(File added)
  {
    if (added != null)
    {
      mDiskSpaceInUse += added.length();
    }
    if (mDiskSpaceInUse <= mMaxSdUseB)
    {
      return;
    }

    for (Iterator<File> it = mUnusedFilesInCache.iterator(); it.hasNext() && mDiskSpaceInUse > mNominalSdUseB;)
    {
      File f = it.next();
      mDiskSpaceInUse -= f.length();
      f.delete();
      it.remove();
    }

    // the newest thumb (the one just added) keeps its file
    for (int i = 0; i < mLastUsedThumbs.size() - 1 && mDiskSpaceInUse > mNominalSdUseB; i++)
    {
      File f = mLastUsedThumbs.get(i).a();
      if (f != null && f.exists())
      {
        mDiskSpaceInUse -= f.length();
        f.delete();
      }
    }
  }

  /** the instance object of the thumbs manager */
  public static OldThumbsManager get()
  {
    if (smInstance == null)
    {
      throw new IllegalStateException("ThumbsManager NOT initialized properly!");
    }

    return smInstance;
  }

  /**
   Initialize a new instance of ThumbsManager with the default limits for 
   memory, file size and threading. 
   */
  public static void init(Context context, File rootCacheDir)
  {
    init(context, rootCacheDir, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS, DEFAULT_MAX_RAM_PER_BITMAP_KB);

  }

  /**
   Initializes the ThumbsManager which will be used by the system to NOT use too much 
   memory for its thumb vieweing capabilities 
   
   -- will cleanup singleton instance of older ThumbsManager if available
   
   @param context  context used for getting network availability
   
   @param rootCacheDir the directory to store Thumbnails in... Will create ".thumbs" 
   subfolder in it. Runs without file cache if NULL is passed
   
   @param maxBitmapMemKB the size of RAM for this ThumbsManager in KB
   
   @param maxSdCacheSpaceKB the limit for SD Cache in KB
   
   @param maxSingleFileSizeKB limit for a single thumbnail file size in KB to allow download
   
   @param maxWorkerThreads maximum number of worker threads (usually 1) 
   
   @param maxRamPerBitmap limit of the size of a single bitmap in memory in KB
   */
  public static void init(Context context, File rootCacheDir, int maxBitmapMemKB, int maxSdCacheSpaceKB, int maxSingleFileSizeKB, int maxWorkerThreads, int maxRamPerBitmap)
  {

    if (context == null)
    {
      throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
    }

    if (DBG) Log.i(DBG_TAG, "init(...)");

    if (smInstance != null)
    {
      if (DBG) Log.i(DBG_TAG, "clear old instance");
      smInstance.shutDown();
      smInstance = null; // let the garbage collect the older manager
      System.gc();
    }

    if (rootCacheDir == null)
    {
      smForceNoSD = true; // simulate non SD card available
    }
    else
    {
      smForceNoSD = false;
    }

    OldThumbsManager t = new OldThumbsManager();

    t.mContext = context;
    t.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    t.mHandler = new Handler(Looper.getMainLooper());
    t.mThumbsCacheDir = (rootCacheDir != null ? new File(rootCacheDir, THUMBS_CACHE_DIR) : null);
    t.mMaxRamB = maxBitmapMemKB * 1024; // convert to B here
    t.mMaxSdUseB = maxSdCacheSpaceKB * 1024;
    t.mMaxRamPerBitmap = maxRamPerBitmap * 1024;
    t.mMaxSingleThumbFileSize = maxSingleFileSizeKB * 1024;

    t.mNominalSdUseB = (t.mMaxSdUseB * 60) / 100; // removal trigger goal

    t.mInitialized = t.initializeFS();

    if (maxWorkerThreads == 1)
    {
      t.mExecutor = Executors.newSingleThreadExecutor(); // fixed num thr
    }
    else if (maxWorkerThreads > 1)
    {
      t.mExecutor = Executors.newFixedThreadPool(maxWorkerThreads);
    }
    else // number work threads is invalid
    {
      throw new IllegalArgumentException("ThumbsManager.init(...): maxWorkerThreads must be >= 1");
    }

    smInstance = t;
  }

  private boolean initializeFS()
  {
    if (!isSDCardAvailable() || mInitialized)
    {
      return false;
    }

    try
    {
      if (!mThumbsCacheDir.exists()) // no thumbs dir here
      {
        if (!mThumbsCacheDir.mkdirs()) // not successful
        {
          return false;
        }
      }

      mDiskSpaceInUse = 0;

      File[] listFiles = mThumbsCacheDir.listFiles();

      for (int i = 0; i < listFiles.length; i++) // enlist already existing
                                                 // cached files
      {
        mDiskSpaceInUse += listFiles[i].length();

        try
        {
          mUnusedFilesInCache.add(listFiles[i]);

          Thumb t = new Thumb(listFiles[i]);
          mThumbs.put(t.b(), t);
        }
        catch (Throwable e) // file got corrupt / broken !?
        {

          if (DBG) Log.e(DBG_TAG, "initFSerror", e);

          mDiskSpaceInUse -= listFiles[i].length();
          listFiles[i].delete();
        }
      }

    }
    catch (Throwable e)
    {
      return false; // something went wrong
    }

    return true;
  }

  /**
   Get a thumb, calls listener callback when done 
   @param url 
   @param tag special comparison tag string for UPDATED tag from application (it may hold data like last modify etc...)
   @param listener Callback listener
   */
  public synchronized Thumb getThumb(String url, String tag, ThumbListener listener)
  {

    if (DBG) Log.i(DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");

    if (tag == null)
    {
      tag = "";
    }

    Thumb t = mThumbs.get(url);

    if (t != null && t.isSameTag(tag) && t.getBitmap() != null)
    {
      if (DBG) Log.i(DBG_TAG, ">> got it loaded...");

      updateUsage(t); // updates the usage due to increased record

      return t; // got it loaded
    }

    if (t == null)
    {

      if (DBG) Log.i(DBG_TAG, ">> will download...");

      t = new Thumb(url, tag); // start empty here

      ThumbTask task = new ThumbTask(t, listener);

      t.f(mExecutor.submit(task)); // really download thumb

    }
    else // update content if not same - download and request update
    {

      boolean forceUpdate = !t.isSameTag(tag);

      if (DBG) Log.i(DBG_TAG, ">> will load, update=" + forceUpdate);

      // need to load file into memory
      ThumbTask task = new ThumbTask(t, forceUpdate, listener);

      task.tag = tag; // patch the tag
      t.f(mExecutor.submit(task));

      updateUsage(t); // updates the usage

    }

    return t; // return binding for thumb requested
  }

  /**
   Runs the action on the Activity's UI thread if one is set, 
   otherwise posts it on the Handler of the main thread
   */
  protected void post(Runnable r)
  {

    Activity act = mAct;
    if (act != null)
    {
      act.runOnUiThread(r);
    }
    else
    {
      mHandler.post(r);
    }

  }

  public synchronized void setAct(Activity act)
  {
    mAct = act;
  }

  /**
   * Shut down a Thumbs mManager....
   */
  public void shutDown()
  {
    mExecutor.shutdown();
  }


}
