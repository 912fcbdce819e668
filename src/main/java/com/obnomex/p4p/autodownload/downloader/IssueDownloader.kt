package com.obnomex.p4p.autodownload.downloader

import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.App
import com.obnomex.p4p.AppState
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.util.download.zip.ZipDir
import com.obnomex.util.needsUpdate
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Downloads the underlying issue
 * 
 * NOTE: Underlying issue is determined by the [issueId] that is passed into the constructor
 *
 */
abstract class IssueDownloader(
    protected val issueId: Int,
    protected val updateProgress: suspend (PdfDocument, Int) -> Unit
) : EvReceiver {

    enum class Result {UNIDENTIFIED, SUCCESS, IN_PROGRESS, FAILED}

    companion object {
        private const val DBG = false
        private const val TAG = "IssueDownloader"
    }

    open val logTag = TAG

    private var isFinished = false
    private var zipDirEvent: String? = null
    private lateinit var _issue: PdfDocument
    val issue get() = _issue

    private val appState: AppState? by lazy {
        App.get().state
    }

    private val _issueState = AtomicInteger(0)
    val issueState get() = _issueState.get()

    private val _status = AtomicReference(Result.UNIDENTIFIED)
    val status: Result get() = _status.get()

    private val _progress = AtomicInteger(0)
    val progress get() = _progress.get()

    /**
     * Executes the download & returns
     * result of the download operation
     */
    suspend fun execute() = withContext(Dispatchers.IO) {
        log("execute | issueId: $issueId, appState: $appState")

        // make sure we can even work with the issue
        if (issueId <= 0 || appState == null) {
            // Only positive issue ids are looked up; anything else fails without touching the
            // download.
            return@withContext result(Result.FAILED)
        }

        // Until this assignment succeeds, reading issue throws because _issue is lateinit.
        _issue = appState?.pdfPlaces
            ?.findDocumentById(issueId)
            ?: return@withContext result(Result.FAILED)

        if (issue.needsUpdate()) {
            App.get().getZipDirForDoc(issue)?.delete()
        }

        zipDirEvent = issue.evQueueZipDirEvent
        // Registration comes before downloadDoc so that zip dir events raised once the download
        // starts reach uiEvent.
        EV.register(zipDirEvent, this@IssueDownloader)

        if (!App.get().downloadDoc(issue))
            return@withContext result(Result.FAILED)

        App.get().p4pTracking().setDownloadProperties(issueId, true, App.get().unixTimestamp)

        delay(200L)

        // delay iteration to let implementations execute custom checks
        onCustomCheck()

        // Polls every 200 ms; the loop ends only when checkIfFinished returns true.
        do {
            updateProgress(issue, progress)
            if (checkIfFinished()) {
                // Set before returning so uiEvent ignores later events and the returned result is
                // not overwritten.
                isFinished = true
                return@withContext result(status)
            }
            delay(200L)

            // delay iteration to let implementations execute custom checks
            onCustomCheck()
            // on next iteration, check the download status again
        } while (true)
    }

    /**
     * Updates the issue [status] with [result] and returns
     * the result as passed into the function
     */
    protected fun result(result: Result): Result {
        updateStatus(result)
        return result
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        if (isFinished) {
            return false
        }

        // Every event with this name is consumed. The issue state follows any dir, but only the
        // dir whose pdfId matches issueId updates status and progress.
        if (eventName == zipDirEvent) {
            val dir = (data as? ZipDir)
            if (dir != null) {
                updateIssueState(dir.status)

                if (dir.pdfId == issueId) {
                    onIssueDirUpdate(dir.status, dir)
                }
            }

            return true
        }

        return false
    }

    /**
     * Updates the internal issue state
     */
    protected fun updateIssueState(state: Int) {
        _issueState.set(state)
        log("updateIssueState | state: $state")
    }

    /**
     * Updates the internal download progress
     */
    protected fun updateProgress(progress: Int) {
        _progress.set(progress)
        log("updateProgress | progress: $progress")
    }

    /**
     * Updates the internal download status
     */
    protected fun updateStatus(status: Result) {
        _status.set(status)
        log("updateStatus | status: $status")
    }

    /**
     * Handles newest zipdir events updates for the underlying issue
     */
    abstract fun onIssueDirUpdate(status: Int, zipDir: ZipDir)

    /**
     * Let's the underlying implementation
     * execute custom logic for each iteration
     *
     * NOTE: Default implementation is a no-op
     */
    open suspend fun onCustomCheck() {}

    /**
     * Checks whether or not the digital issue
     * is finished downloading
     */
    open fun checkIfFinished(): Boolean {
        // Success needs both conditions; for example, progress 100 with IN_PROGRESS keeps polling.
        // FAILED ends the loop at any progress.
        return (progress == 100 && status == Result.SUCCESS) || status == Result.FAILED
    }

    /**
     * Logging hook for this class; output is disabled
     */
    internal fun log(message: String) {
    }
}
