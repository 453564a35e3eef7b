/*
 * Wraps the hashtag search results; the list starts empty, so a reply without hashtags gives none.
 */
package vv.ddcc;

import java.util.ArrayList;
import java.util.List;

/**
 * The hashtags a search found.
 */
public class HashTagsResponse {

    List<HashTag> hashtags = new ArrayList<>();

    public List<HashTag> getHashTags() {
        return hashtags;
    }
}
