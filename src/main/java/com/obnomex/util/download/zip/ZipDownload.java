package com.obnomex.util.download.zip;

/**
 * A download of the zip file of a {@link ZipDir}, as handed out by
 * {@link ZipDir#download(boolean)}.
 */
public interface ZipDownload {

  /**
   * Listeners added here receive progress and errors in addition to the single main listener set
   * with setListener.
   */
  void addListener(ZipDownloadListener dlListener);

  void removeListener(ZipDownloadListener dlListener);

  /** the single main listener (besides the ones added with addListener) */
  void setListener(ZipDownloadListener dlListener);

  /**
   * Completed listeners are called only once the zip is both downloaded and unpacked.
   */
  void addDownloadCompletedListener(ZipDownloadCompletedListener dcListener);

  void removeDownloadCompletedListener(ZipDownloadCompletedListener dcListener);

  /**
   * Starts the download (or queues it behind the running one).
   *
   * @return false if it could not be started
   */
  boolean startDownload();

  /** cancels the download; the downloaded data is purged */
  void cancel();

  /** stops the download; what was downloaded so far stays for a resume */
  void stop();

  int getProgress();

  int getProgressMax();

  ZipDir getZipDir();
}
