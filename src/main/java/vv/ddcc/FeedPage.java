/*
 * Maps one page of a paged media feed. Both lists default to empty, so a response missing items or
 * ranked_items still gives an empty list, not null.
 */
package vv.ddcc;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a media feed; the next page's cursor is null on the last page.
 */
public class FeedPage {

    List<MediaNode> items = new ArrayList<>();
    @SerializedName("ranked_items")
    List<MediaNode> rankedItems = new ArrayList<>();
    @SerializedName("next_max_id")
    String nextMaxId;

    public List<MediaNode> getItems() {
        return items;
    }

    public List<MediaNode> getRankedItems() {
        return rankedItems;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }
}
