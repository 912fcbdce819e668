package com.obnomex.util.download.zip;

/**
 * Listener for progress and errors of a {@link ZipDownload}.
 */
public interface ZipDownloadListener {

  /**
   * progress is relative to progressMax, so a percentage is progress * 100 / progressMax; guard
   * against a progressMax of zero.
   */
  void onZipDownloadProgressUpdate(ZipDownload download, int progress,
                                   int progressMax);

  /**
   * @param errorCode -1 download or unzip failed, -2 download manager not
   *                  running, -3 storage not available
   */
  void onZipDownloadError(ZipDownload download, int errorCode);
}
