/*
 * Holds the list of image renditions from the JSON.
 */
package vv.ddcc;

import java.util.List;

/**
 * The renditions of an image.
 */
public class MediaCandidates {

    List<MediaUrl> candidates;

    public List<MediaUrl> getCandidates() {
        return candidates;
    }
}
