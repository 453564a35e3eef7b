/*
 * Builds the photo service's addresses from a base address read from preferences on every call, so
 * a changed preference takes effect without a restart. Constructing an Api stores it in the static
 * ApiClient, which every caller uses, and a later construction replaces it. Callers build GET
 * requests from these addresses and pass them through sign for headers. Search terms and paging
 * cursors go through encode before entering a query string. follow and unfollow send their own
 * empty POSTs and report to the caller's Callback.
 */
package vv.ddcc;

import android.preference.PreferenceManager;

import com.gallebex.MyApplication;
import com.gallebex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The photo service's addresses. One instance, made at start-up, is kept in {@link #ApiClient}.
 * The feed addresses end with their id, so that callers can append "?max_id=" and the cursor.
 */
public class Api {

    /** Default preference that overrides the base address in R.string.api_base_url. */
    public static final String PREF_BASE_URL = "apiBaseUrl";
    /** Default preference that overrides the app's version address in R.string.version_url. */
    public static final String PREF_VERSION_URL = "versionUrl";

    /**
     * Null until the first Api is constructed.
     */
    public static Api ApiClient;

    /**
     * Construction has the side effect of publishing this instance as ApiClient.
     */
    public Api() {
        ApiClient = this;
    }

    /**
     * Returns the stored string preference when the key is present, otherwise the given string
     * resource. MyApplication's instance must already exist.
     */
    private static String setting(String key, int defaultValue) {
        MyApplication app = MyApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, app.getString(defaultValue));
    }

    /** The service's base address, ending in "/": the setting if present, else the default. */
    String baseAddress() {
        return setting(PREF_BASE_URL, R.string.api_base_url);
    }

    /** The app's version reply, read by DialogUtils.UpgradeCallback. */
    public String versionUrl() {
        return setting(PREF_VERSION_URL, R.string.version_url);
    }

    /** The app's page in the phone's store app. */
    public String getRateUrl() {
        // The market scheme opens the phone's store app.
        return "market://details?id=" + MyApplication.getInstance().getPackageName();
    }

    /** The app's store page on the web, for phones without a store app. */
    public String getRateWebUrl() {
        return "http://play.google.com/store/apps/details?id=" + MyApplication.getInstance().getPackageName();
    }

    /** The text of the optional update dialog when the version reply gives none. */
    public String getUpdateMessage() {
        return MyApplication.getInstance().getString(R.string.update_message);
    }

    /** The text of the forced install dialog when the version reply gives none. */
    public String getUpgradeMessage() {
        return MyApplication.getInstance().getString(R.string.upgrade_message);
    }

    /** The interstitial ad unit, the same one the other screens read from R.string.interstitial. */
    public String getInterstitialId() {
        return MyApplication.getInstance().getString(R.string.interstitial);
    }

    /** The request with the headers that the service asks of the app. */
    public Request sign(Request request) {
        // header replaces any value already set under the same name rather than adding a second
        // one. OkHttp requests are immutable, so a new request is returned.
        return request.newBuilder()
                .header("User-Agent", "MediaSaver Android")
                .header("Accept", "application/json")
                .build();
    }

    /** The paging cursor, ready for a query string. */
    public String encode(String maxId) {
        try {
            // Form encoding: spaces become "+" and reserved characters are escaped, so "a b&c"
            // becomes "a+b%26c".
            return URLEncoder.encode(maxId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not occur in practice.
            throw new IllegalStateException(e);
        }
    }

    public String tagFeedUrl(String tagName) {
        // Path parts are appended unencoded, unlike search queries. Base address B gives B +
        // "feed/tag/" + tagName, which is why the base must end in "/".
        return baseAddress() + "feed/tag/" + tagName;
    }

    public String locationFeedUrl(String locId) {
        return baseAddress() + "feed/location/" + locId;
    }

    public String popularFeedUrl() {
        return baseAddress() + "feed/popular";
    }

    public String archivedFeedUrl() {
        return baseAddress() + "feed/archived";
    }

    /** The signed-in account's saved collections: "items", each with its collection_id and collection_name. */
    public String collectionsUrl() {
        return baseAddress() + "collections/list";
    }

    public String collectionFeedUrl(String collectionId) {
        return baseAddress() + "feed/collection/" + collectionId;
    }

    public String taggedFeedUrl(String userPk) {
        return baseAddress() + "feed/usertags/" + userPk;
    }

    /** A user's posts (FeedPage). */
    public String postsUrl(String userId) {
        return baseAddress() + "feed/user/" + userId;
    }

    /** A user's stories (FeedEntry). */
    public String storiesUrl(String userId) {
        return baseAddress() + "feed/reel/" + userId;
    }

    /** A user's profile (ProfileResponse). */
    public String userInfoUrl(String userId) {
        return baseAddress() + "users/info/" + userId;
    }

    /** The users whose name matches (UsersResponse). */
    public String userLookupUrl(String query) {
        // The query is encoded because it may hold spaces or "&".
        return baseAddress() + "users/search?q=" + encode(query);
    }

    /** How the account stands to a user (FriendshipStatus). */
    public String followStatusUrl(String userId) {
        return baseAddress() + "friendships/show/" + userId;
    }

    /** A user's followers (UsersResponse). */
    public String followersUrl(String userId) {
        return baseAddress() + "friendships/followers/" + userId;
    }

    /** The users a user follows (UsersResponse). */
    public String followingUrl(String userId) {
        return baseAddress() + "friendships/following/" + userId;
    }

    public void follow(String userId, Callback callback) {
        // The reply or failure reaches the callback on OkHttp's background thread, not the UI
        // thread.
        post("friendships/create/" + userId, callback);
    }

    /** Stops following a user, or takes back a follow request. */
    public void unfollow(String userId, Callback callback) {
        post("friendships/destroy/" + userId, callback);
    }

    /**
     * Shared by follow and unfollow: a signed POST to the base address plus path, enqueued
     * asynchronously.
     */
    private void post(String path, Callback callback) {
        MyApplication.getInstance().getHttpClient().newCall(sign(new Request.Builder().url(baseAddress() + path)
                .post(RequestBody.create(null, new byte[0])).build())).enqueue(callback);
    }

    /** The signed-in account's saved posts (FeedResponse). */
    public String savedFeedUrl() {
        return baseAddress() + "feed/saved";
    }

    /** The posts the signed-in account liked (FeedPage). */
    public String baseUrl() {
        // Returns the liked-feed address, not the base address the name suggests.
        return baseAddress() + "feed/liked";
    }

    /** The hashtags that match (HashTagsResponse). */
    public String hashTagsUrl(String query) {
        return baseAddress() + "tags/search?q=" + encode(query);
    }

    /** The places that match (PlacesResponse). */
    public String placesUrl(String query) {
        return baseAddress() + "location_search?q=" + encode(query);
    }
}
