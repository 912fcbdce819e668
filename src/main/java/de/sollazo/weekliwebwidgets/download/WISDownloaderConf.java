package de.sollazo.weekliwebwidgets.download;

/**
 * Url of a file to download and the directory where it is stored.
 */
public class WISDownloaderConf {
    private String url;
    /**
     * This is a directory, not a file path; both fields stay null until their setters run.
     */
    private String storageLocation;

    public String getStorageLocation() {
        return storageLocation;
    }
    public String getUrl() {
        return url;
    }
    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
