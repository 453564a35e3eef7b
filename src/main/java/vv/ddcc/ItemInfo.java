/*
 * Maps a user object from the JSON. It is shared by posts, searches and profiles, and
 * SearchHistory stores it back as JSON and matches entries on pk.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

/**
 * A user of the photo service: a post's owner, a search hit or a profile.
 */
public class ItemInfo {

    /**
     * SearchHistory matches stored users on this value, and a null pk never matches.
     */
    public String pk;
    String username;
    @SerializedName("full_name")
    String fullName;
    @SerializedName("profile_pic_url")
    String profilePicUrl;
    String biography;
    @SerializedName("media_count")
    int mediaCount;
    @SerializedName("follower_count")
    int followerCount;
    @SerializedName("following_count")
    int followingCount;
    /** An object whose "url" is the HD profile picture. */
    @SerializedName("hd_profile_pic_url_info")
    Object hdProfilePicInfo;

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getBiography() {
        return biography;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public Object getHdProfilePicInfo() {
        return hdProfilePicInfo;
    }
}
