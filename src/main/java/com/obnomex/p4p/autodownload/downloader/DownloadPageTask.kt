/*
 * Downloads one page file over HTTP as a coroutine task, appending to whatever bytes are already
 * on disk. When the file already has content, a Range header asks the server for only the bytes
 * after that length. Responses with a status below 400 are streamed into the file chunk by chunk.
 * Any exception, including a status of 400 or above, logs the error, deletes the file and returns
 * false. Success returns true.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.p4p.App
import com.obnomex.util.FilesUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

internal class DownloadPageTask(val file: File, val url: String, val downloader: PageByPageIssueDownloader) :
    suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val buffer = ByteArray(131072)
        val logTag = "downloadPage"
        try {
            // The length is read before the existence check, which is harmless because a missing
            // file reports 0, so no Range header is sent.
            var totalLenCounter: Long = file.length()

            if (!file.exists()) file.createNewFile()

            val httpRequest = Request.Builder()
                .url(url)
                .header("User-Agent", App.get().p4pInstanceParams().userAgent)
            // resume a partially downloaded file
            if (totalLenCounter > 0) {
                downloader.log("$logTag | start with range from $totalLenCounter for: ${file.parentFile?.name}")
                // For example, 5000 bytes already on disk gives the header "bytes=5000-", asking
                // for the remainder from offset 5000.
                httpRequest.header("Range", "bytes=$totalLenCounter-")
            } else {
                downloader.log("$logTag | start for: ${file.parentFile?.name}")
            }

            val resp = App.get().p4pHttp().p4PHttpClient.newCall(httpRequest.build()).execute()
            downloader.log("$logTag | response: ${resp.code}")

            if (resp.code < 400) {
                // The stream is opened in append mode, so new bytes land after the bytes already
                // present.
                val fileOS = FileOutputStream(file, true)
                resp.body!!.byteStream().use { istream ->
                    fileOS.use {
                        var chunkSize = istream.read(buffer)

                        // The loop stops as soon as a read yields 0 or -1.
                        while (chunkSize > 0) {
                            fileOS.write(buffer, 0, chunkSize)

                            totalLenCounter += chunkSize

                            // The delay is a suspension point, so a cancelled scope stops the loop
                            // here. The resulting CancellationException is caught below like any
                            // other Throwable.
                            delay(15)

                            chunkSize = FilesUtil.readStreamToFillBuffer(istream, buffer)
                        }
                    }
                }

                downloader.log("$logTag | file exists: ${file.exists()}, length: ${file.length()}")
                return true
            } else {
                throw Exception("Bad HTTP response-${resp.code} ${resp.message}")
            }
        } catch (t: Throwable) {
            downloader.log("$logTag | failed! $t")
            t.printStackTrace()

            // Deleting the partial file means the next attempt starts from offset 0 without a
            // Range header.
            file.delete()
        }

        return false
    }
}
