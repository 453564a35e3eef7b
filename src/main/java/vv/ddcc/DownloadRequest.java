/*
 * Carries what a grid cell shows and what a download needs for one post. DownloadManager.items
 * reads type, the URLs, fileName and albumPhotos from it.
 */
package vv.ddcc;

import java.util.ArrayList;

/**
 * One grid cell and its download: type 0 photo, 1 video, 8 album (its entries in albumPhotos).
 */
public class DownloadRequest {

    public int type;
    public String fileName;
    /** The full image, downloaded for photos and albums. */
    public String imageUrl;
    /** The small image the grids show. */
    public String thumbnailUrl;
    public String videoUrl;
    public ArrayList<AlbumPhoto> albumPhotos;
    public boolean isAlbum;
    /** A video's size. */
    public int width;
    public int height;
    public String id;
    public String caption;
    public String likeCount;
    public String commentCount;
    public long viewCount;
    public long takenAt;
    public boolean liked;
    public boolean bookmarked;
    public String shortCode;
    /** The post's pk. */
    public String pk;
    /** A video's length in seconds, and how often it was played. */
    public double duration;
    public long playCount;
    /** The owner. */
    public String userId;
    public String username;
    public String fullName;
    public String profilePicUrl;

    /**
     * @param thumbnailUrl the small image, also the full one when fullUrl is null
     * @param fullUrl      the full image, or null
     * @param videoUrl     the video, or null for a photo (which makes the type 1)
     */
    public DownloadRequest(String thumbnailUrl, String fullUrl, String videoUrl) {
        this.thumbnailUrl = thumbnailUrl;
        // Without a full URL, the thumbnail is what gets downloaded as the image.
        this.imageUrl = fullUrl != null ? fullUrl : thumbnailUrl;
        this.videoUrl = videoUrl;
        // Only 0 or 1 is set here. An album needs type 8 and albumPhotos set afterwards, because
        // items reads albumPhotos only for type 8.
        this.type = videoUrl != null ? 1 : 0;
    }
}
