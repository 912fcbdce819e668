package com.obnomex.util.download.zip;

/**
 * Called when a {@link ZipDownload} is downloaded and unpacked.
 */
public interface ZipDownloadCompletedListener {

  /**
   * This runs after unpacking as well, so the unpacked files can be used right away.
   */
  void onZipDownloadCompleted(ZipDownload download);
}
