/*
 * Runs the profile screen against a MockWebServer whose PrefixDispatcher answers the info,
 * friendship status and posts endpoints for one sample user. The base URL is written to
 * preferences before each screen starts. Each test opens ProfileDetailAct by id or by username,
 * then polls with waitFor until background calls have filled the views. It then checks the
 * recorded calls, button texts, toasts, dialogs and started intents. Replies registered later take
 * precedence, so a test overrides the defaults from start by calling reply again, even between two
 * opened screens.
 */
package com.gallebex;

import static com.gallebex.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import vv.ddcc.Api;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActTest {

    final MockWebServer server = new MockWebServer();
    final PrefixDispatcher dispatcher = new PrefixDispatcher();
    /**
     * The dispatcher's "METHOD path" list, shared by reference so the tests see requests as they
     * arrive.
     */
    final List<String> calls = dispatcher.calls;
    /**
     * Server root with a trailing slash, set in start; profile() embeds it so the picture URLs
     * reach the same server.
     */
    String base;

    void reply(String pathPrefix, String body) {
        dispatcher.reply(pathPrefix, body);
    }

    String profile(boolean isPrivate) {
        // The counts are large so the header's abbreviation can be checked: 1234567 shows as
        // "1.2m" and 12345 as "12.3k".
        return "{\"status\":\"ok\",\"user\":{\"pk\":\"102\",\"username\":\"bob\",\"full_name\":\"Bob Brown\",\"biography\":\"Travel notes\","
                + "\"media_count\":1234567,\"follower_count\":12345,\"following_count\":7,\"is_private\":" + isPrivate + ","
                + "\"profile_pic_url\":\"" + base + "media/bob.jpg\",\"hd_profile_pic_url_info\":{\"url\":\"" + base + "media/bob_hd.jpg\"}}}";
    }

    static String status(boolean following, boolean requested, boolean isPrivate) {
        // following and outgoing_request choose the follow button's text; the tests expect Follow,
        // Unfollow or Requested.
        return "{\"status\":\"ok\",\"following\":" + following + ",\"outgoing_request\":" + requested + ",\"is_private\":" + isPrivate + "}";
    }

    @Before
    public void start() throws Exception {
        server.setDispatcher(dispatcher);
        server.start();
        base = server.url("/").toString();
        // PREF_BASE_URL points the API at the mock server. dpHint false keeps the profile picture
        // hint away, except in the test that turns it back on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Api.PREF_BASE_URL, base).putBoolean("dpHint", false).commit();
        reply("/users/info/102", profile(false));
        reply("/friendships/show/102", status(false, false, false));
        // Posts page of a photo, a video and an album, not wrapped and with no next cursor.
        reply("/feed/user/102", TagActTest.page(base, null, false, "P1", "V1", "A1"));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    ProfileDetailAct open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailAct.class).putExtra(extra, value);
        return Robolectric.buildActivity(ProfileDetailAct.class, intent).setup().visible().get();
    }

    static String text(ProfileDetailAct act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void aProfileByIdFillsTheHeaderAndThePosts() throws Exception {
        final ProfileDetailAct act = open("userId", "102");
        // Polls until the posts page has been parsed into three items.
        waitFor(() -> act.items.size() == 3);
        assertEquals("bob", act.getSupportActionBar().getTitle());
        assertEquals("Bob Brown", text(act, R.id.tvFullName));
        assertEquals("Travel notes", text(act, R.id.tvBio));
        assertEquals("1.2m", text(act, R.id.tvPostCount));
        assertEquals("12.3k", text(act, R.id.tvFollowersCount));
        assertEquals("7", text(act, R.id.tvFollowsCount));
        assertEquals("Follow", act.followButton.getText().toString());
        assertEquals("alice_P1_1.jpg", act.items.get(0).fileName);
        // The file name is built from the owner's username and the node id "P1_1"; type 8 is the
        // album, the third node page builds.
        assertEquals(8, act.items.get(2).type);
    }

    @Test
    public void theFirstProfilePictureShowsTheHintOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("dpHint", true).commit();
        open("userId", "102");
        // With dpHint true, a dialog holding ivPic appears and the flag is written back as false,
        // so the hint shows once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ivPic) != null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("dpHint", true));
    }

    @Test
    public void aProfileByUsernameIsLookedUpFirst() throws Exception {
        reply("/users/search", "{\"status\":\"ok\",\"users\":[{\"pk\":\"102\",\"username\":\"bob\"}]}");
        final ProfileDetailAct act = open("username", "bob");
        waitFor(() -> "Bob Brown".equals(text(act, R.id.tvFullName)));
        // A username is first resolved through /users/search, and the pk found becomes userId.
        assertEquals("GET /users/search?q=bob", calls.get(0));
        assertEquals("102", act.userId);

        reply("/users/search", "{\"status\":\"ok\",\"users\":[]}");
        open("username", "nobody");
        // An empty users array ends in a toast instead of a profile.
        waitFor(() -> "No User found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnparsableLookupOrPostsPageGivesUpAfterTheFourth() throws Exception {
        reply("/users/search", "<html>busy</html>");
        final ProfileDetailAct act = open("username", "bob");
        waitFor(act::isFinishing);
        // An unparsable body is requested four times in all before the screen gives up and
        // finishes; here every call is a search.
        assertEquals(4, calls.size());
        assertEquals("No data retrieved. Please check internet and try again", ShadowToast.getTextOfLatestToast());

        reply("/feed/user/102", "not json");
        open("userId", "102");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("No feed data retrieved."));
        // The posts page has the same limit; counting only feed calls leaves out this second
        // screen's info and status requests.
        assertEquals(4, calls.stream().filter(call -> call.startsWith("GET /feed/user/102")).count());
    }

    @Test
    public void aPrivateProfileLoadsNoPosts() throws Exception {
        reply("/users/info/102", profile(true));
        // A private profile with a pending request shows Requested and never asks for posts.
        reply("/friendships/show/102", status(false, true, true));
        final ProfileDetailAct act = open("userId", "102");
        waitFor(() -> text(act, R.id.tvLoading).startsWith("Private Profile"));
        assertEquals("Requested", act.followButton.getText().toString());
        assertFalse(calls.toString().contains("/feed/user/"));
    }

    @Test
    public void followAndUnfollowChangeTheButton() throws Exception {
        // The "/friendships/" prefix answers create and destroy with ok; show is registered after
        // it, so it still gets its own reply.
        reply("/friendships/", "{\"status\":\"ok\"}");
        reply("/friendships/show/102", status(false, false, true));
        reply("/users/info/102", profile(true));
        final ProfileDetailAct act = open("userId", "102");
        waitFor(() -> "Follow".equals(act.followButton.getText().toString()));
        act.followButton.performClick();
        waitFor(() -> "Requested".equals(act.followButton.getText().toString()));
        assertTrue(calls.contains("POST /friendships/create/102"));
        assertTrue(text(act, R.id.tvLoading).startsWith("Request has been sent!"));

        // A null body drops the connection for destroy, so the cancel fails and the button stays
        // Requested.
        reply("/friendships/destroy/102", null);
        act.followButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Cancel follow request?", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        // In this confirmation dialog, tvLogout is the button that confirms.
        confirm.findViewById(R.id.tvLogout).performClick();
        waitFor(() -> "Requested".equals(act.followButton.getText().toString()) && calls.contains("POST /friendships/destroy/102"));
        assertEquals("Failed to cancel request!", text(act, R.id.tvLoading));
    }

    @Test
    public void aRefusedFollowOrUnfollowLeavesTheStateAsItWas() throws Exception {
        // No reply matches the create path, so it gets a 404; the button returns to Follow with a
        // failure message.
        final ProfileDetailAct act = open("userId", "102");
        waitFor(() -> "Follow".equals(act.followButton.getText().toString()));
        act.followButton.performClick();
        waitFor(() -> "Follow".equals(act.followButton.getText().toString()));
        assertEquals("Failed to send request!", text(act, R.id.tvLoading));

        // The second screen starts out following; destroy also gets a 404, so the button stays
        // Unfollow.
        reply("/friendships/show/102", status(true, false, false));
        final ProfileDetailAct other = open("userId", "102");
        waitFor(() -> "Unfollow".equals(other.followButton.getText().toString()));
        other.followButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLogout).performClick();
        waitFor(() -> "Unfollow".equals(other.followButton.getText().toString()) && calls.contains("POST /friendships/destroy/102"));
    }

    @Test
    public void unfollowAsksFirst() throws Exception {
        reply("/friendships/", "{\"status\":\"ok\"}");
        reply("/friendships/show/102", status(true, false, false));
        final ProfileDetailAct act = open("userId", "102");
        waitFor(() -> "Unfollow".equals(act.followButton.getText().toString()));
        act.followButton.performClick();
        // tvCancel only dismisses the dialog, and no destroy call is made; tvLogout sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertFalse(calls.contains("POST /friendships/destroy/102"));
        act.followButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLogout).performClick();
        waitFor(() -> "Follow".equals(act.followButton.getText().toString()));
        assertTrue(calls.contains("POST /friendships/destroy/102"));
    }

    @Test
    public void storiesOpenTheViewerOrSayThereAreNone() throws Exception {
        // Two story nodes: kind 0, a photo, and kind 1, a video.
        reply("/feed/reel/102", "{\"items\":[" + TagActTest.node(base, "S1", 0) + "," + TagActTest.node(base, "S2", 1) + "]}");
        final ProfileDetailAct act = open("userId", "102");
        // Waiting for username ensures the profile reply has been handled before the click.
        waitFor(() -> act.username != null);
        act.storiesButton.performClick();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent story = shadowOf(act).getNextStartedActivity();
        assertEquals(StoryViewAct.class.getName(), story.getComponent().getClassName());
        // The viewer starts with position -1, and the stories themselves are held in the static
        // currentStories.
        assertEquals(-1, story.getIntExtra("position", 0));
        assertEquals(2, ProfileDetailAct.currentStories.getItems().size());
        StoryViewAct viewer = Robolectric.buildActivity(StoryViewAct.class, story).setup().get();
        assertEquals("1/2", viewer.counter.getText().toString());
        // Each tap on flStory advances. The counter starts at 1/2, the second tap loads the video
        // story's mp4 path, and a tap past the last story closes the viewer.
        viewer.findViewById(R.id.flStory).performClick();
        assertEquals(base + "media/S2.mp4", shadowOf(viewer.video).getVideoPath());
        viewer.findViewById(R.id.flStory).performClick();
        assertTrue(viewer.isFinishing());

        reply("/feed/reel/102", "{\"items\":[]}");
        act.storiesButton.performClick();
        waitFor(() -> "No Stories found from this user".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void followersOpenAListOfUsers() throws Exception {
        // Followers open ViewLikesAct with fromFollowers set, and each row carries the user's pk,
        // so tapping row 1 opens pk 103.
        reply("/friendships/followers/102", "{\"status\":\"ok\",\"users\":[{\"pk\":\"101\",\"username\":\"alice\"},{\"pk\":\"103\",\"username\":\"carol\"}]}");
        final ProfileDetailAct act = open("userId", "102");
        waitFor(() -> act.username != null);
        act.findViewById(R.id.llFollowers).performClick();
        Intent list = shadowOf(act).getNextStartedActivity();
        assertTrue(list.getBooleanExtra("fromFollowers", false));
        final ViewLikesAct likes = Robolectric.buildActivity(ViewLikesAct.class, list).setup().visible().get();
        waitFor(() -> likes.users.size() == 2);
        RecyclerView rows = likes.findViewById(R.id.recycler_view);
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("103", shadowOf(likes).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void withHideDialogAnAlbumIsQueuedWhole() throws Exception {
        // hideDialog sends downloads to a background service instead of showing a dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hideDialog", true).commit();
        final ProfileDetailAct act = open("userId", "102");
        waitFor(() -> act.recyclerView.findViewHolderForAdapterPosition(2) != null);
        // A long click selects the album at position 2. The service then gets one DownloadItem per
        // album part, the second being the part's video.
        act.recyclerView.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        act.downloadButton.performClick();
        java.util.ArrayList<?> items = (java.util.ArrayList<?>) shadowOf(act).getNextStartedService().getSerializableExtra("listSources");
        assertEquals(2, items.size());
        assertEquals(base + "media/A1b.mp4", ((vv.ddcc.DownloadItem) items.get(1)).url);
    }

    @Test
    public void theHdPictureIsSavedAndRegistered() throws Exception {
        final ProfileDetailAct act = open("userId", "102");
        // hdProfilePicUrl comes from hd_profile_pic_url_info in the profile reply.
        waitFor(() -> act.hdProfilePicUrl != null);
        act.profileImage.performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.ivHdProfilePic));
        waitFor(() -> act.hdPicLoaded);
        dialog.findViewById(R.id.btnSave).performClick();
        // Saving writes one jpg, named with the username as prefix, to the pictures folder under
        // the dirname string, and passes its path to the media scanner.
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), act.getString(R.string.dirname));
        waitFor(() -> {
            File[] saved = folder.listFiles((dir, name) -> name.startsWith("bob_") && name.endsWith(".jpg"));
            return saved != null && saved.length == 1 && ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath());
        });
    }
}
