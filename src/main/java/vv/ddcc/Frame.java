/*
 * Maps one video rendition from the JSON: its address and pixel size.
 */
package vv.ddcc;

/**
 * One rendition of a video.
 */
public class Frame {

    String url;
    int width;
    int height;

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
