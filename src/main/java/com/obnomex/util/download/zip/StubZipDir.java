/*
 * Stands in for a ZipDir whose operations report nothing and change nothing: progress and status
 * are 0, there is no cache directory, no files and no download task, delete reports success, and
 * download hands back a ZipDownload that never starts. Only the name given at construction carries
 * data. getName returns it, getPdfId parses a numeric id out of it, and isPreviewZip and the
 * event-queue key are both derived from it.
 */
package com.obnomex.util.download.zip;

import java.io.File;

class StubZipDir extends ZipDir {
    /**
     * Holds the constructor's zipName so getName returns it unchanged.
     */
    String zipName;

    StubZipDir(ZipDlManager man, File url, String zipName, String docIds_str, String folder_url, long coTime){
        super(man, url, zipName, docIds_str, folder_url, coTime);
        this.zipName = zipName;
    }

    StubZipDir(ZipDlManager man, File url, String zipName, String[] docIds, String folder_url, long coTime){
        super(man, url, zipName, docIds, folder_url, coTime);
        this.zipName = zipName;
    }
    @Override
    public synchronized int getDownloadProgress(int downLoadIndex) {
        return 0;
    }

    @Override
    public File getPdfCacheDir() {
        return null;
    }

    @Override
    void setStatus(int status) {

    }

    public synchronized ZipDownload getDownloadTask(){
        return null;
    }
    @Override
    public synchronized boolean delete() {
        return true;
    }
    @Override
    public synchronized ZipDownload download(boolean resumeIfPossible) {
        // Every call builds a fresh task that does nothing; its progress reads 0 of 1000 and
        // startDownload returns false, so callers see a download that never begins.
        return new ZipDownload() {
            @Override
            public void addDownloadCompletedListener(ZipDownloadCompletedListener dcListener) {

            }

            @Override
            public void addListener(ZipDownloadListener dlListener) {

            }

            @Override
            public void cancel() {

            }

            @Override
            public int getProgress() {
                return 0;
            }

            @Override
            public int getProgressMax() {
                return 1000;
            }

            @Override
            public void removeDownloadCompletedListener(ZipDownloadCompletedListener dcListener) {

            }

            @Override
            public void removeListener(ZipDownloadListener dlListener) {

            }

            @Override
            public void setListener(ZipDownloadListener dlListener) {

            }

            @Override
            public boolean startDownload() {
                return false;
            }

            @Override
            public void stop() {

            }

            @Override
            public ZipDir getZipDir() {
                // Hands back the enclosing StubZipDir, the only state the task carries.
                return StubZipDir.this;
            }
        };
    }
    @Override
    public int getStatus() {
        return 0;
    }
    public static String getEvQueueZipDirEvent(int webId) {
        // Gives one event key per id, e.g. 42 gives "pdfZipEvent-42" and the -1 failure id gives
        // "pdfZipEvent--1".
        return "pdfZipEvent-" + webId;
    }
    @Override
    public String getEvQueueZipDirEvent() {
        return getEvQueueZipDirEvent(getPdfId());
    }
    @Override
    public String getName() {
        return zipName;
    }
    @Override
    public int getPdfId() {
        int id;
        try {
            // A plain numeric name such as "42" parses directly.
            id = Integer.parseInt(getName());
            return id;
        } catch (Throwable t) {
            try {
                String name = getName();
                // Otherwise the 12-character ".preview.zip" suffix is stripped, so
                // "42.preview.zip" gives 42. A name that is null, too short, or not numeric after
                // stripping throws here and falls through to -1.
                id = Integer.parseInt(name.substring(0, name.length() - ".preview.zip".length()));
                return id;
            } catch (Throwable t2) {}
        }
        return -1;
    }
    @Override
    public boolean isPreviewZip(){
        if(getName().endsWith(".preview.zip")) return true;
        return false;
    }
    @Override
    public File[] listFiles() {
        return new File[]{};
    }
    @Override
    public File[] listFiles(String filenameContains, String fileEnding) {
        return new File[]{};
    }
    @Override
    public void selectUrl(int selectedUrlIndex){}
}
