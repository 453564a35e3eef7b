/*
 * Plain data for one album entry. The constructor sets every field but videoUrl, which stays null
 * until assigned, even when isVideo is true.
 */
package vv.ddcc;

/**
 * One entry of an album: its small and full image, and its video when it is one.
 */
public class AlbumPhoto {

    public String thumbnailUrl;
    public String imageUrl;
    public boolean isVideo;
    public String fileName;
    public String videoUrl;

    public AlbumPhoto(String thumbnailUrl, String imageUrl, boolean isVideo, String fileName) {
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
        this.isVideo = isVideo;
        this.fileName = fileName;
    }
}
