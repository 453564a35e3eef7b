/*
 * Maps relation flags from the JSON; outgoing_request and is_private fill requested and isPrivate,
 * and absent keys leave false.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

/**
 * How the signed-in account stands to a user.
 */
public class FriendshipStatus {

    boolean following;
    @SerializedName("outgoing_request")
    boolean requested;
    @SerializedName("is_private")
    boolean isPrivate;

    public boolean isFollowing() {
        return following;
    }

    public boolean isRequested() {
        return requested;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
