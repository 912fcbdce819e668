/*
 * Extracts a downloaded page archive into downloader.pdfDir and then deletes it. A first pass over
 * the archive records the names of nested .zip entries. A second pass writes every non-directory
 * entry to disk. If nested archives were found, each extracted one is reopened and its entries are
 * written into the same directory. Any .zip inside those is further unpacked through FilesUtil,
 * and then the nested archives and the outer file are removed. On any failure,
 * downloader.errorMessage is set, the outer file is deleted, and the task returns false.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.util.FilesUtil
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import java.util.Vector
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal class ExtractPageTask(val file: File, val downloader: PageByPageIssueDownloader) :
    suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val buffer = ByteArray(131072)
        // This flag becomes true only once the archive has opened, so the error message can tell
        // an open failure from an extraction failure.
        var zipDestCreated = false
        val singleUncompressedSubFiles = Vector<String>(5)

        try {
            val zipMotherArchive = ZipFile(file)
            zipDestCreated = true
            for (entry in zipMotherArchive.entries()) {
                // collecting single uncompressed sub-archive file names
                if (entry.isDirectory) continue
                if (entry.name.endsWith(".zip")) singleUncompressedSubFiles.add(entry.name)
            }

            for (entry in zipMotherArchive.entries()) {
                if (entry.isDirectory) continue

                extractEntry(zipMotherArchive, entry, buffer, false)
            }

            zipMotherArchive.close()

            if (singleUncompressedSubFiles.isEmpty()) {
                downloader.log("extractPage | success ${file.name}")
                // The archive is deleted only after close() has released it.
                file.delete()

                return true
            }

            // unzip subfile or subfiles
            // 1. open all sub-archive zip files
            val subArchives = Vector<ZipFile>(5)
            for (name in singleUncompressedSubFiles) {
                // If any of these opens fails, the catch reports "UNZIP FILE", because the outer
                // archive already opened successfully.
                val f = ZipFile(File(downloader.pdfDir, name))
                subArchives.add(f)
            }

            // 2. unpack entries into the same dir
            for (subFile in subArchives) {
                for (entry in subFile.entries()) {
                    if (entry.isDirectory) continue

                    // Only at this nesting level does unpackZips=true trigger a further unpack of
                    // .zip entries.
                    extractEntry(subFile, entry, buffer, true)
                }

                subFile.close()
            }

            // 3. delete single sub-archive zip files
            for (name in singleUncompressedSubFiles) File(downloader.pdfDir, name).delete()

            // 4. delete mother-archive zip file
            file.delete()

            return true
        } catch (t: Throwable) {
            downloader.errorMessage = if (zipDestCreated) "UNZIP FILE" else "OPEN ZIP FILE"
            file.delete()
            downloader.log("extractPage | failed! $t")
            t.printStackTrace()
        }

        return false
    }

    /**
     * Writes a single entry under pdfDir, first checking that its resolved path stays inside that
     * directory.
     */
    private fun extractEntry(zipMotherArchive: ZipFile, entry: ZipEntry, buffer: ByteArray, unpackZips: Boolean) {
        val outF = File(downloader.pdfDir, entry.name)
        // reject entries that would be written outside the target dir
        val ensureIsOurDirStr = outF.canonicalPath
        // The trailing separator prevents a sibling directory whose name starts with pdfDir's name
        // from passing the prefix test. An entry such as "../x.pdf" canonicalizes to a path
        // outside pdfDir and is rejected.
        val expectedZipDestCanonicalPathStr = downloader.pdfDir.canonicalPath + File.separator
        if (!ensureIsOurDirStr.startsWith(expectedZipDestCanonicalPathStr)) throw SecurityException("zt")

        // ensure parent folders are created
        val parent = outF.parentFile!!
        // Entries with folder paths can arrive before, or without, their directory entries, so
        // parents are created on demand.
        if (!parent.exists()) parent.mkdirs()

        // FileOutputStream truncates, so an existing file with the same name is overwritten.
        FileOutputStream(outF).use { fOutS ->
            zipMotherArchive.getInputStream(entry).use { iStream ->
                var chunkSize = iStream.read(buffer)
                while (chunkSize > 0) {
                    fOutS.write(buffer, 0, chunkSize)
                    chunkSize = iStream.read(buffer)
                }
            }
        }
        if (unpackZips && outF.name.endsWith(".zip")) {
            // Every dot is replaced, not just the one before the extension: "a.b.zip" unpacks into
            // the folder "a_b_zip".
            val extractToDstPath = outF.name.replace('.', '_')
            val rdZipFile = outF
            val rdZipExtractToDir = File(downloader.pdfDir, extractToDstPath)

            FilesUtil.zipFileUnpack(rdZipFile, rdZipExtractToDir, true)
        }
    }
}
