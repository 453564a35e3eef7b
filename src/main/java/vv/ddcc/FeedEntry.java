/*
 * Holds one user's stories as a list of items read from the feed JSON.
 */
package vv.ddcc;

import java.util.List;

/**
 * A user's stories.
 */
public class FeedEntry {

    List<MediaNode> items;

    public List<MediaNode> getItems() {
        return items;
    }
}
