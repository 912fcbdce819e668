/*
 * Turns zip directory events for one issue into the base downloader's status and progress, which
 * its polling loop reads to end the download.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.p4p.model.PdfDocument
import com.obnomex.util.download.zip.ZipDir

/**
 * [IssueDownloader] implementation that uses zip dir ui events
 * to update the progress of the underlying issue
 *
 */
class DefaultIssueDownloader(
    issueId: Int,
    updateProgress: suspend (PdfDocument, Int) -> Unit
) : IssueDownloader(issueId, updateProgress) {
    override val logTag: String
        get() = TAG

    override fun onIssueDirUpdate(status: Int, zipDir: ZipDir) {
        val result = when {
            // Any error text wins over the status code, so FAILED is reported even mid-transfer.
            !zipDir.lastDownloadError.isNullOrEmpty() -> Result.FAILED
            status == 1 || status == 2 -> Result.IN_PROGRESS
            status == 3 -> Result.SUCCESS
            else -> Result.UNIDENTIFIED
        }
        updateStatus(result)
        // Scaled to 100 because checkIfFinished waits for progress == 100.
        updateProgress(zipDir.getDownloadProgress(100))
    }

    companion object {
        private const val TAG = "DefaultIssueDownloader"
    }
}
