/*
 * Holds a download's name, url, target directory and an int position, each set one by one through
 * setters.
 */
package de.sollazo.weekliwebwidgets.download;

/**
 * File to be downloaded by {@link WISFilesDownloader}.
 */
public class WISFile {
    private String name;
    private String url;
    private String dirLocation;
    /**
     * Reads as 0 until setPosition is called.
     */
    private int position;

    public String getDirLocation() {
        return dirLocation;
    }
    public String getName() {
        return name;
    }
    public int getPosition() {
        return position;
    }
    public String getUrl() {
        return url;
    }
    public void setDirLocation(String dirLocation) {
        this.dirLocation = dirLocation;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
