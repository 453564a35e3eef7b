package vv.ddcc;

import com.google.gson.annotations.SerializedName;

/**
 * A user of the photo service: a post's owner, a search hit or a profile.
 */
public class ItemInfo {

    public String pk;
    String username;
    @SerializedName("full_name")
    String fullName;
    @SerializedName("profile_pic_url")
    String profilePicUrl;

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }
}
