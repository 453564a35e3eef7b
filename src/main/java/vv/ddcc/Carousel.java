/*
 * Maps one album entry from the feed JSON, with Gson filling its image renditions and, for a
 * video, its video renditions from the snake_case keys.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of an album; its video versions are null for a photo.
 */
public class Carousel {

    @SerializedName("image_versions2")
    MediaCandidates imageVersions;
    @SerializedName("video_versions")
    List<Frame> videoVersions;

    public MediaCandidates getImageVersions() {
        return imageVersions;
    }

    public List<Frame> getVideoVersions() {
        return videoVersions;
    }
}
