/*
 * Robolectric tests for the static dialog helpers, driven from a plain Activity with its default
 * SharedPreferences. Each test opens a dialog, clicks its views or buttons, and checks the text
 * shown, the cancelability, the preference keys written, and the store or market intent started.
 * The helpers `latest`, `answer` and `nextStarted` read the most recent dialog and started
 * activity from Robolectric shadows. `upgrade` feeds a real OkHttp response from a MockWebServer
 * straight into `UpgradeCallback` to test how server settings choose a dialog.
 */
package com.gallebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import vv.ddcc.HintType;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * Built once per test instance. JUnit creates a new instance for every test, so each test
     * starts with its own activity and preferences.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the latest framework alert dialog; its handler runs on the main looper. */
    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        Intent intent = shadowOf(act).getNextStartedActivity();
        // Returns null when nothing was started, which lets tests assert that an answer opened no
        // page.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void proDialogShowsTheSettingsNoteOnlyInSetAct() {
        DialogUtils.showProDialog(act);
        // A host other than `SetAct` gets the plain premium note. Only a `SetAct` host gets the
        // settings variant.
        assertEquals(act.getString(R.string.premium_string), text(latest(), R.id.tvNote));
        latest().findViewById(R.id.tvDone).performClick();
        assertFalse(latest().isShowing());

        SetAct setAct = Robolectric.buildActivity(SetAct.class).setup().get();
        DialogUtils.showProDialog(setAct);
        assertEquals(act.getString(R.string.premium_string_sett), text(latest(), R.id.tvNote));
    }

    @Test
    public void rateDialogCountsAnswersAndOpensTheStore() {
        DialogUtils.showRateDialog(act, prefs);
        // The first yes counts 1 and opens the app's store page without setting `neverRate`. After
        // a neutral answer, which also leaves it unset, a second yes sets it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("yesCount", 0));
        assertFalse(prefs.getBoolean("neverRate", false));
        assertEquals("market://details?id=com.gallebex", nextStarted());

        DialogUtils.showRateDialog(act, prefs);
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("neverRate", false));
        DialogUtils.showRateDialog(act, prefs);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("neverRate", false));
    }

    @Test
    public void secondNoSetsNeverRate() {
        DialogUtils.showRateDialog(act, prefs);
        // The first no only counts. The second sets `neverRate` and starts nothing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, prefs.getInt("noCount", 0));
        assertFalse(prefs.getBoolean("neverRate", false));
        DialogUtils.showRateDialog(act, prefs);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("neverRate", false));
        assertNull(nextStarted());
    }

    @Test
    public void customRateDialogStopsOnceRated() {
        DialogUtils.showCustomRateDialog(act, prefs);
        Dialog first = latest();
        first.findViewById(R.id.rlRate).performClick();
        assertTrue(prefs.getBoolean("isRated", false));
        assertEquals("market://details?id=com.gallebex", nextStarted());
        assertFalse(first.isShowing());

        // Once `isRated` is stored, the helper shows no new dialog, so the latest dialog is still
        // the one dismissed above.
        DialogUtils.showCustomRateDialog(act, prefs);
        assertSame(first, latest());
    }

    @Test
    public void deleteAndYesNoDialogsConfirmOnlyOnYes() {
        final int[] confirmed = {0};
        DialogUtils.ConfirmListener listener = new DialogUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                confirmed[0]++;
            }
        };
        // Cancel must not call the listener and delete must, so after both dialogs the counter is
        // exactly 1.
        DialogUtils.showDeleteDialog(act, listener);
        latest().findViewById(R.id.rlCancel).performClick();
        DialogUtils.showDeleteDialog(act, listener);
        latest().findViewById(R.id.rlDelete).performClick();
        assertEquals(1, confirmed[0]);

        // The same listener counts again: the cancel button leaves it at 1 and the confirm button
        // raises it to 2 and dismisses the dialog.
        DialogUtils.showLogoutDialog(act, "Unfollow?", listener);
        assertEquals("Unfollow?", text(latest(), R.id.tvTitle));
        assertEquals("Oops, No!", text(latest(), R.id.tvCancel));
        latest().findViewById(R.id.tvCancel).performClick();
        DialogUtils.showLogoutDialog(act, "Unfollow?", listener);
        latest().findViewById(R.id.tvLogout).performClick();
        assertEquals(2, confirmed[0]);
        assertFalse(latest().isShowing());
    }

    @Test
    public void dialogsLeaveRoomForTheirNoteAndButtons() {
        // A null listener is accepted here because the test only lays the dialog out and clicks
        // nothing.
        DialogUtils.showDeleteDialog(act, null);
        View decor = latest().getWindow().getDecorView();
        android.util.DisplayMetrics screen = act.getResources().getDisplayMetrics();
        // Measuring with AT_MOST screen bounds mimics a real window, so a zero width would mean a
        // button was squeezed out by the layout.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        assertTrue(latest().findViewById(R.id.rlDelete).getWidth() > 0);
        assertTrue(latest().findViewById(R.id.rlCancel).getWidth() > 0);
        TextView note = latest().findViewById(R.id.tv_dialogText);
        assertEquals(1, note.getLineCount());
    }

    @Test
    public void repostDialogsStoreNeverAgainOnlyWhenChecked() throws Exception {
        final int[] accepted = {0};
        DialogUtils.RepostListener listener = new DialogUtils.RepostListener() {
            @Override
            public void onAccept() {
                accepted[0]++;
            }
        };
        DialogUtils.showRepostDialog(act, listener);
        // The repost dialog cannot be cancelled. Pressing OK with the checkbox unticked writes no
        // `ShowCaptionDialog` key at all.
        assertFalse(shadowOf(latest()).isCancelable());
        latest().findViewById(R.id.TVOk).performClick();
        assertFalse(prefs.contains("ShowCaptionDialog"));

        // The image URLs point at port 1, which nothing serves. Only the checkbox and OK button
        // matter here, and ticking the checkbox stores `ShowCaptionDialog` as false.
        DialogUtils.showRapidRepostDialog(act, "http://127.0.0.1:1/dp.jpg", "http://127.0.0.1:1/post.jpg", listener);
        ((CheckBox) latest().findViewById(R.id.CBNagain)).setChecked(true);
        latest().findViewById(R.id.TVOk).performClick();
        assertFalse(prefs.getBoolean("ShowCaptionDialog", true));
        assertEquals(2, accepted[0]);
    }

    @Test
    public void hintDialogShowsTheTipOfEachType() {
        // Each hint type selects its own tip string, and `TYPE_FEED` maps to the selection tip.
        // The dialog cannot be cancelled and closes only through its done view.
        DialogUtils.showHintDialog(act, HintType.TYPE_DP);
        assertEquals(act.getString(R.string.tip_dp), text(latest(), R.id.tvNote));
        assertFalse(shadowOf(latest()).isCancelable());
        DialogUtils.showHintDialog(act, HintType.TYPE_USERNAME);
        assertEquals(act.getString(R.string.tip_username), text(latest(), R.id.tvNote));
        DialogUtils.showHintDialog(act, HintType.TYPE_DOWNLOAD);
        assertEquals(act.getString(R.string.tip_download), text(latest(), R.id.tvNote));
        DialogUtils.showHintDialog(act, HintType.TYPE_FEED);
        assertEquals(act.getString(R.string.tip_selection), text(latest(), R.id.tvNote));
        latest().findViewById(R.id.tvDone).performClick();
        assertFalse(latest().isShowing());
    }

    @Test
    public void optionalUpdateCanBeDeclined() {
        // The no-argument form is an optional update. Declining it leaves the activity running,
        // while the four-argument form with "UPDATE" opens the given package's store page and
        // finishes the activity.
        DialogUtils.showUpdateDialog(act);
        assertTrue(shadowOf(latest()).isCancelable());
        assertEquals(act.getString(R.string.update_message), text(latest(), R.id.tvTitle));
        latest().findViewById(R.id.tvCancel).performClick();
        assertFalse(act.isFinishing());

        DialogUtils.showUpdateDialog(act, "UPDATE", "Version 2 is out", "com.gallebex");
        latest().findViewById(R.id.tvLogout).performClick();
        assertEquals("market://details?id=com.gallebex", nextStarted());
        assertTrue(act.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndFinishes() {
        // The "INSTALL" form is forced: it cannot be cancelled, its cancel view reads "Exit", and
        // it finishes the activity.
        DialogUtils.showUpdateDialog(act, "INSTALL", "Install the new package", "com.example.next");
        assertFalse(shadowOf(latest()).isCancelable());
        assertEquals("Exit", text(latest(), R.id.tvCancel));
        latest().findViewById(R.id.tvCancel).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void messageDialogShowsItsFragment() {
        SetAct setAct = Robolectric.buildActivity(SetAct.class).setup().get();
        // The message dialog is a DialogFragment tagged "dialog" on `SetAct`'s support fragment
        // manager. Fragment transactions are posted, so the looper is idled before the lookup. For
        // the "error" type, the positive button opens the store page of the third argument.
        DialogUtils.showMessageDialog(setAct, "error", "Network down", "com.example.app");
        idle();
        DialogFragment fragment = (DialogFragment) setAct.getSupportFragmentManager().findFragmentByTag("dialog");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.app", shadowOf(setAct).getNextStartedActivity().getDataString());

        // For the "Login" type, the message is shown and the positive button is hidden.
        DialogUtils.showMessageDialog(setAct, "Login", "Please log in again", "alice");
        idle();
        fragment = (DialogFragment) setAct.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog = (android.support.v7.app.AlertDialog) fragment.getDialog();
        assertEquals("Please log in again", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void lockerAppDialogs() {
        assertFalse(DialogUtils.isPackageInstalled("calc.gallery.lock", act.getPackageManager()));
        PackageInfo info = new PackageInfo();
        info.packageName = "calc.gallery.lock";
        // Installing through the shadow package manager flips `isPackageInstalled` to true without
        // any real install.
        shadowOf(act.getPackageManager()).installPackage(info);
        assertTrue(DialogUtils.isPackageInstalled("calc.gallery.lock", act.getPackageManager()));

        DialogUtils.showInstallDialog(act);
        latest().findViewById(R.id.btnInstall).performClick();
        assertEquals("market://details?id=calc.gallery.lock", nextStarted());

        // The update-required dialog labels itself "UPDATE", and its action view opens the same
        // store page as the install dialog.
        DialogUtils.showUpdateRequiredDialog(act);
        assertEquals("UPDATE", text(latest(), R.id.textView1));
        latest().findViewById(R.id.rlDelete).performClick();
        assertEquals("market://details?id=calc.gallery.lock", nextStarted());
    }

    @Test
    public void progressDialogIsMadeButNotShown() {
        // The progress dialog is created hidden and not cancellable, showing its downloading
        // section with the finished section gone.
        Dialog d = DialogUtils.createProgressDialog(act);
        assertFalse(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.VISIBLE, d.findViewById(R.id.llDownloading).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.llFinished).getVisibility());
    }

    /**
     * Runs one real request against a throwaway server with a single queued body, then passes the
     * response to `onResponse` on the test thread. Any dialog the callback creates therefore
     * exists when this returns.
     */
    private void upgrade(String json) throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(json));
        server.start();
        Call call = new OkHttpClient().newCall(new Request.Builder().url(server.url("/version")).build());
        new DialogUtils.UpgradeCallback(act).onResponse(call, call.execute());
        server.shutdown();
    }

    @Test
    public void upgradeCallbackStoresSettingsAndPicksTheDialog() throws Exception {
        // Before any upgrade this may be null. A `verCode` of 1 with no upgrade flag only stores
        // `userId` and `showAdAfter`, so the latest dialog must stay the same object.
        Dialog before = latest();
        upgrade("{\"verCode\":1,\"doUpgrade\":0,\"dialogMessage\":\"short\",\"userId\":\"42\",\"showAdAfter\":5}");
        assertEquals("42", prefs.getString("userId", null));
        assertEquals(5, prefs.getInt("showAdAfter", 0));
        assertSame(before, latest());

        // A `verCode` of 7 is treated as newer, so an optional update dialog appears with the
        // server's message as its title.
        upgrade("{\"verCode\":7,\"doUpgrade\":0,\"dialogMessage\":\"Version 7 has new features\"}");
        assertEquals("UPDATE", text(latest(), R.id.tvLogout));
        assertEquals("Version 7 has new features", text(latest(), R.id.tvTitle));
        Dialog update = latest();

        // A `doUpgrade` of 1 wins even though `verCode` is 0. It shows a new, non-cancellable
        // "INSTALL" dialog using the bundled upgrade message instead of the server text, and its
        // action opens the store page for `newPackName`.
        upgrade("{\"verCode\":0,\"doUpgrade\":1,\"newPackName\":\"com.example.next\",\"dialogMessage\":\"short\"}");
        assertNotSame(update, latest());
        assertEquals("INSTALL", text(latest(), R.id.tvLogout));
        assertEquals(act.getString(R.string.upgrade_message), text(latest(), R.id.tvTitle));
        assertFalse(shadowOf(latest()).isCancelable());
        latest().findViewById(R.id.tvLogout).performClick();
        assertEquals("market://details?id=com.example.next", nextStarted());
    }
}
