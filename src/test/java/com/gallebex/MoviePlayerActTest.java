/*
 * Drives the saved-files screen and the movie player in Robolectric, using files placed in shadow
 * external storage. Each file is created in a per-type public directory plus the app's dirname
 * resource, which is where DownloadsAct lists from. The tests check list order, the intent that
 * opens MoviePlayerAct with a "videoPath" extra, and the player's repost, share, delete and hide
 * menu actions. Hiding depends on whether the locker package is registered in the shadow package
 * manager, on which dialog button is clicked, and on the result returned to the player. A "hideAd"
 * preference decides whether the ad fields are created.
 */
package com.gallebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActTest {

    /**
     * Creates an empty file in the folder the app reads, which is the public directory for the
     * type joined with the dirname string. mkdirs is needed because shadow storage starts empty.
     * The modified time is set so a test controls list order: the downloads test expects the file
     * at 2000000 before the one at 1000000.
     */
    private static File save(String dir, String name, long modified) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(dir),
                RuntimeEnvironment.getApplication().getString(R.string.dirname));
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private static ListView list(DownloadsAct act) {
        // The file list is the view of the fragment held in R.id.flFiles, cast to ListView.
        return (ListView) act.getSupportFragmentManager().findFragmentById(R.id.flFiles).getView();
    }

    private static MoviePlayerAct play(Intent intent) {
        // setup() runs the activity through create, start, postCreate, resume and visible before
        // get returns it.
        return Robolectric.buildActivity(MoviePlayerAct.class, intent).setup().get();
    }

    private static String item(ListView list, int position) {
        return (String) list.getAdapter().getItem(position);
    }

    private static MoviePlayerAct player(File video) {
        // The player reads its file from the "videoPath" extra, the same key DownloadsAct puts on
        // the intent it starts.
        return play(new Intent(RuntimeEnvironment.getApplication(), MoviePlayerAct.class).putExtra("videoPath", video.getAbsolutePath()));
    }

    @Test
    public void downloadsListsSavedFilesAndOpensThePlayer() throws IOException {
        // Two pictures with different times and one video; the pictures list is shown first, with
        // the later-modified b.jpg on top.
        save(Environment.DIRECTORY_PICTURES, "a.jpg", 1000000);
        save(Environment.DIRECTORY_PICTURES, "b.jpg", 2000000);
        File video = save(Environment.DIRECTORY_MOVIES, "v.mp4", 1000000);

        DownloadsAct act = Robolectric.buildActivity(DownloadsAct.class).setup().get();
        assertEquals(2, list(act).getCount());
        assertEquals("b.jpg", item(list(act), 0));
        // btnVideos switches the same list to the movies folder, so row 0 is now the video.
        act.findViewById(R.id.btnVideos).performClick();
        assertEquals("v.mp4", item(list(act), 0));

        // A second screen opened with position 1 starts on the videos list directly, which the
        // click below relies on.
        DownloadsAct videos = Robolectric.buildActivity(DownloadsAct.class,
                new Intent(act, DownloadsAct.class).putExtra("position", 1)).setup().get();
        ListView list = list(videos);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the recorded intent from the shadow, so it can be fed to
        // a real player next.
        Intent started = shadowOf(videos).getNextStartedActivity();
        assertEquals(MoviePlayerAct.class.getName(), started.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), started.getStringExtra("videoPath"));

        MoviePlayerAct player = play(started);
        // The shadow VideoView reports playing once start was called, and the path it was given
        // must equal the extra.
        assertTrue(player.videoPlayer.isPlaying());
        assertEquals(video.getAbsolutePath(), shadowOf(player.videoPlayer).getVideoPath());
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_repost));
        Intent repost = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals("file://" + video.getAbsolutePath(), repost.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // For share, the send intent is wrapped in the EXTRA_INTENT of the started intent, the way
        // a chooser intent carries it.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + video.getAbsolutePath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheFileFromTheList() throws IOException {
        File video = save(Environment.DIRECTORY_MOVIES, "gone.mp4", 1000000);
        // The downloads list is opened on the videos tab first, so the test can see that list
        // update after the player deletes the file.
        DownloadsAct downloads = Robolectric.buildActivity(DownloadsAct.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadsAct.class).putExtra("position", 1)).setup().get();
        assertEquals(1, list(downloads).getCount());

        MoviePlayerAct player = player(video);
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // The delete action shows a confirmation dialog, and its tvCancel button must leave the
        // file in place.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvCancel).performClick();
        assertTrue(video.exists());
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // tvDelete removes the file, the still-open downloads list drops its row, and the player
        // finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        assertFalse(video.exists());
        assertEquals(0, list(downloads).getCount());
        assertTrue(player.isFinishing());
    }

    @Test
    public void hideOffersInstallWhenTheLockerAppIsMissing() throws IOException {
        // With no locker package registered, the lock action shows a dialog with an install button
        // instead of offering to hide.
        MoviePlayerAct player = player(save(Environment.DIRECTORY_MOVIES, "h.mp4", 1000000));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnInstall));
    }

    @Test
    public void hideMovesOrCopiesThroughTheLockerApp() throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = "calc.gallery.lock";
        // Registering a package of this name in the shadow package manager makes the player treat
        // the locker as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        File video = save(Environment.DIRECTORY_MOVIES, "m.mp4", 1000000);
        // The saved-files screen may be gone by the time the locker app answers.
        Robolectric.buildActivity(DownloadsAct.class).setup().destroy();

        MoviePlayerAct player = player(video);
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        Dialog options = ShadowDialog.getLatestDialog();
        // Once the locker is installed, the lock action shows the hide options dialog. Its
        // tvCancel button starts a copy rather than dismissing the dialog.
        assertEquals("HIDE OPTIONS", ((TextView) options.findViewById(R.id.textView1)).getText().toString());
        options.findViewById(R.id.tvCancel).performClick();
        Intent copy = shadowOf(player).getNextStartedActivityForResult().intent;
        assertFalse(copy.getBooleanExtra("doCut", true));
        // A RESULT_OK for the copy leaves the player open.
        shadowOf(player).receiveResult(copy, Activity.RESULT_OK, null);
        assertFalse(player.isFinishing());

        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        // tvDelete is the move choice: doCut is true, the path goes in an EXTRA_STREAM string
        // list, and a RESULT_OK closes the player.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        Intent move = shadowOf(player).getNextStartedActivityForResult().intent;
        assertTrue(move.getBooleanExtra("doCut", false));
        assertEquals(video.getAbsolutePath(), move.getStringArrayListExtra(Intent.EXTRA_STREAM).get(0));
        shadowOf(player).receiveResult(move, Activity.RESULT_OK, null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void hideWithoutAHandlerAsksToUpdateTheLockerApp() throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = "calc.gallery.lock";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        MoviePlayerAct player = player(save(Environment.DIRECTORY_MOVIES, "u.mp4", 1000000));
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // locker is then installed but has no handler, which leads to the update dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        assertEquals("UPDATE", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void adsOnlyWithoutHideAd() throws IOException {
        File video = save(Environment.DIRECTORY_MOVIES, "ad.mp4", 1000000);
        // ReflectionHelpers reads the private field: without hideAd, an interstitial is created.
        assertNotNull(ReflectionHelpers.getField(player(video), "interstitialAd"));
        // commit writes synchronously, so the next player already sees hideAd true and leaves both
        // ad fields null.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hideAd", true).commit();
        MoviePlayerAct player = player(video);
        assertNull(ReflectionHelpers.getField(player, "interstitialAd"));
        assertNull(ReflectionHelpers.getField(player, "adView"));
    }
}
