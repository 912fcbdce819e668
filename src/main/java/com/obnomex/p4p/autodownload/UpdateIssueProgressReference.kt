package com.obnomex.p4p.autodownload

import com.obnomex.p4p.model.PdfDocument
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Suspend function reference bound to [AutoDownloadWorker.updateIssueProgress]
 */
internal class UpdateIssueProgressReference(owner: Any) : FunctionReferenceImpl(
    3, owner,
    AutoDownloadWorker::class.java,
    "updateIssueProgress",
    "updateIssueProgress(Lcom/obnomex/p4p/model/PdfDocument;ILkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend (PdfDocument, Int) -> Unit {
    suspend fun invokeUpdateIssueProgress(p1: PdfDocument, p2: Int) =
        (receiver as AutoDownloadWorker).updateIssueProgress(p1, p2)

    override suspend fun invoke(p1: PdfDocument, p2: Int) =
        invokeUpdateIssueProgress(p1, p2)
}
