/*
 * Tests the feed grid screen TagAct for every kind of feed it can show. It uses a PrefixDispatcher
 * behind a MockWebServer, and node and page build the JSON pages that ProfileDetailActTest also
 * reuses. Each test registers replies, opens the screen with extras that pick the feed, and waits
 * until items arrive or the loading text starts with "No". The checks cover the requested path and
 * title, paging by next_max_id, retries and giving up, opening the details screens, and
 * downloading a selection. Downloads go either through a progress dialog or, when hideDialog is
 * set, through a background service.
 */
package com.gallebex;

import static com.gallebex.TestUtil.showsText;
import static com.gallebex.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import vv.ddcc.Api;
import vv.ddcc.AppFonts;

@RunWith(RobolectricTestRunner.class)
public class TagActTest {

    final MockWebServer server = new MockWebServer();
    final PrefixDispatcher dispatcher = new PrefixDispatcher();
    final List<String> paths = dispatcher.paths;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static JSONObject versions(String url, boolean video) throws Exception {
        // Image candidates list a "?small" URL before the full one; a video adds one mp4 entry at
        // 640×480.
        JSONObject out = new JSONObject().put("image_versions2", new JSONObject().put("candidates", new JSONArray()
                .put(new JSONObject().put("url", url + "?small")).put(new JSONObject().put("url", url))));
        if (video) out.put("video_versions", new JSONArray().put(new JSONObject().put("url", url + ".mp4").put("width", 640).put("height", 480)));
        return out;
    }

    /** A post of the service's feeds: kind 0 photo, 1 video, 8 album of a photo and a video. */
    public static JSONObject node(String base, String code, int kind) throws Exception {
        // Example: node(base, "A1", 8) has images at media/A1 and an empty video list. It has two
        // album parts: media/A1a as a photo and media/A1b with the video media/A1b.mp4.
        JSONObject node = versions(base + "media/" + code, kind == 1)
                .put("id", code + "_1").put("pk", code).put("code", code).put("like_count", 12).put("comment_count", 3)
                .put("caption", new JSONObject().put("text", "caption " + code))
                .put("user", new JSONObject().put("pk", "101").put("username", "alice").put("full_name", "Alice"));
        // Photos and albums carry an empty video_versions array rather than none.
        if (kind != 1) node.put("video_versions", new JSONArray());
        if (kind == 8) node.put("carousel_media", new JSONArray().put(versions(base + "media/" + code + "a", false)).put(versions(base + "media/" + code + "b", true)));
        return node;
    }

    public static String page(String base, String next, boolean wrapped, String... codes) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < codes.length; i++) {
            // Kinds cycle by index: 0, 3 and 6 are photos, 1, 4 and 7 videos, and 2 and 5 albums,
            // so "P1", "V1", "A1" give one of each.
            JSONObject node = node(base, codes[i], i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : 8);
            // wrapped puts each node under "media", the shape these tests use for collection
            // feeds.
            items.put(wrapped ? new JSONObject().put("media", node) : node);
        }
        JSONObject page = new JSONObject().put("items", items);
        // With no next value the page has no next_max_id, which ends paging.
        if (next != null) page.put("next_max_id", next);
        return page.toString();
    }

    void reply(String pathPrefix, String body) {
        dispatcher.reply(pathPrefix, body);
    }

    @Before
    public void start() throws Exception {
        server.setDispatcher(dispatcher);
        server.start();
        // Points the API at this server before any activity is built.
        prefs.edit().putString(Api.PREF_BASE_URL, server.url("/").toString()).commit();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    TagAct open(Intent extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagAct.class).putExtras(extras);
        final TagAct act = Robolectric.buildActivity(TagAct.class, intent).setup().visible().get();
        // Both outcomes end the wait: items arriving, or the loading text reporting an empty or
        // failed feed.
        waitFor(() -> !act.mediaItems.isEmpty() || loading(act).getText().toString().startsWith("No"));
        return act;
    }

    static TextView loading(TagAct act) {
        return act.findViewById(R.id.tvLoading);
    }

    static File saved(String dir) {
        return new File(android.os.Environment.getExternalStoragePublicDirectory(dir), RuntimeEnvironment.getApplication().getString(R.string.dirname));
    }

    static View cell(TagAct act, int position) throws Exception {
        // View holders exist only after layout, so this polls before returning the cell.
        waitFor(() -> act.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return act.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachFeedKindAsksForItsAddressAndFillsTheGrid() throws Exception {
        String base = server.url("/").toString();
        // The broad "/feed/" reply serves all unwrapped kinds; the collection reply is added after
        // it, so it takes precedence for bookmarks.
        reply("/feed/", page(base, null, false, "P1", "V1", "A1"));
        reply("/feed/collection/", page(base, null, true, "P1", "V1", "A1"));
        Object[][] kinds = {
                {new Intent().putExtra("placeName", "Lake Park").putExtra("locId", "501"), "/feed/location/501", "Lake Park"},
                {new Intent().putExtra("popular", true), "/feed/popular", "Popular"},
                {new Intent().putExtra("isArchived", true), "/feed/archived", "Archived"},
                {new Intent().putExtra("isBookmarks", true).putExtra("collectionId", "c1").putExtra("collectionName", "Trips"), "/feed/collection/c1", "Bookmarks(Trips)"},
                {new Intent().putExtra("isTagged", true).putExtra("pk", "102").putExtra("userName", "bob"), "/feed/usertags/102", "Photos of bob"},
                {new Intent().putExtra("tagName", "sunset"), "/feed/tag/sunset", "#sunset"},
        };
        for (Object[] kind : kinds) {
            paths.clear();
            TagAct act = open((Intent) kind[0]);
            // After paths.clear, the first path is the address this kind builds from its extras,
            // and the title also comes from the extras.
            assertEquals(kind[1], paths.get(0));
            assertEquals(kind[2], act.getSupportActionBar().getTitle());
            assertEquals(3, act.mediaItems.size());
            assertEquals(1, act.mediaItems.get(1).type);
            assertEquals(8, act.mediaItems.get(2).type);
            assertEquals(2, act.mediaItems.get(2).albumPhotos.size());
            assertEquals(View.VISIBLE, act.downloadButton.getVisibility());
        }
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilThereIsNoCursor() throws Exception {
        String base = server.url("/").toString();
        reply("/feed/tag/sunset", page(base, "6", false, "S1", "S2", "S3", "S4", "S5", "S6"));
        // The second page's prefix carries the query, so the first request still falls through to
        // the first reply; this page has no cursor.
        reply("/feed/tag/sunset?max_id=6", page(base, null, false, "S7", "S8"));
        final TagAct act = open(new Intent().putExtra("tagName", "sunset"));
        // Both pages arrive without scrolling. Once maxId is null, scrolling to the end makes no
        // third request.
        waitFor(() -> act.mediaItems.size() == 8);
        assertEquals("/feed/tag/sunset?max_id=6", paths.get(1));
        act.recyclerView.scrollBy(0, 5000);
        waitFor(() -> act.maxId == null);
        assertEquals(2, paths.size());
        assertEquals("caption S8", act.mediaItems.get(7).caption);
    }

    @Test
    public void emptyFeedSaysNoItems() throws Exception {
        reply("/feed/tag/none", "{\"items\": []}");
        TagAct act = open(new Intent().putExtra("tagName", "none"));
        assertEquals("No Items", loading(act).getText().toString());
        assertEquals(View.GONE, act.downloadButton.getVisibility());
    }

    @Test
    public void anUnparsableReplyIsRetriedThenGivesUp() throws Exception {
        reply("/feed/tag/bad", "<html>maintenance</html>");
        TagAct act = open(new Intent().putExtra("tagName", "bad"));
        assertEquals("No data retrieved. Please check internet, restart app or try again after some time", loading(act).getText().toString());
        // Four requests in all, one first try and three retries, before the give-up text.
        assertEquals(4, paths.size());
    }

    @Test
    public void aFailedCollectionPageIsRetriedFromTheCollection() throws Exception {
        String base = server.url("/").toString();
        reply("/feed/collection/c1", page(base, "6", true, "S1", "S2", "S3", "S4", "S5", "S6"));
        // A null body drops the connection for the second page; every request after the first must
        // repeat that page, so the retry keeps the cursor.
        reply("/feed/collection/c1?max_id=6", null);
        open(new Intent().putExtra("isBookmarks", true).putExtra("collectionId", "c1"));
        waitFor(() -> paths.size() >= 4);
        for (String path : paths.subList(1, paths.size())) {
            assertEquals("/feed/collection/c1?max_id=6", path);
        }
    }

    @Test
    public void tappingACellOpensItsDetailsScreen() throws Exception {
        String base = server.url("/").toString();
        reply("/feed/", page(base, null, false, "P1", "V1", "A1"));
        TagAct act = open(new Intent().putExtra("tagName", "mix"));
        String[] screens = {PhotoDetailsAct.class.getName(), MovieDetailsAct.class.getName(), AlbumDetailsAct.class.getName()};
        for (int i = 0; i < 3; i++) {
            cell(act, i).performClick();
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getClassName());
            // Each click stores the tapped item in the static AppFonts.selectedRequest, which the
            // details screens built below use. After the loop it holds the album, so
            // PhotoDetailsAct shows A1's caption.
            assertEquals(act.mediaItems.get(i), AppFonts.selectedRequest);
        }
        PhotoDetailsAct photo = Robolectric.buildActivity(PhotoDetailsAct.class).setup().get();
        assertEquals("caption A1", ((TextView) photo.findViewById(R.id.tvCaption)).getText().toString());
        assertEquals("@alice", ((TextView) photo.findViewById(R.id.tvOwner)).getText().toString());
        AlbumDetailsAct album = Robolectric.buildActivity(AlbumDetailsAct.class).setup().get();
        assertEquals(3, ((LinearLayout) album.findViewById(R.id.llMedia)).getChildCount());
        AppFonts.selectedRequest = act.mediaItems.get(1);
        MovieDetailsAct movie = Robolectric.buildActivity(MovieDetailsAct.class).setup().get();
        assertEquals(base + "media/V1.mp4", shadowOf(movie.video).getVideoPath());
        // adShowCount is 1 after the details screens above.
        assertEquals(1, prefs.getInt("adShowCount", 0));
    }

    @Test
    public void theSelectionIsDownloaded() throws Exception {
        String base = server.url("/").toString();
        reply("/feed/", page(base, null, false, "P1", "V1", "A1"));
        final TagAct act = open(new Intent().putExtra("tagName", "mix"));
        View root = act.getWindow().getDecorView();
        act.downloadButton.performClick();
        // With nothing selected, the button only shows a message.
        assertTrue(showsText(root, "Select some items first"));

        // A long click enters selection mode and selects the cell, and later plain clicks add to
        // the selection.
        cell(act, 0).performLongClick();
        assertTrue(act.selectAllItem.isVisible());
        cell(act, 1).performClick();
        assertEquals(2, act.mediaAdapter.getSelectedItems().size());
        act.downloadButton.performClick();
        final View finished = ShadowDialog.getLatestDialog().findViewById(R.id.llFinished);
        // The download dialog shows llFinished when done. Each file is named from owner and code,
        // the selection is cleared, and the adapter's mode is 8.
        waitFor(() -> finished.getVisibility() == View.VISIBLE);
        assertTrue(new File(saved(android.os.Environment.DIRECTORY_PICTURES), "alice_P1.jpg").exists());
        assertTrue(new File(saved(android.os.Environment.DIRECTORY_MOVIES), "alice_V1.mp4").exists());
        assertEquals(0, act.mediaAdapter.getSelectedItems().size());
        assertEquals(8, act.mediaAdapter.mode);
    }

    @Test
    public void withHideDialogTheSelectionGoesToTheBackgroundQueue() throws Exception {
        prefs.edit().putBoolean("hideDialog", true).commit();
        reply("/feed/", page(server.url("/").toString(), null, false, "P1", "V1", "A1"));
        TagAct act = open(new Intent().putExtra("tagName", "mix"));
        cell(act, 1).performLongClick();
        cell(act, 2).performClick();
        act.downloadButton.performClick();
        Intent service = shadowOf(act).getNextStartedService();
        ArrayList<?> items = (ArrayList<?>) service.getSerializableExtra("listSources");
        // Selecting the video and the album queues three items: the video first, then the album's
        // two parts, ending with A1b.mp4.
        assertEquals(server.url("/media/V1.mp4").toString(), ((vv.ddcc.DownloadItem) items.get(0)).url);
        assertEquals(3, items.size());
        assertEquals(server.url("/media/A1b.mp4").toString(), ((vv.ddcc.DownloadItem) items.get(2)).url);
        assertTrue(showsText(act.getWindow().getDecorView(), "Downloading in background"));
    }

    @Test
    public void selectAllIsAProFeature() throws Exception {
        reply("/feed/", page(server.url("/").toString(), null, false, "P1", "V1", "A1"));
        TagAct act = open(new Intent().putExtra("tagName", "mix"));
        // Without hideAd, select all opens a dialog with tvNote and selects nothing.
        shadowOf(act).clickMenuItem(R.id.action_selectall);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvNote));
        assertEquals(0, act.mediaAdapter.getSelectedItems().size());

        prefs.edit().putBoolean("hideAd", true).commit();
        act = open(new Intent().putExtra("tagName", "mix"));
        shadowOf(act).clickMenuItem(R.id.action_selectall);
        assertEquals(3, act.mediaAdapter.getSelectedItems().size());
        // The first back press clears the selection; only the second finishes the screen.
        act.onBackPressed();
        assertEquals(0, act.mediaAdapter.getSelectedItems().size());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
