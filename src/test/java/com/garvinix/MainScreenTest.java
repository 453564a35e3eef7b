/*
 * Robolectric tests that start the main screen against a MockWebServer. Its dispatcher answers
 * requests with canned API replies, and the tests drive taps, menus and tabs. They then check the
 * paths requested, the views shown, the files saved and the activities started. start points the
 * app's URL preferences at the server and registers default replies before each test. open waits
 * for the profile to bind before a test acts, and waitFor pumps the main looper while background
 * work finishes. Tests that need other replies register them before calling open.
 */
package com.garvinix;

import static com.gallebex.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvaren.Activity.PostListActivity;
import com.gallebex.IAct;
import com.gallebex.ProfileDetailAct;
import com.gallebex.PrefixDispatcher;
import com.gallebex.R;
import com.gallebex.TagAct;
import com.gallebex.TagActTest;
import com.gallebex.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import vv.ddcc.Api;
import vv.ddcc.SearchHistory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MainScreenTest {

    final MockWebServer server = new MockWebServer();
    final PrefixDispatcher dispatcher = new PrefixDispatcher();
    // The paths the dispatcher received, in arrival order; tests read it to check what was
    // requested and in which order.
    final List<String> paths = dispatcher.paths;
    // The default preferences of the test application, which the app under test also reads, so
    // values written here reach it.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The server root URL with its trailing slash, set in start and passed to TagActTest.page.
    String base;

    void reply(String pathPrefix, String body) {
        dispatcher.reply(pathPrefix, body);
    }

    @Before
    public void start() throws Exception {
        server.setDispatcher(dispatcher);
        server.start();
        base = server.url("/").toString();
        // commit writes synchronously, so the base URL, the version URL and signed-in user 101 are
        // in place before any activity reads them.
        prefs.edit().putString(Api.PREF_BASE_URL, base).putString(Api.PREF_VERSION_URL, base + "app/version")
                .putString("userId", "101").putString("username", "alice").commit();
        reply("/app/version", "{\"verCode\":1,\"doUpgrade\":0,\"dialogMessage\":\"short\"}");
        reply("/users/info/101", "{\"status\":\"ok\",\"user\":{\"pk\":\"101\",\"username\":\"alice\",\"full_name\":\"Alice Adams\","
                + "\"biography\":\"Lakes\",\"media_count\":42,\"follower_count\":1500,\"following_count\":3}}");
        // The first page holds six posts and names "6" as the next max_id, and the second page
        // adds one more, so the grid should reach 7 items.
        reply("/feed/user/101", TagActTest.page(base, "6", false, "U1", "U2", "U3", "U4", "U5", "U6"));
        reply("/feed/user/101?max_id=6", TagActTest.page(base, null, false, "U7"));
        reply("/feed/saved", TagActTest.page(base, null, true, "B1"));
        reply("/feed/usertags/101", TagActTest.page(base, "6", false, "T1", "T2", "T3", "T4", "T5", "T6"));
        // The second tagged page cannot be parsed, so the tagged feed meets a failure when it
        // loads more.
        reply("/feed/usertags/101?max_id=6", "not json");
        reply("/feed/liked", TagActTest.page(base, null, false, "L1", "L2"));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Opens the main screen once my profile has bound, so that its late reply titles no other tab. */
    IAct open() throws Exception {
        // setup drives the activity through creation and resume, so its views are attached and
        // laid out before the wait.
        final IAct act = Robolectric.buildActivity(IAct.class).setup().visible().get();
        waitFor(() -> "Alice Adams".equals(String.valueOf(act.getSupportActionBar().getTitle())));
        return act;
    }

    static FeedFragment shownTab(IAct act) {
        // Reads the tab content container of the static ProfileFragment instance; before a tab is
        // attached it returns null, which the waits check for.
        return (FeedFragment) ProfileFragment.instance.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static void click(RecyclerView list, int position) throws Exception {
        // A view holder exists only after the list has bound and laid out that position, which can
        // take several looper passes.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void theLauncherShowsMyProfile() throws Exception {
        // Resolving the launcher intent shows that the manifest makes IAct the entry activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.gallebex");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(IAct.class.getName(), info.activityInfo.name);

        final IAct act = open();
        final TextView posts = act.findViewById(R.id.tvPostCount);
        waitFor(() -> "42".equals(posts.getText().toString()));
        // The 1500 followers are shown abbreviated: 1500 / 1000 = 1.5, giving "1.5k".
        assertEquals("1.5k", ((TextView) act.findViewById(R.id.tvFollowersCount)).getText().toString());
        assertEquals("Alice Adams", act.getSupportActionBar().getTitle());
        assertTrue(paths.contains("/app/version"));
        // Six posts from the first page plus one from the max_id=6 page make 7, and the next-page
        // request must come directly after the first one in the log.
        waitFor(() -> shownTab(act).items.size() == 7);
        assertEquals("/feed/user/101?max_id=6", paths.get(paths.indexOf("/feed/user/101") + 1));
    }

    @Test
    public void eachProfileTabAsksForItsFeed() throws Exception {
        final IAct act = open();
        waitFor(() -> shownTab(act) != null && !shownTab(act).items.isEmpty());
        ProfileFragment.instance.mTabHost.setCurrentTab(1);
        // Tab 1 holds the saved-posts feed, flagged bookmarksOnly, with its single post B1.
        waitFor(() -> shownTab(act).bookmarksOnly && shownTab(act).items.size() == 1);
        assertTrue(paths.contains("/feed/saved"));
        ProfileFragment.instance.mTabHost.setCurrentTab(2);
        // Counts the user-feed next-page requests before switching, to show later that the tagged
        // tab does not ask for the user feed again.
        final int userPages = java.util.Collections.frequency(paths, "/feed/user/101?max_id=6");
        // The unparseable tagged page must be requested four times, so the feed keeps asking after
        // a parse failure.
        waitFor(() -> java.util.Collections.frequency(paths, "/feed/usertags/101?max_id=6") == 4);
        assertEquals(userPages, java.util.Collections.frequency(paths, "/feed/user/101?max_id=6"));
    }

    @Test
    public void aProfileSelectionIsDownloadedFromTheToolbar() throws Exception {
        final IAct act = open();
        waitFor(() -> shownTab(act) != null && shownTab(act).items.size() == 7);
        // The static feedFragment must be the very fragment shown in the tab container.
        assertEquals(shownTab(act), ProfileFragment.feedFragment);
        RecyclerView grid = shownTab(act).recyclerView;
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // A long press selects the first post, and a selection makes the download action visible
        // in the toolbar.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertTrue(act.menu.findItem(R.id.action_download_selected).isVisible());
        shadowOf(act).clickMenuItem(R.id.action_download_selected);
        // Post U1 of user alice is saved in the app's folder under Pictures as username,
        // underscore, post id: alice_U1.jpg.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                act.getString(R.string.dirname) + "/alice_U1.jpg");
        waitFor(saved::exists);
        // A finished download clears the selection.
        assertEquals(0, shownTab(act).adapter.getSelectedItems().size());
    }

    @Test
    public void likedPostsFillTheGridAndTheSelectionDownloads() throws Exception {
        final IAct act = open();
        // Before the Liked tab was ever shown, saving the selection only says that there is none.
        ReflectionHelpers.<LikedFragment>getField(act, "likedFragment").saveSelected();
        // The message is found by its text anywhere in the decor view, so any visible view showing
        // it, such as a Snackbar, passes.
        assertTrue(TestUtil.showsText(act.getWindow().getDecorView(), "Select some items first"));
        act.findViewById(R.id.btnLiked).performClick();
        // Opening Liked loads /feed/liked, whose two posts L1 and L2 fill the grid.
        waitFor(() -> LikedFragment.instance.items.size() == 2);
        assertEquals("Liked", act.getSupportActionBar().getTitle());
        RecyclerView grid = LikedFragment.instance.recyclerView;
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(act).clickMenuItem(R.id.action_download_selected);
        // L2 is saved under Movies rather than Pictures, named alice_L2_1.mp4.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                act.getString(R.string.dirname) + "/alice_L2_1.mp4");
        waitFor(saved::exists);

        // A plain tap on the first post starts PhotoDetailsAct; Robolectric records the start
        // without launching it.
        click(grid, 0);
        assertEquals("com.gallebex.PhotoDetailsAct", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachSearchKindListsResultsAndKeepsHistory() throws Exception {
        // Replies for the user, hashtag and place searches are added on top of the defaults before
        // the screen opens.
        reply("/users/search", "{\"status\":\"ok\",\"users\":[{\"pk\":\"102\",\"username\":\"bob\"}]}");
        reply("/tags/search", "{\"hashtags\":[{\"name\":\"sunset\",\"media_count\":8}]}");
        reply("/location_search", "{\"places\":[{\"name\":\"Lake Park\",\"location\":{\"pk\":\"501\",\"lat\":\"47.1\",\"lng\":\"8.5\"}}]}");
        final IAct act = open();
        act.findViewById(R.id.btnSearch).performClick();
        final SearchFragment search = SearchFragment.instance;
        // Entering search hides the bottom bar; pressing back later must show it again.
        assertEquals(View.GONE, act.findViewById(R.id.llBottomBar).getVisibility());

        // Choosing the user kind with an empty box only toasts; paths.size() is read afterwards,
        // so the next request's index is known.
        search.rootView.findViewById(R.id.flUserName).performClick();
        assertEquals("Please enter value to search", ShadowToast.getTextOfLatestToast());
        int sent = paths.size();

        search.searchBox.setText("bo");
        search.onClick(search.queryContainer);
        waitFor(() -> search.users.size() == 1);
        // The typed text goes out as the q parameter of /users/search.
        assertEquals("/users/search?q=bo", paths.get(sent));
        click(search.usersList, 0);
        // Tapping the user opens a profile with the pk from the reply, 102, as userId.
        assertEquals("102", shadowOf(act).getNextStartedActivity().getStringExtra("userId"));

        search.hashTagsButton.performClick();
        waitFor(() -> search.hashTags.size() == 1);
        click(search.hashTagList, 0);
        assertEquals("sunset", shadowOf(act).getNextStartedActivity().getStringExtra("tagName"));

        search.placesButton.performClick();
        waitFor(() -> search.places.size() == 1);
        click(search.placesList, 0);
        Intent place = shadowOf(act).getNextStartedActivity();
        assertEquals(TagAct.class.getName(), place.getComponent().getClassName());
        // A place opens TagAct with the location pk, 501, as locId, not the place name.
        assertEquals("501", place.getStringExtra("locId"));

        // Closing the search hides the results; the places kind then lists its history, which
        // holds Lake Park from the tap above.
        search.closeButton.performClick();
        assertEquals(View.GONE, search.usersList.getVisibility());
        waitFor(() -> search.places.size() == 1 && search.placesList.getVisibility() == View.VISIBLE);
        assertEquals("Lake Park", search.places.get(0).getName());

        search.showClearHistoryDialog();
        // Clearing history while the places kind is shown must empty only the place history; bob
        // and sunset stay stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click before the history is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh SearchHistory reads what was stored, not what the fragment holds in memory.
        SearchHistory history = new SearchHistory(act);
        assertTrue(history.getPlaces().isEmpty());
        assertEquals("bob", history.getUsers().get(0).getUsername());
        assertEquals("sunset", history.getHashTags().get(0).getName());

        // Back leaves search, restoring the bottom bar and unlocking the start drawer that
        // searching had locked.
        act.onBackPressed();
        assertEquals(View.VISIBLE, act.findViewById(R.id.llBottomBar).getVisibility());
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED,
                ((android.support.v4.widget.DrawerLayout) act.findViewById(R.id.drawer)).getDrawerLockMode(android.view.Gravity.START));
    }

    /** Taps the toolbar's menu button and lets the drawer slide; whether the drawer then shows. */
    static boolean homeOpensTheDrawer(IAct act) {
        shadowOf(act).clickMenuItem(android.R.id.home);
        // One second of looper time covers the drawer's open animation.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.support.v4.widget.DrawerLayout drawer = act.findViewById(R.id.drawer);
        // computeScroll moves the drawer by the animation's current step, so the visibility read
        // next reflects the idled second.
        drawer.computeScroll();
        return drawer.isDrawerVisible(android.view.Gravity.START);
    }

    @Test
    public void theSearchTitlesTheToolbarLocksTheDrawerAndForgetsAnErasedQuery() throws Exception {
        IAct act = open();
        // Showing Liked first checks that Search replaces another tab's title.
        act.findViewById(R.id.btnLiked).performClick();
        act.findViewById(R.id.btnSearch).performClick();
        assertEquals("Search", act.getSupportActionBar().getTitle());
        // The drawer stays closed while searching.
        assertFalse(homeOpensTheDrawer(act));

        SearchFragment search = SearchFragment.instance;
        search.searchBox.setText("kelp");
        // Erasing the text must leave an empty query; a remembered "kelp" would be sent.
        search.searchBox.setText("");
        int sent = paths.size();
        search.onClick(search.queryContainer);
        assertEquals("Please enter value to search", ShadowToast.getTextOfLatestToast());
        // The list of paths is unchanged, so no request went out.
        assertEquals(sent, paths.size());

        act.onBackPressed();
        // After back, the same button opens the drawer again.
        assertTrue(homeOpensTheDrawer(act));
    }

    @Test
    public void aSharedLinkOpensTheRepostScreenOrTheProfile() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this https://photos.example/p/AAA1/ nice");
        org.robolectric.android.controller.ActivityController<IAct> screen = Robolectric.buildActivity(IAct.class, share).setup();
        IAct act = screen.get();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(PostListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://photos.example/p/AAA1/", started.getStringExtra("Path"));

        // newIntent hands a second share to the running activity; a profile link opens
        // ProfileDetailAct with its last path segment, bob, as username.
        screen.newIntent(new Intent(share).putExtra(Intent.EXTRA_TEXT, "https://photos.example/bob/"));
        started = shadowOf(act).getNextStartedActivity();
        assertEquals(ProfileDetailAct.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("username"));
    }

    @Test
    public void theCollectionsEntryOpensTheChosenCollection() throws Exception {
        // Two collections, Trips and Food; only c2 has a feed reply.
        reply("/collections/list", "{\"items\":[{\"collection_id\":\"c1\",\"collection_name\":\"Trips\"},"
                + "{\"collection_id\":\"c2\",\"collection_name\":\"Food\"}]}");
        reply("/feed/collection/c2", TagActTest.page(base, null, true, "F1"));
        IAct act = open();
        assertTrue(act.menu.findItem(R.id.action_collections).isVisible());
        shadowOf(act).clickMenuItem(R.id.action_collections);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 is the second entry, Food, whose id c2 appears in the feed path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Robolectric only records the started intent, so the collection screen is built from it
        // here to check its title and request.
        TagAct collection = Robolectric.buildActivity(TagAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        assertEquals("Bookmarks(Food)", collection.getSupportActionBar().getTitle());
        waitFor(() -> paths.contains("/feed/collection/c2"));

        act.findViewById(R.id.btnLiked).performClick();
        // The collections item is hidden once a tab other than the profile is shown.
        assertFalse(act.menu.findItem(R.id.action_collections).isVisible());
    }

    @Test
    public void myStoriesAndFollowersOpenTheirScreens() throws Exception {
        // One story item, so the stories button must open the story viewer.
        reply("/feed/reel/101", "{\"items\":[" + TagActTest.node(base, "S1", 0) + "]}");
        final IAct act = open();
        final TextView posts = act.findViewById(R.id.tvPostCount);
        waitFor(() -> "42".equals(posts.getText().toString()));
        ProfileFragment.instance.storiesButton.performClick();
        // peek waits without removing the intent, leaving it for the next assertion.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals("com.gallebex.StoryViewAct", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        act.findViewById(R.id.llFollowers).performClick();
        Intent followers = shadowOf(act).getNextStartedActivity();
        // The followers row starts a screen flagged fromFollowers for user 101.
        assertTrue(followers.getBooleanExtra("fromFollowers", false));
        assertEquals("101", followers.getStringExtra("userId"));

        // With the reel reply registered again as an empty list, the same button must only toast.
        reply("/feed/reel/101", "{\"items\":[]}");
        ProfileFragment.instance.storiesButton.performClick();
        waitFor(() -> "You have no stories".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDrawerAndTheMenuOpenTheOtherScreens() throws Exception {
        IAct act = open();
        // Drawer entries and the screens they start are paired by index.
        int[] entries = {R.id.navSettings, R.id.navSaved, R.id.navReposts};
        String[] screens = {"com.gallebex.SetAct", "com.gallebex.DownloadsAct", PostListActivity.class.getName()};
        for (int i = 0; i < entries.length; i++) {
            act.findViewById(entries[i]).performClick();
            assertEquals(screens[i], shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        }
        // Archived and popular are menu items that start screens with their own boolean flag set.
        shadowOf(act).clickMenuItem(R.id.action_archived);
        assertTrue(shadowOf(act).getNextStartedActivity().getBooleanExtra("isArchived", false));
        shadowOf(act).clickMenuItem(R.id.action_popular);
        assertTrue(shadowOf(act).getNextStartedActivity().getBooleanExtra("popular", false));
    }

    @Test
    public void pendingDownloadIsNullExactlyWithHideAd() throws Exception {
        // pendingDownload exists after open unless hideAd is set; each open reads the preference
        // anew, so the second call sees true.
        assertNotNull(open().pendingDownload);
        prefs.edit().putBoolean("hideAd", true).commit();
        assertNull(open().pendingDownload);
    }
}
