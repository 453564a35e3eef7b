/*
 * Holds the address of one image rendition from the JSON.
 */
package vv.ddcc;

/**
 * One rendition of an image.
 */
public class MediaUrl {

    String url;

    public String getUrl() {
        return url;
    }
}
