/*
 * Maps one post or story item from the feed JSON with its owner, caption, counts, renditions and
 * album entries. The class nests in itself through media, so a saved-feed entry parses as a
 * wrapper whose post sits one level down.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One post or story item. A photo has no video versions (an empty list); carousel media is null
 * unless the post is an album. In the saved feeds the item wraps the post in "media".
 */
public class MediaNode {

    /**
     * Set only when the JSON has a media object; elsewhere it stays null.
     */
    MediaNode media;
    String id;
    String pk;
    String code;
    @SerializedName("taken_at")
    long takenAt;
    @SerializedName("image_versions2")
    MediaCandidates imageVersions;
    @SerializedName("carousel_media")
    List<Carousel> carouselMedia;
    @SerializedName("video_versions")
    List<Frame> videoVersions = new ArrayList<>();
    ItemInfo user;
    Caption caption;
    @SerializedName("like_count")
    int likeCount;
    @SerializedName("comment_count")
    int commentCount;
    @SerializedName("view_count")
    long viewCount;
    @SerializedName("has_liked")
    boolean hasLiked;
    @SerializedName("has_viewer_saved")
    boolean bookmarked;
    @SerializedName("video_duration")
    double duration;
    @SerializedName("play_count")
    long playCount;

    public MediaNode getMedia() {
        return media;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public long getTakenAt() {
        return takenAt;
    }

    public MediaCandidates getImageVersions() {
        return imageVersions;
    }

    public List<Carousel> getCarouselMedia() {
        return carouselMedia;
    }

    public List<Frame> getVideoVersions() {
        return videoVersions;
    }

    public ItemInfo getUser() {
        return user;
    }

    public Caption getCaption() {
        return caption;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public long getViewCount() {
        return viewCount;
    }

    public boolean hasLiked() {
        return hasLiked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public String pk() {
        return pk;
    }

    /** A video's length in seconds. */
    public double duration() {
        return duration;
    }

    public long playCount() {
        return playCount;
    }
}
