package com.obnomex.util

import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument

/**
 * @return true if the issue is on disk with files older than the server's version
 */
fun PdfDocument.needsUpdate(): Boolean {
    // No dir, no complete marker, or a non-numeric version: false.
    val version = App.get().getZipDirForDoc(this)?.completeFileVersion?.toLongOrNull() ?: return false
    return version < fileVersion.toLong()
}
