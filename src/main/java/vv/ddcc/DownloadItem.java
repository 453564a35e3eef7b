/*
 * Names one file to fetch, its saved name and its folder kind; it is Serializable so that a list
 * of items can travel in an Intent extra.
 */
package vv.ddcc;

import java.io.Serializable;

/**
 * One file for the background queue of {@link ForegroundService}.
 */
public class DownloadItem implements Serializable {

    public final String url;
    public final String fileName;
    public final boolean isVideo;

    public DownloadItem(String url, String fileName, boolean isVideo) {
        this.url = url;
        this.fileName = fileName;
        this.isVideo = isVideo;
    }
}
