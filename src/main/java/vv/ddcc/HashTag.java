/*
 * Maps one hashtag search hit: its name, which SearchHistory uses as its id, and its post count.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

/**
 * A hashtag found by a search.
 */
public class HashTag {

    String name;
    @SerializedName("media_count")
    int mediaCount;

    public String getName() {
        return name;
    }

    public int getMediaCount() {
        return mediaCount;
    }
}
