package com.obnomex.util.download.zip;

import com.obnomex.events.EV;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

/**
 * A directory of the zip download storage holding the unpacked content of one
 * zip file (an issue or the preview of an issue). The zip file is downloaded
 * into the directory and unpacked there by {@link ZipDownloadTask}.
 * <p>
 * Status: 0 not downloaded, 1 downloading, 2 queued, 3 complete. A complete
 * dir is marked by a marker file (holding the file version) so the status
 * survives app restarts.
 */
public class ZipDir extends File implements ZipDownloadListener {

  private static final String ZIP_FILE_NAME = ".download.zip";
  /**
   * The marker holds the file version as UTF-8. Its presence alone means complete (status 3).
   */
  private static final String COMPLETE_FILE_NAME = ".complete";
  private static final String CACHE_DIR_NAME = "cache";
  private static final String PREVIEW_SUFFIX = ".preview.zip";

  protected ZipDlManager mManager;
  protected String[] mUrls;
  /**
   * The volatile fields are read by getters that do not take the lock.
   */
  protected volatile int mSelectedUrl = 0;
  protected String mFileVersion;
  protected long mZipSize;
  protected volatile int mStatus;
  protected volatile boolean mSecureDownload = false;
  protected volatile String mFinalDownloadUrl;
  protected volatile String mDownloadStep;
  protected volatile String mLastDownloadError;
  protected volatile ZipDownloadTask mDownloadTask;

  ZipDir(ZipDlManager manager, File parentDir, String dirName, String url,
         String fileVersion, long zipSize) {
    this(manager, parentDir, dirName,
        url == null ? null : new String[]{url}, fileVersion, zipSize);
  }

  ZipDir(ZipDlManager manager, File parentDir, String dirName, String[] urls,
         String fileVersion, long zipSize) {
    super(parentDir, dirName);
    mManager = manager;
    mUrls = urls;
    mFileVersion = fileVersion;
    mZipSize = zipSize;
    // Only the marker carries status across restarts: a dir without it starts at 0, even if the
    // zip is fully on disk.
    mStatus = getCompleteMarker().exists() ? 3 : 0;
  }

  /** Takes over new download data unless a download is in progress. */
  synchronized void update(String[] urls, String fileVersion, long zipSize) {
    // During a download its urls, version and size stay as they are. The new data is dropped, not
    // kept for later.
    if (mDownloadTask != null) {
      return;
    }
    mUrls = urls;
    mSelectedUrl = 0;
    mFileVersion = fileVersion;
    mZipSize = zipSize;
  }

  public static String getEvQueueZipDirEvent(int webId) {
    return "pdfZipEvent-" + webId;
  }

  /** the EV event posted on every status or progress change of this dir */
  public String getEvQueueZipDirEvent() {
    return getEvQueueZipDirEvent(getPdfId());
  }

  /** the id of the document, taken from the dir name */
  public int getPdfId() {
    String name = getName();
    try {
      if (isPreviewZip()) {
        // "123.preview.zip" gives 123 and "123" gives 123; any other name gives -1.
        return Integer.parseInt(
            name.substring(0, name.length() - PREVIEW_SUFFIX.length()));
      }
      return Integer.parseInt(name);
    } catch (Throwable t) {
      return -1;
    }
  }

  public boolean isPreviewZip() {
    return getName().endsWith(PREVIEW_SUFFIX);
  }

  public File getDir() {
    return this;
  }

  /** the directory for cached data of the pdf (page thumbs) */
  public File getPdfCacheDir() {
    File cache = new File(this, CACHE_DIR_NAME);
    if (isDirectory() && !cache.exists()) {
      cache.mkdirs();
    }
    return cache;
  }

  /** the downloaded (or partly downloaded) zip file */
  public File getZipFile() {
    return new File(this, ZIP_FILE_NAME);
  }

  /** the size of the zip file; 0 if unknown */
  public long getZipSize() {
    return mZipSize;
  }

  public int getStatus() {
    // If the dir was deleted from outside, the cached status 3 is dropped on the next read.
    if (mStatus == 3 && !getCompleteMarker().exists()) {
      // removed from disk meanwhile
      mStatus = 0;
    }
    return mStatus;
  }

  void setStatus(int status) {
    // The marker is written first, because getStatus() resets 3 to 0 while no marker exists.
    if (status == 3) {
      writeCompleteMarker();
    }
    mStatus = status;
  }

  /**
   * @param max the value of a complete download
   * @return the download progress between 0 and max
   */
  public int getDownloadProgress(int max) {
    if (getStatus() == 3) {
      return max;
    }
    ZipDownloadTask task = mDownloadTask;
    if (task != null) {
      // Widened to long before multiplying so progress * max cannot overflow. For example, 3 of 4
      // with max 100 gives 75.
      return (int) ((long) task.getProgress() * max / task.getProgressMax());
    }
    File zipFile = getZipFile();
    if (mZipSize > 0 && zipFile.exists()) {
      // Capped at max, since the file can grow past the expected size. For example, 5 MB of 20 MB
      // with max 100 gives 25.
      return (int) Math.min(max, zipFile.length() * max / mZipSize);
    }
    return 0;
  }

  public String getUrl() {
    String[] urls = mUrls;
    if (urls == null || urls.length == 0) {
      return null;
    }
    // An index past the end picks the last url.
    return urls[Math.min(mSelectedUrl, urls.length - 1)];
  }

  /** the urls to try one after the other; null if there is only one */
  public String[] getMultipleUrls() {
    String[] urls = mUrls;
    return urls != null && urls.length > 1 ? urls : null;
  }

  public void selectUrl(int selectedUrlIndex) {
    mSelectedUrl = selectedUrlIndex;
  }

  public boolean isSecureDownload() {
    return mSecureDownload;
  }

  public void setSecureDownload(boolean secureDownload) {
    mSecureDownload = secureDownload;
  }

  /** the url the zip was really downloaded from (with the secure params) */
  public String getFinalDownloadUrl() {
    return mFinalDownloadUrl;
  }

  public void setFinalDownloadUrl(String url) {
    mFinalDownloadUrl = url;
  }

  /** the step the last download failed in; null if it did not fail */
  public String getLastDownloadError() {
    return mLastDownloadError;
  }

  /** the step the running download is in, kept as its error if it fails there; null once done */
  public void setLastDownloadError(String error) {
    // Only records the step; onZipDownloadError turns it into the error. null clears both.
    mDownloadStep = error;
    if (error == null) {
      mLastDownloadError = null;
    }
  }

  @Override
  public void onZipDownloadProgressUpdate(ZipDownload download, int progress,
                                          int progressMax) {
  }

  @Override
  public void onZipDownloadError(ZipDownload download, int errorCode) {
    // The step that was current when the error came is kept as the error.
    mLastDownloadError = mDownloadStep;
  }

  /** Creates the dir before a download attempt. */
  public void prepareDownload() {
    mkdirs();
    // With a known size the partial zip is kept so the next attempt can resume it.
    if (mZipSize <= 0) {
      // without the size a partial zip can not be resumed
      getZipFile().delete();
    }
  }

  /** Resets the download state after a failed download. */
  public void resetDownload() {
    mSelectedUrl = 0;
    if (mZipSize <= 0) {
      getZipFile().delete();
    }
  }

  public synchronized ZipDownload getDownloadTask() {
    return mDownloadTask;
  }

  /**
   * Returns the download of this dir: the running or queued one, or a new
   * queued one which the caller starts with {@link ZipDownload#startDownload()}.
   *
   * @param resumeIfPossible false to throw away a partly downloaded zip
   */
  public synchronized ZipDownload download(boolean resumeIfPossible) {
    ZipDownloadTask task = mDownloadTask;
    // A cancelled task counts as none, so a new one replaces it.
    if (task != null && !task.isCancelled()) {
      return task;
    }
    if (getStatus() == 3) {
      // A complete dir gives a fresh task that is neither queued nor stored in mDownloadTask, so
      // the dir's state stays unchanged.
      if (resumeIfPossible) {
        // complete already: a download that is not queued
        return new ZipDownloadTask(mManager, this, true);
      }
      // A fresh download of a complete dir drops the marker first, so the status falls back to 0.
      getCompleteMarker().delete();
      mStatus = 0;
    }
    if (!resumeIfPossible) {
      getZipFile().delete();
    }
    task = new ZipDownloadTask(mManager, this, true);
    // The dir listens so onZipDownloadError can record the failed step.
    task.addListener(this);
    mLastDownloadError = null;
    mDownloadTask = task;
    // Only queued here; the manager starts the head of the queue, and the caller starts this task
    // with startDownload().
    mManager.addToQueue(this);
    return task;
  }

  void downloadFinished(ZipDownloadTask task) {
    // Only the dir's current task is cleared, so a late finishing old task does not drop a newer
    // one.
    if (mDownloadTask == task) {
      mDownloadTask = null;
    }
  }

  /** Cancels a download of this dir and deletes the dir with its content. */
  @Override
  public synchronized boolean delete() {
    // The download is cancelled before deleting, so nothing writes into the dir after it is gone.
    mManager.cancelDownload(this);
    mDownloadTask = null;
    // A plain File of the same path: if deleteDir called delete() on this object it would re-enter
    // this method.
    ZipDlManager.deleteDir(new File(getPath()));
    mStatus = 0;
    mLastDownloadError = null;
    EV.post(getEvQueueZipDirEvent(), this);
    EV.post(EV.ZIPDIR_REMOVED, this);
    return !exists();
  }

  /**
   * @return the files of this dir whose name contains filenameContains and
   * ends with fileEnding (either may be null)
   */
  public File[] listFiles(final String filenameContains,
                          final String fileEnding) {
    File[] files = listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return (filenameContains == null || name.contains(filenameContains))
            && (fileEnding == null || name.endsWith(fileEnding));
      }
    });
    // listFiles gives null if this is not a directory or on an IO error; callers get an empty
    // array instead.
    return files == null ? new File[0] : files;
  }

  /** the file version the dir was completed with; null if it is not complete */
  public String getCompleteFileVersion() {
    File marker = getCompleteMarker();
    // A missing marker has length 0 and fails to open, giving null. An empty marker gives "".
    byte[] version = new byte[(int) marker.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(marker))) {
      in.readFully(version);
      return new String(version, "UTF-8");
    } catch (Throwable t) {
      return null;
    }
  }

  private File getCompleteMarker() {
    return new File(this, COMPLETE_FILE_NAME);
  }

  private void writeCompleteMarker() {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(getCompleteMarker());
      // Without a file version the marker is empty but still marks the dir complete.
      if (mFileVersion != null) {
        fos.write(mFileVersion.getBytes("UTF-8"));
      }
    } catch (Throwable t) {
    } finally {
      try {
        fos.close();
      } catch (Throwable t) {
      }
    }
  }
}
