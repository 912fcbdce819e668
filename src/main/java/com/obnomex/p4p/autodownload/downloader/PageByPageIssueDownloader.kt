/*
 * Downloads an issue one page at a time once the issue is in state 3. onCustomCheck finds the
 * issue's zip directory and loads its pages map, then downloadPages goes through each page,
 * retrying downloadPage until the page verifies. downloadPage may try an alternate URL template
 * first, then uses the main template unless a non-empty zip is already there, and finally extracts
 * the zip. onCustomCheck must set _pdfDir and _pagesMap before downloadPages runs.
 */
package com.obnomex.p4p.autodownload.downloader

import android.net.Uri
import com.obnomex.p4p.App
import com.obnomex.p4p.Settings
import com.obnomex.p4p.autodownload.policy.DownloadPolicy
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.pdf.PdfPPDService
import com.obnomex.pdf.engine.PPDPagesMap
import com.obnomex.util.download.zip.ZipDir
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class PageByPageIssueDownloader(
    issueId: Int,
    updateProgress: suspend (PdfDocument, Int) -> Unit
) : IssueDownloader(issueId, updateProgress) {

    override val logTag: String = "PageByPageIssueDownloader"

    /**
     * Reading pdfDir or pagesMap before onCustomCheck assigns these throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _pdfDir: File
    private lateinit var _pagesMap: PPDPagesMap

    internal val pdfDir: File
        get() = _pdfDir

    private val pagesMap: PPDPagesMap
        get() = _pagesMap

    /**
     * Set only when both downloads of a page fail; an exception inside downloadPage leaves it
     * unchanged, and tracking is skipped while it is null.
     */
    internal var errorMessage: String? = null

    private val downloadPolicy: DownloadPolicy by lazy {
        App.get().downloadPolicy
    }

    internal suspend fun downloadPages() = withContext(Dispatchers.IO){
        log("downloadPages | issue: $issue")
        updateStatus(Result.IN_PROGRESS)
        for (i in 0 until pagesMap.pageCount) {
            // A page the map returns null for is skipped and does not count as a failure here.
            val page = pagesMap.getPageAt(i) ?: continue
            val pageNo = page.pageNo
            log("downloadPages | page: $pageNo")
            var downloaded = page.verifyAndPreparePage()
            var tried = 0

            // A page that already verifies is never fetched. Otherwise tried runs 0 to 5, so there
            // are at most six attempts, with a 300 ms pause before each retry but not before the
            // first.
            while (!downloaded && tried <= 5) {
                if (tried > 0) {
                    delay(300)
                }
                downloaded = downloadPage(page)
                tried++
                log("downloadPages | page: $pageNo | tried $tried time(s) | downloaded: $downloaded")
            }
            
            // The first page that cannot be fetched ends the whole issue as FAILED, and no later
            // page is attempted.
            if (!downloaded) {
                log("downloadPages | failed to download $pageNo page")
                errorMessage?.let { errorMessage ->
                    App.get().p4pTracking().trackPageByPageDownloadFail(
                        pdfDir,
                        pageNo,
                        errorMessage,
                    )
                }
                updateStatus(Result.FAILED)
                return@withContext
            }
            // This is the share of available pages in whole percent, using integer division: 7 of
            // 20 gives 700 / 20 = 35.
            val progress = pagesMap.pagesAvailable.count { isDownloaded ->
                isDownloaded
            } * 100 / pagesMap.pageCount
            updateProgress(progress)
            // The same value is reported twice, to the base class and to the callback given to the
            // constructor.
            updateProgress(issue, progress)
        }

        if (pagesMap.pagesAvailable.all { isDownloaded ->
                isDownloaded
            }) {
            updateStatus(Result.SUCCESS)
        } else {
            updateStatus(Result.FAILED)
        }
    }

    private suspend fun downloadPage(page: PPDPagesMap.PPDPage): Boolean = withContext(Dispatchers.IO) {
        try {
            val pageNo = page.pageNo

            val zipFile = PdfPPDService.getPartZipFile(pdfDir, pageNo)
            log("downloadPage | page: $pageNo, zipFile: $zipFile, exists: ${zipFile.exists()}, length: ${zipFile.length()}")

            val akamaiUrl = issue.pdfAkamaiZipPPDUrlTemplate?.format(pageNo)
            log("downloadPage | akamaiUrl: $akamaiUrl")
            // This is true only when an alternate template exists and its download returns false.
            // A null template gives false.
            var akamaiFailed = akamaiUrl?.let {
                !downloadPage(parseDownloadUrl(akamaiUrl, false), zipFile)
            } ?: false
            log("downloadPage | akamaiFailed: $akamaiFailed")

            val url = issue.pdfZipPPDUrlTemplate.format(pageNo)
            log("downloadPage | url: $url")
            // A non-empty zip left by the alternate download or an earlier attempt skips the main
            // URL. Otherwise the main URL carries the AKAMAIFAILED flag.
            var success =
                if (zipFile.exists() && zipFile.length() > 0) {
                    true
                } else {
                    downloadPage(parseDownloadUrl(url, akamaiFailed), zipFile)
                }

            log("downloadPage | success: $success | exists: ${zipFile.exists()}, length: ${zipFile.length()}")
            if (!success) {
                errorMessage = "DOWNLOAD FAILED"
                return@withContext false
            }

            val extracted = extractPage(zipFile)
            log("downloadPage | extracted: $extracted")
            // Success needs the extraction to work and the page to verify afterwards.
            return@withContext extracted && page.verifyAndPreparePage()
        } catch (t: Throwable) {
            log("downloadPage | failed! $t")
            t.printStackTrace()
        }
        return@withContext false
    }

    internal suspend fun extractPage(zipFile: File): Boolean =
        withContext(Dispatchers.IO, ExtractPageTask(zipFile, this))

    internal suspend fun downloadPage(url: String, zipFile: File): Boolean =
        withContext(Dispatchers.IO, DownloadPageTask(zipFile, url, this))

    /**
     * With secure download on, this forces https and appends device, app and SSO identifiers; a
     * missing SSO id becomes an empty value. If building fails, the URL is returned unchanged.
     */
    internal fun parseDownloadUrl(url: String, akamaiFailed: Boolean) = if (downloadPolicy.isSecureDownload) {
        try {
            val builder = Uri.parse(url).buildUpon()
                .scheme("https")
                .appendQueryParameter("UDID", Settings.get().UDID)
                .appendQueryParameter("APPID", Settings.get().appId)
                .appendQueryParameter("SSOID", Settings.get().p4PSsoId ?: "")
            if (akamaiFailed) {
                builder.appendQueryParameter("AKAMAIFAILED", "1")
            }
            builder.build().toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            url
        }
    } else {
        url
    }

    override suspend fun onCustomCheck() {
        // Any other state returns without touching status or progress.
        if (issueState == 3) {
            val pdfDir = App.get().getZipDirForDoc(issue)?.dir
            if (pdfDir != null) {
                _pdfDir = pdfDir
                val pagesMap = PdfPPDService.loadPagesMap(pdfDir)
                if (pagesMap == null) {
                    log("downloadPages | failed! no pagesMap")
                    updateStatus(Result.FAILED)
                    return
                }
                _pagesMap = pagesMap

                downloadPages()
            } else {
                log("downloadPages | failed! no pdfDir")
                updateStatus(Result.FAILED)
            }
        }
    }

    override fun onIssueDirUpdate(status: Int, zipDir: ZipDir) {
        // State 3 with no recorded error keeps the current status; any other state marks the
        // download as in progress.
        if (status == 3) {
            if (!zipDir.lastDownloadError.isNullOrEmpty()) {
                updateStatus(Result.FAILED)
            }
        } else {
            updateStatus(Result.IN_PROGRESS)
        }
        // Integer division truncates the quotient.
        updateProgress(zipDir.getDownloadProgress(100) / issue.pagesCount)
    }

    companion object {

        private const val TAG = "PageByPageIssueDownloader"
    }
}
