/*
 * Reads an auto-download action from JSON, where a download object lists document ids and place
 * ids, and resolves these into the set of issues to fetch. Each place id becomes the id of that
 * group's latest document from the app state, and isDownloadable decides for each issue whether it
 * still needs fetching.
 */
package com.obnomex.p4p.autodownload

import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.util.needsUpdate

import org.json.JSONArray
import org.json.JSONObject

open class AutoDownloadAction(
    private val actionJSON: JSONObject?,
    val consumedPush: Boolean = true) {

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------
    open fun getIssueIds(): List<Int> {
        return actionJSON?.optJSONObject("download")?.optJSONArray("pdfDocumentIds")?.
                        parseIdsFrom()?: emptyList()
    }

    open fun getGroupIds(): List<Int> {
        return actionJSON?.optJSONObject("download")?.optJSONArray("pdfPlaceIds")?.
                        parseIdsFrom() ?: emptyList()
    }

    open fun getAllIssueIds(): IntArray {
        val idSet = mutableSetOf<Int>()
        idSet.addAll(getIssueIds())
        // A group that is not found, or that has no latest document, adds nothing, and the set
        // drops any id that appears both directly and through a group.
        getGroupIds().forEach { groupId ->
            App.get().state?.pdfPlaces?.findGroupById(groupId)?.latestDoc?.id?.let { idSet.add(it) }
        }
        return idSet.toIntArray()
    }

    private fun JSONArray?.parseIdsFrom(): List<Int>? {
        val result = mutableListOf<Int>()
        this?.apply {
            for(i in 0 until length()) {
                try {
                    result.add(getInt(i))
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
        return result
    }

    open fun isDownloadable(issue: PdfDocument): Boolean {
        val zipDoc = App.get()?.getZipDirForDoc(issue)
        // An issue with no zip dir, or whose zip dir status is not 3, is downloadable; otherwise
        // it is downloadable only when needsUpdate holds.
        return zipDoc == null || (zipDoc.status != 3) ||
                issue.needsUpdate()
    }
}
