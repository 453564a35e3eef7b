/*
 * Robolectric tests for the screen that turns shared post links into rows, stores them, and
 * downloads, reposts, removes or clears them, plus its native-ad and menu behaviour. A
 * MockWebServer stands in for the post service. `page` builds the HTML a post link returns, and
 * the dispatcher installed in `start` serves it by path. `open` launches the screen on one of
 * those paths and blocks until `PostStorage` holds the expected count. Each test then drives rows,
 * dialogs and preferences and checks both what is shown and what is stored.
 */
package com.elvaren.Activity;

import static com.gallebex.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elvaren.a.Post;
import com.elvaren.c.PostStorage;
import com.gallebex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {

    /**
     * Restarted before and shut down after every test, so `server.url(...)` values differ between
     * tests and are always built from it, never hard-coded.
     */
    private final MockWebServer server = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * `PostStorage` keeps its data through the Context rather than in the instance, so this object
     * sees what the activity wrote.
     */
    private final PostStorage storage = new PostStorage();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A post page as the service writes it: window._sharedData with one item or children. */
    private String page(String user, String caption, boolean... videos) throws Exception {
        JSONArray children = new JSONArray();
        for (int i = 0; i < videos.length; i++) {
            JSONObject node = new JSONObject().put("display_url", server.url("/media/" + user + i).toString())
                    .put("is_video", videos[i]);
            if (videos[i]) node.put("video_url", server.url("/media/" + user + i + "v").toString());
            children.put(new JSONObject().put("node", node));
        }
        // `getString` on a nested object returns its JSON text, which is parsed into a separate
        // copy, so adding owner and caption here leaves the child node unchanged.
        JSONObject media = new JSONObject(children.getJSONObject(0).getString("node"))
                .put("owner", new JSONObject().put("username", user).put("profile_pic_url", server.url("/media/dp.jpg").toString()))
                .put("edge_media_to_caption", new JSONObject().put("edges", new JSONArray().put(new JSONObject().put("node", new JSONObject().put("text", caption)))));
        if (videos.length > 1) media.put("edge_sidecar_to_children", new JSONObject().put("edges", children));
        JSONObject shared = new JSONObject().put("entry_data", new JSONObject().put("PostPage",
                new JSONArray().put(new JSONObject().put("graphql", new JSONObject().put("shortcode_media", media)))));
        return "<html><body><script type=\"text/javascript\">window._sharedData = " + shared + ";</script></body></html>";
    }

    @Before
    public void start() throws Exception {
        server.start();
        final String single = page("alice", "Sunset", false);
        final String multi = page("bob", "Trip", false, true, false);
        // Routes by exact path. `/p/slow/` delays the same single-item body by 300 ms, `/p/plain/`
        // has no `_sharedData`, every `/media/` path returns 2048 zero bytes, and anything else is
        // a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/p/single/")) return new MockResponse().setBody(single);
                if (path.equals("/p/slow/")) return new MockResponse().setBody(single).setBodyDelay(300, TimeUnit.MILLISECONDS);
                if (path.equals("/p/multi/")) return new MockResponse().setBody(multi);
                if (path.equals("/p/plain/")) return new MockResponse().setBody("<html><body>no data</body></html>");
                if (path.startsWith("/media/")) return new MockResponse().setBody(new Buffer().write(new byte[2048]));
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Opens the screen on a shared link and waits until the given number of posts is stored. */
    private PostListActivity open(String code, final int stored) throws Exception {
        Intent intent = new Intent(app, PostListActivity.class).putExtra("Path", server.url("/p/" + code + "/").toString());
        PostListActivity act = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        // Storage is written off the main thread, so the test polls it. The short sleep and the
        // looper idle then let the row updates posted to the main thread run before assertions
        // read the adapter.
        waitFor(() -> storage.getNewPosts(app).size() == stored);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /**
     * Shows and dismisses the dialog, then idles the main looper so any dismiss listener, such as
     * the native-ad logic, has run before the caller checks state.
     */
    private static void cycle(android.app.Dialog dialog) {
        dialog.show();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out. The fixed width
     * and the height capped at 1920 give it room for the rows, so
     * `findViewHolderForAdapterPosition` does not return null.
     */
    private static void clickRow(PostListActivity act, android.support.v7.widget.RecyclerView list, int position, int button) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
    }

    @Test
    public void sharedPostsBecomeRowsAndStoredPosts() throws Exception {
        PostListActivity act = open("single", 1);
        assertEquals(1, act.newPostAdapter.getItemCount());
        assertEquals("alice", act.newPostsDisplay.get(0).getUsername());
        assertEquals("Sunset", storage.getNewPosts(app).get(0).getCaption());

        // After the single post, the three-item page brings storage to 4. Display is newest first,
        // and a child's items appear in reverse: bob2, then the video bob1, then bob0. Non-video
        // rows carry the literal "Not Video" as their video URL.
        act = open("multi", 4);
        assertEquals(4, act.newPostsDisplay.size());
        assertEquals(server.url("/media/bob2").toString(), act.newPostsDisplay.get(0).getDisplayUrl());
        assertEquals(server.url("/media/bob1v").toString(), act.newPostsDisplay.get(1).getVideoUrl());
        assertEquals("Not Video", act.newPostsDisplay.get(2).getVideoUrl());
        assertEquals(4, storage.getNewPosts(app).size());

        // Built with no intent, so the four rows can only come from storage, and their presence
        // switches the post layout visible.
        act = Robolectric.buildActivity(PostListActivity.class).setup().get();
        assertEquals(4, act.newPostsDisplay.size());
        assertEquals(View.VISIBLE, act.findViewById(R.id.postLayout).getVisibility());
    }

    @Test
    public void theFetchReplacesThePlaceholderOnTheMainThreadOnly() throws Exception {
        Intent intent = new Intent(app, PostListActivity.class).putExtra("Path", server.url("/p/slow/").toString());
        final PostListActivity act = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        // Polls for up to 500 × 10 ms = 5 s until the delayed post is stored. The row list is
        // changed only by work posted to the main looper, which has not been idled yet, so the
        // placeholder row must still be first.
        for (int i = 0; i < 500 && storage.getNewPosts(app).isEmpty(); i++) Thread.sleep(10);
        assertTrue(act.newPostsDisplay.get(0).isPlaceholder());
        waitFor(() -> !act.newPostsDisplay.get(0).isPlaceholder());
        assertEquals(1, act.newPosts.size());
    }

    @Test
    public void aPageWithoutTheDataDropsThePlaceholderAndSaysSo() throws Exception {
        // No post is expected, so `open` returns as soon as storage is confirmed empty. The toast
        // is awaited separately.
        PostListActivity act = open("plain", 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Connection error, Try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.newPostsDisplay.isEmpty());
        assertTrue(storage.getNewPosts(app).isEmpty());
    }

    @Test
    public void emptyStorageShowsTheEmptyView() {
        PostListActivity act = Robolectric.buildActivity(PostListActivity.class).setup().get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.postLayout).getVisibility());
    }

    @Test
    public void downloadMarksTheNewPostSavedAndAddsItToHistory() throws Exception {
        final PostListActivity act = open("single", 1);
        clickRow(act, act.newPostsList, 0, R.id.btnDownload);
        // The download reuses the screen's progress dialog, which becomes the latest dialog. Its
        // finished section turning visible marks completion.
        final View finished = ShadowDialog.getLatestDialog().findViewById(R.id.llFinished);
        waitFor(() -> finished.getVisibility() == View.VISIBLE);
        assertTrue(storage.getNewPosts(app).isEmpty());
        assertEquals("alice", storage.getHistoryPosts(app).get(0).getUsername());
        // The file name is the username, an underscore, and the display URL's last path segment
        // with `.jpg`: `alice` + `_` + `alice0` gives `alice_alice0.jpg`, inside the app's
        // `dirname` folder under the public Pictures directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                act.getString(R.string.dirname) + "/alice_alice0.jpg").exists());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnView).performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(0, view.getIntExtra("position", -1));
    }

    @Test
    public void repostCopiesTheCaptionAndAcceptingHandsTheFileOver() throws Exception {
        final PostListActivity act = open("single", 1);
        clickRow(act, act.newPostsList, 0, R.id.btnRepost);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.TVOk) != null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The caption is copied with a repost prefix naming the original owner, then a `•••`
        // separator line, then the original caption.
        assertEquals("#Repost from @alice by @example_reposter\n•••\nSunset", clipboard.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.TVOk).performClick();
        Intent send = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(storage.getNewPosts(app).isEmpty());
    }

    @Test
    public void acceptedVideoRepostMovesTheRowToHistory() throws Exception {
        // Storage starts empty in this test, so the three-item page alone yields the count of 3.
        // Row 1 is the video child.
        PostListActivity act = open("multi", 3);
        final int[] shown = {0};
        // Counts full data-set change notifications on the history adapter, to prove that
        // accepting the repost refreshes history exactly once.
        act.historyAdapter.registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0]++;
            }
        });
        act.saveNewItem(1);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.TVOk) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.TVOk).performClick();
        assertEquals(1, shown[0]);
        assertEquals(1, act.historyDisplay.size());
        assertEquals(act.historyPosts.get(0), act.historyDisplay.get(0));
        assertEquals(server.url("/media/bob1v").toString(), act.historyDisplay.get(0).getVideoUrl());
    }

    @Test
    public void removeAndClearUpdateListAndStorage() throws Exception {
        PostListActivity act = open("multi", 3);
        // Removing row 0 must update the display list and storage together, leaving 2 of 3.
        clickRow(act, act.newPostsList, 0, R.id.btnRemove);
        assertEquals(2, act.newPostsDisplay.size());
        assertEquals(2, storage.getNewPosts(app).size());

        act.findViewById(R.id.Clear_NewPost).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the confirmation and must leave storage untouched. Only
        // the second confirmation, answered positively, clears the list and shows the empty view.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, storage.getNewPosts(app).size());
        act.findViewById(R.id.Clear_NewPost).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.newPostsDisplay.isEmpty());
        assertTrue(storage.getNewPosts(app).isEmpty());
        assertEquals(View.VISIBLE, act.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void storageKeepsPostsAcrossARestart() {
        // A fresh `PostStorage` is used for every call, so each assertion reads persisted state
        // rather than an in-memory list. Posts are matched by display URL, and port 1 is never
        // contacted. Marking a post as saved drops it from the new list while its history copy
        // stays.
        Post post = new Post(0);
        post.setUsername("carol");
        post.setDisplayUrl("http://127.0.0.1:1/c.jpg");
        post.setIsNew(true);
        new PostStorage().addNewPost(app, post);
        new PostStorage().addHistoryPost(app, post);
        new PostStorage().markAsSaved(app, post.getDisplayUrl());
        assertTrue(new PostStorage().getNewPosts(app).isEmpty());
        ArrayList<Post> history = new PostStorage().getHistoryPosts(app);
        assertEquals("carol", history.get(0).getUsername());
        new PostStorage().removeHistoryPost(app, post.getDisplayUrl());
        assertTrue(new PostStorage().getHistoryPosts(app).isEmpty());
    }

    @Test
    public void nativeAdShowsAfterTheIntervalAndRotates() {
        // With the interval set to 1, the first launch only raises `nativeAdCount` to 1 and shows
        // no ad. The second launch raises it to 2, and the ad appears once the progress dialog is
        // dismissed. The count is then back at 1, and the third dismissal shows the next ad item
        // in rotation.
        prefs.edit().putInt("showMyNativeAdAfter", 1).commit();
        ActivityController<PostListActivity> first = Robolectric.buildActivity(PostListActivity.class).setup();
        assertEquals(1, prefs.getInt("nativeAdCount", 0));
        assertEquals(0, first.get().nativeAdContainer.getChildCount());
        PostListActivity act = Robolectric.buildActivity(PostListActivity.class).setup().get();
        assertEquals(2, prefs.getInt("nativeAdCount", 0));
        cycle(act.progressDialog);
        assertTrue(act.nativeAdShown);
        assertEquals("Reposting tips", ((TextView) act.nativeAdContainer.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(1, prefs.getInt("nativeAdCount", 0));
        cycle(act.progressDialog);
        cycle(act.progressDialog);
        assertEquals("Calculator Vault", ((TextView) act.nativeAdContainer.findViewById(R.id.tvAppName)).getText().toString());
    }

    @Test
    public void adsForInstalledAppsAreLeftOut() {
        // Registering the advertised package with the shadow package manager makes it count as
        // installed, so its ad is dropped and only one ad item remains.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "calc.gallery.lock";
        shadowOf(app.getPackageManager()).installPackage(info);
        PostListActivity act = Robolectric.buildActivity(PostListActivity.class).setup().get();
        assertEquals(1, act.adItems.size());
        assertEquals("Reposting tips", act.adItems.get(0).appName);
    }

    @Test
    public void hideAdRunsNoAdCode() {
        // The threshold of 0 and the count of 5 would otherwise trigger an ad. The unchanged
        // count, null ad list and null interstitial show that `hideAd` skips the ad code entirely.
        prefs.edit().putBoolean("hideAd", true).putInt("showMyNativeAdAfter", 0).putInt("nativeAdCount", 5).commit();
        PostListActivity act = Robolectric.buildActivity(PostListActivity.class).setup().get();
        assertNull(act.adItems);
        assertNull(ReflectionHelpers.getField(act, "interstitialAd"));
        assertEquals(5, prefs.getInt("nativeAdCount", 0));
        assertEquals(0, act.nativeAdContainer.getChildCount());
    }

    @Test
    public void theMenuOpensTheServiceAppOrItsStorePage() {
        PostListActivity act = Robolectric.buildActivity(PostListActivity.class).setup().get();
        // No app handles the service's own intent under Robolectric, so the menu item falls back
        // to the service app's store page and the screen stays open.
        shadowOf(act).clickMenuItem(R.id.actionInsta);
        assertEquals("market://details?id=com.instagram.android", shadowOf(act).getNextStartedActivity().getDataString());
        assertNotNull(act.optionsMenu);
        assertFalse(act.isFinishing());
    }

    @Test
    public void aFailedDownloadShowsItsToast() throws Exception {
        PostListActivity act = open("single", 1);
        // `downloadNewItem` reads the post from `newPosts`, so pointing its URL at an unserved
        // path makes the dispatcher return 404 and forces the failure branch.
        act.newPosts.get(0).setDisplayUrl(server.url("/missing.jpg").toString());
        act.downloadNewItem(0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Connection error, Try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(act.progressDialog.isShowing());
    }
}
