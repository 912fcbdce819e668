/*
 * Wraps a receiver as a suspend (PdfDocument, Int) function, casting it to AutoDownloadWorker on
 * each call and forwarding to updateIssueProgress.
 */
package com.obnomex.p4p.autodownload

import com.obnomex.p4p.model.PdfDocument

/**
 * Suspend function reference bound to [AutoDownloadWorker.updateIssueProgress]
 */
internal class UpdateIssueProgressReference(private val receiver: Any) : suspend (PdfDocument, Int) -> Unit {
    /**
     * Throws ClassCastException if the receiver is not an AutoDownloadWorker.
     */
    suspend fun invokeUpdateIssueProgress(p1: PdfDocument, p2: Int) =
        (receiver as AutoDownloadWorker).updateIssueProgress(p1, p2)

    override suspend fun invoke(p1: PdfDocument, p2: Int) =
        invokeUpdateIssueProgress(p1, p2)
}
