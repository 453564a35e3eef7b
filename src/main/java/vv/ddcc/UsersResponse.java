/*
 * Maps a list of users from the JSON. next_max_id and has_more fill nextCursor and hasMore for
 * paging, and the list defaults to empty.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of users: search hits, followers or following.
 */
public class UsersResponse {

    String status;
    List<ItemInfo> users = new ArrayList<>();
    @SerializedName("next_max_id")
    String nextCursor;
    @SerializedName("has_more")
    boolean hasMore;

    public String getStatus() {
        return status;
    }

    public List<ItemInfo> getUsers() {
        return users;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
