package vv.ddcc;

/**
 * One page of the saved feed or a saved collection: each item wraps its post, read with
 * {@link MediaNode#getMedia()}.
 */
public class FeedResponse extends FeedPage {
}
