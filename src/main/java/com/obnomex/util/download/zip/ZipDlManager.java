package com.obnomex.util.download.zip;

import android.content.Context;

import com.obnomex.events.EV;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the {@link ZipDir}s in the primary storage and the queue of their
 * downloads: the queued downloads run one after the other on {@link #EXECUTOR}.
 */
public class ZipDlManager {

  /** set to true to log the download steps */
  public static boolean DBG = false;

  /** the executor the queued zip downloads run on, one at a time */
  public static final ExecutorService EXECUTOR =
      Executors.newSingleThreadExecutor();

  /**
   * Replaced when init is called with another storage; the old instance then reports isRunning()
   * false.
   */
  private static ZipDlManager smInstance;

  private final File mRootDir;
  /**
   * One ZipDir object per dir name, so status and task of a dir live in one place.
   */
  private final HashMap<String, ZipDir> mZipDirs = new HashMap<>();
  private final List<ZipDir> mQueue = new ArrayList<>();
  private ZipDir mCurrDownload;

  private ZipDlManager(File rootDir) {
    mRootDir = rootDir;
  }

  public static ZipDlManager get() {
    return smInstance;
  }

  /**
   * Initializes the manager with the zip dirs in the given storage; does
   * nothing if it already runs on that storage.
   */
  public static synchronized void initWithPrimaryStorage(Context context,
      P4PStorageManager.Storage storage) {
    File rootDir = storage.getDir();
    // Same root: the existing instance keeps its dirs and its queue.
    if (smInstance != null && smInstance.mRootDir.equals(rootDir)) {
      return;
    }
    rootDir.mkdirs();
    smInstance = new ZipDlManager(rootDir);
  }

  /** the executor tasks that belong to zip downloads run on */
  public static ExecutorService getTaskExecutor() {
    return EXECUTOR;
  }

  /** Checks whether the storage of the zip dirs can be written. */
  public static boolean isSdCardAvailable() {
    ZipDlManager manager = smInstance;
    if (manager == null) {
      return false;
    }
    File root = manager.mRootDir;
    // Creates the root if it is missing, then checks that it can be written.
    return (root.isDirectory() || root.mkdirs()) && root.canWrite();
  }

  /** true if no download is queued or running */
  public static boolean isIdle() {
    ZipDlManager manager = smInstance;
    if (manager == null) {
      return true;
    }
    synchronized (manager.mQueue) {
      // Dirs with no task or a cancelled task are dropped first, so they do not count as pending.
      manager.purgeCancelled();
      return manager.mQueue.isEmpty() && manager.mCurrDownload == null;
    }
  }

  /**
   * Recursively deletes a directory tree
   *
   * @return true on success
   */
  public static boolean deleteDir(File directory) {
    return FilesUtil.deleteDir(directory);
  }

  /** false once the manager was replaced by a new init */
  public boolean isRunning() {
    return smInstance == this;
  }

  public ZipDir getZipDir(String dirName, String url, String fileVersion,
                          long zipSize) {
    return getZipDir(dirName, new String[]{url}, fileVersion, zipSize);
  }

  /**
   * @param urls the urls to download the zip from, tried in this order
   */
  public ZipDir getZipDir(String dirName, String[] urls, String fileVersion,
                          long zipSize) {
    ZipDir dir;
    // Dirs are created under the lock, so two callers never get different objects for one name.
    synchronized (mZipDirs) {
      dir = mZipDirs.get(dirName);
      if (dir == null) {
        dir = new ZipDir(this, mRootDir, dirName, urls, fileVersion, zipSize);
        mZipDirs.put(dirName, dir);
        return dir;
      }
    }
    // Outside the map lock; update() locks the dir and is ignored while the dir downloads.
    dir.update(urls, fileVersion, zipSize);
    return dir;
  }

  /** all zip dirs in the storage */
  public Vector<ZipDir> getAllZipDirs() {
    Vector<ZipDir> dirs = new Vector<>();
    File[] files = mRootDir.listFiles();
    if (files == null) {
      return dirs;
    }
    synchronized (mZipDirs) {
      for (File f : files) {
        if (!f.isDirectory()) {
          continue;
        }
        ZipDir dir = mZipDirs.get(f.getName());
        if (dir == null) {
          // Dirs found only on disk start without urls or version; a later getZipDir fills them in
          // unless a download runs.
          dir = new ZipDir(this, mRootDir, f.getName(), (String[]) null, null,
              0);
          mZipDirs.put(f.getName(), dir);
        }
        dirs.add(dir);
      }
    }
    return dirs;
  }

  /** position of the dir in the download queue; -1 if not queued */
  public int getQueueIndex(ZipDir dir) {
    synchronized (mQueue) {
      purgeCancelled();
      return mQueue.indexOf(dir);
    }
  }

  /** sets the dir of the download that runs outside the queue */
  public void setCurrDownload(ZipDir dir) {
    synchronized (mQueue) {
      mCurrDownload = dir;
    }
  }

  void addToQueue(ZipDir dir) {
    synchronized (mQueue) {
      if (!mQueue.contains(dir)) {
        mQueue.add(dir);
      }
    }
  }

  /** Removes the download of the dir from the queue and cancels it. */
  void cancelDownload(ZipDir dir) {
    ZipDownloadTask task = dir.mDownloadTask;
    boolean wasFirst;
    synchronized (mQueue) {
      // Only cancelling the head of the queue starts the next download; cancelling a waiting one
      // does not.
      wasFirst = mQueue.indexOf(dir) == 0;
      mQueue.remove(dir);
      if (mCurrDownload == dir) {
        mCurrDownload = null;
      }
    }
    // The task is cancelled outside the queue lock.
    if (task != null) {
      task.cancel();
      dir.downloadFinished(task);
    }
    if (wasFirst) {
      startNext();
    }
  }

  /**
   * Called by a download when it finished, failed or was stopped: takes it
   * out of the queue and starts the next one.
   */
  void onDownloadFinished(ZipDownloadTask task) {
    ZipDir dir = task.getZipDir();
    synchronized (mQueue) {
      mQueue.remove(dir);
      if (mCurrDownload == dir) {
        mCurrDownload = null;
      }
    }
    dir.downloadFinished(task);

    int status = dir.getStatus();
    // Status 1 or 2 after finishing means the dir never reached 3.
    if (status == 1 || status == 2) {
      // failed: back to not downloaded
      dir.setStatus(0);
      EV.post(dir.getEvQueueZipDirEvent(), dir);
    }

    startNext();
  }

  /**
   * Starts the head's task. The dir stays in the queue until onDownloadFinished or cancelDownload
   * removes it.
   */
  private void startNext() {
    ZipDir next;
    synchronized (mQueue) {
      purgeCancelled();
      next = mQueue.isEmpty() ? null : mQueue.get(0);
    }
    if (next != null) {
      ZipDownload task = next.getDownloadTask();
      if (task != null) {
        task.startDownload();
      }
    }
  }

  // call with mQueue locked
  private void purgeCancelled() {
    for (Iterator<ZipDir> it = mQueue.iterator(); it.hasNext(); ) {
      ZipDir dir = it.next();
      ZipDownloadTask task = dir.mDownloadTask;
      // Such a dir can never finish, and at the head of the queue it would block every later
      // download.
      if (task == null || task.isCancelled()) {
        it.remove();
        if (task != null) {
          dir.downloadFinished(task);
        }
      }
    }
    if (mCurrDownload != null) {
      ZipDownloadTask task = mCurrDownload.mDownloadTask;
      if (task == null || task.isCancelled()) {
        mCurrDownload = null;
      }
    }
  }
}
