/*
 * Builds and shows the app's dialogs. Most static methods inflate a layout into a Dialog themed
 * with CustomDialogTheme, wire its buttons and show it; the rating prompt uses an AlertDialog
 * instead. Results go back to callers through ConfirmListener or RepostListener, are written to
 * SharedPreferences, or open a store page through ACTION_VIEW intents. Several dialogs log the
 * user's choice to Firebase Analytics through one Bundle shared by all of that dialog's listeners.
 * UpgradeCallback parses a version JSON reply on the OkHttp callback thread, stores server
 * settings in the default preferences, and then posts showUpdateDialog to the UI thread when an
 * upgrade or a newer version is reported.
 */
package com.gallebex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

import vv.ddcc.Api;
import vv.ddcc.AppFonts;
import vv.ddcc.HintType;

/**
 * Common class for handling dialogues.
 */
@TargetApi(21)
public class DialogUtils {

    /**
     * Converts HTML text to a styled Spanned. API 24 and above use the overload that takes flags,
     * in legacy mode, which matches the single-argument overload that older devices fall back to.
     */
    public static Spanned getSpannedHtml(String html) {
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Shows the pro dialog; in SetAct the note shows the settings text.
     */
    public static void showProDialog(final Activity act) {
        // Declared final so the Done listener below can dismiss the same dialog.
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.pro_dialog, null);
        d.setContentView(x);
        // Only SetAct callers get the settings wording for the note; other activities keep the
        // layout's default text.
        if (act instanceof SetAct) {
            TextView tv = x.findViewById(R.id.tvNote);
            tv.setText(act.getResources().getString(R.string.premium_string_sett));
        }
        (x.findViewById(R.id.tvDone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Shows the rate dialog and tracks the answers in the given preferences.
     */
    public static void showRateDialog(final Activity act, final SharedPreferences prefs) {
        // Any exception thrown while the dialog is built, shown or re-laid out ends the method
        // here with nothing passed to the caller.
        try {
            // One editor is shared by both button listeners, and each listener commits its own
            // changes when clicked.
            final SharedPreferences.Editor editor = prefs.edit();
            AlertDialog.Builder builder1;
            // API 21 and above get the stacked style, and the buttons are also switched to a
            // vertical layout after show below.
            if (Build.VERSION.SDK_INT >= 21)
                builder1 = new AlertDialog.Builder(act, R.style.StackedAlertDialogStyle);
            else
                builder1 = new AlertDialog.Builder(act, R.style.CustomAlertDialogTheme);
            builder1.setTitle(act.getResources().getString(R.string.rate_dialog_title));
            builder1.setMessage(act.getResources().getString(R.string.rate_dialog_message));
            builder1.setPositiveButton(act.getString(R.string.rate_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // On the first Yes, yesCount is 0, so rateCount resets to 0 and yesCount
                    // becomes 1. A second Yes finds yesCount at 1 and sets neverRate instead.
                    // rateCount is only written in this method, never read.
                    if (prefs.getInt("yesCount", 0) > 0)
                        editor.putBoolean("neverRate", true);
                    else {
                        editor.putInt("rateCount", 0);
                        editor.putInt("yesCount", 1);
                    }
                    // commit writes synchronously, so the flags are stored before the store intent
                    // is started.
                    editor.commit();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.ApiClient.getRateUrl()));
                    // The rating URL is tried first; if no installed activity handles it,
                    // ActivityNotFoundException switches to the web rating URL from the same
                    // client.
                    try {
                        act.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.ApiClient.getRateWebUrl())));
                    }
                }
            });
            builder1.setNegativeButton(act.getString(R.string.rate_dialog_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // No follows the same two-step rule with its own counter: the first No resets
                    // rateCount and sets noCount to 1, and a second No sets neverRate. The Yes and
                    // No counters are separate, so one Yes plus one No does not set neverRate.
                    if (prefs.getInt("noCount", 0) > 0)
                        editor.putBoolean("neverRate", true);
                    else {
                        editor.putInt("rateCount", 0);
                        editor.putInt("noCount", 1);
                    }
                    editor.commit();
                }
            });
            // Cancel only closes the dialog and leaves every counter and flag unchanged.
            builder1.setNeutralButton(act.getString(R.string.rate_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert11 = builder1.create();
            alert11.show();
            // The buttons exist only after show, so the parent of the positive button is fetched
            // here and set to vertical so that the three buttons stack. The cast expects that
            // parent to be a LinearLayout; any other type throws, and the outer catch ends the
            // method.
            if (Build.VERSION.SDK_INT >= 21) {
                LinearLayout layout = (LinearLayout) alert11.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                layout.setOrientation(LinearLayout.VERTICAL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the delete confirmation dialog.
     */
    public static void showDeleteDialog(final Activity act, final ConfirmListener confirmListener) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.d_delete, null);
        TextView dText = x.findViewById(R.id.tv_dialogText);
        // Only the message text gets the shared app font; the button labels keep the layout's
        // font.
        dText.setTypeface(AppFonts.typeface);
        d.setContentView(x);
        (x.findViewById(R.id.rlDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss. Cancel, back presses and outside touches close
                // the dialog without calling it.
                confirmListener.onConfirm();
                d.dismiss();
            }
        });
        (x.findViewById(R.id.rlCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Shows the repost dialog.
     */
    public static void showRepostDialog(final Activity act, final RepostListener rl) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.dialog_layout_repost, null);
        d.setContentView(x);
        // The dialog can't be cancelled, so back presses and outside touches cannot close it; the
        // OK button is the only way out, and it always calls onAccept.
        d.setCancelable(false);
        final TextView repostButton = x.findViewById(R.id.TVOk);
        final CheckBox neverAgainCheckBox = x.findViewById(R.id.CBNagain);
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // A ticked box stores ShowCaptionDialog as false in the default preferences. This
                // method never reads that key, so deciding whether to show the dialog again is
                // left to callers.
                if (neverAgainCheckBox.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
                    editor.putBoolean("ShowCaptionDialog", false);
                    editor.commit();
                }
                // onAccept runs after the dismiss and after any preference commit, whether or not
                // the box was ticked.
                rl.onAccept();
            }
        });
        d.show();
    }

    /**
     * Shows a yes/no confirmation dialog with the given title.
     */
    public static void showLogoutDialog(final Activity act, String msg, final ConfirmListener confirmListener) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.l_logout, null);
        TextView tvlogout = (TextView) x.findViewById(R.id.tvLogout);
        // The button labels set here replace the layout's own text, so the logout layout serves as
        // a general yes/no question.
        tvlogout.setText("Yes");
        TextView tvCancel = (TextView) x.findViewById(R.id.tvCancel);
        tvCancel.setText("Oops, No!");
        // The msg argument fills the title view; there is no separate message text.
        d.setContentView(x);
        ((TextView) x.findViewById(R.id.tvTitle)).setText(msg);
        tvlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback comes first and dismiss second, the same order as in the delete
                // dialog.
                confirmListener.onConfirm();
                d.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Shows the rapid repost dialog with the profile picture and the post image.
     */
    public static void showRapidRepostDialog(final Activity act, String dp, String post, final RepostListener rl) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.d_layout_rapidrepost, null);
        d.setContentView(x);
        d.setCancelable(false);
        ImageView dpView = x.findViewById(R.id.ivprofile);
        ImageView postView = x.findViewById(R.id.Ivpost);
        final TextView repostButton = x.findViewById(R.id.TVOk);
        final CheckBox neverAgainCheckBox = x.findViewById(R.id.CBNagain);
        // Picasso loads both images asynchronously, and the dialog is shown without waiting, so
        // the image views may be empty at first. Only the profile image passes through the
        // ImageLoadListener transformation.
        Picasso.with(act).load(dp).transform(new com.images.ImageLoadListener()).into(dpView);
        Picasso.with(act).load(post).into(postView);
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // This writes the same ShowCaptionDialog key as showRepostDialog, so the two
                // repost dialogs share one opt-out flag.
                if (neverAgainCheckBox.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
                    editor.putBoolean("ShowCaptionDialog", false);
                    editor.commit();
                }
                rl.onAccept();
            }
        });
        d.show();
    }

    /**
     * Shows the hint dialog for the given hint type.
     */
    public static void showHintDialog(final Activity act, final HintType hintType) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.hint_dialog, null);
        d.setContentView(x);
        d.setCancelable(false);
        // TYPE_FEED keeps the layout's picture and sets only the selection tip, while every other
        // type sets the text and the drawable together. TYPE_DP and TYPE_USERNAME map to their own
        // pair, and any other type other than feed falls through to the download tip and image.
        if (hintType != HintType.TYPE_FEED) {
            TextView tv = x.findViewById(R.id.tvNote);
            String msg;
            if (hintType == HintType.TYPE_DP) msg = act.getString(R.string.tip_dp);
            else if (hintType == HintType.TYPE_USERNAME) msg = act.getString(R.string.tip_username);
            else msg = act.getString(R.string.tip_download);
            // Tip strings are parsed as HTML, so markup inside those string resources is rendered.
            tv.setText(getSpannedHtml(msg));
            ImageView iv = x.findViewById(R.id.ivPic);
            int id = hintType == HintType.TYPE_DP ? R.drawable.hint_dp : hintType == HintType.TYPE_USERNAME ? R.drawable.hint_username : R.drawable.hint_download;
            iv.setImageResource(id);
        } else {
            TextView tv = x.findViewById(R.id.tvNote);
            tv.setText(getSpannedHtml(act.getString(R.string.tip_selection)));
        }
        (x.findViewById(R.id.tvDone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Shows the update/upgrade dialog. Optional args: button text, message, package name.
     */
    public static void showUpdateDialog(final Activity act, String... args) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.l_logout, null);
        // These defaults stay in place unless three args are passed: the client's update message,
        // this app's own package, and UPDATE as the button text.
        String msg = Api.ApiClient.getUpdateMessage(), packName = "com.gallebex", btnTxt = "UPDATE";
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(act);
        final Bundle params = new Bundle();
        // Args are used only as a full set, in the order button text, message, package. Passing
        // one or two args leaves every default in place.
        if (null != args && args.length > 2) {
            btnTxt = args[0];
            msg = args[1];
            packName = args[2];
        }
        // The button text decides the mode: any text other than UPDATE, ignoring case, marks a
        // forced upgrade. UpgradeCallback passes INSTALL, which gives true, and UPDATE, which
        // gives false.
        boolean isForced = !btnTxt.equalsIgnoreCase("UPDATE");
        // The flag is logged as the string true or false under isUpgrade.
        params.putString("isUpgrade", "" + isForced);
        final TextView tvlogout = x.findViewById(R.id.tvLogout);
        tvlogout.setText(btnTxt);
        ((TextView) x.findViewById(R.id.tvTitle)).setText(msg);
        d.setContentView(x);
        final String pkg = packName;
        tvlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // params is shared with the cancel listener, and each click overwrites
                // actionClicked before logging, so each event carries the button that was actually
                // pressed.
                params.putString("actionClicked", "true");
                analytics.logEvent("UpdateTheApp", params);
                // Opens the package's page through a market URI; if no app handles it, the web
                // store page for the same package is opened instead.
                Uri pack = Uri.parse("market://details?id=" + pkg);
                Intent i = new Intent(Intent.ACTION_VIEW, pack);
                try {
                    act.startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + pkg
                    )));
                }
                d.dismiss();
                // The action button finishes the activity in both modes once the store has been
                // launched.
                act.finish();
            }
        });
        // Forced mode blocks back and outside cancellation and relabels the cancel button to Exit,
        // which also finishes the activity. In normal mode, cancel only closes the dialog.
        if (isForced) {
            d.setCancelable(false);
            ((TextView) x.findViewById(R.id.tvCancel)).setText("Exit");
        }
        final boolean finalIsForced = isForced;
        x.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                params.putString("actionClicked", "false");
                analytics.logEvent("UpdateTheApp", params);
                d.dismiss();
                if (finalIsForced) {
                    act.finish();
                }
            }
        });
        d.show();
    }

    /**
     * Shows a message dialog fragment.
     */
    public static void showMessageDialog(android.support.v7.app.AppCompatActivity act, String dialogType, String msg, String... packageName) {
        // show commits a fragment transaction, which throws IllegalStateException after the
        // activity has saved its state. Catching it here makes the call do nothing in that case.
        try {
            com.garvinix.MessageDialog dialogA = new com.garvinix.MessageDialog();
            dialogA.setMessage(msg);
            // The title is fixed, whatever the dialog type.
            dialogA.setTitle("Something wrong");
            dialogA.setDialogType(dialogType);
            // Only the first package name is used. For a "Login" dialog, it is passed as the
            // login extra instead of a package name.
            if (packageName.length > 0) {
                if ("Login".equals(dialogType))
                    dialogA.setLoginExtra(packageName[0]);
                else
                    dialogA.setPackageName(packageName[0]);
            }
            dialogA.show(act.getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Reports whether a package is installed by asking the package manager for its info;
     * NameNotFoundException means the package is absent. GET_ACTIVITIES also makes the lookup
     * collect activity info, which the result does not use.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showInstallDialog(Activity act) {
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(act);
        final Bundle params = new Bundle();
        View v = act.getLayoutInflater().inflate(R.layout.d_install, null);
        final Dialog d = new Dialog(act, R.style.CustomDialogTheme);
        d.setContentView(v);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the window's width and
        // wraps its content's height.
        d.getWindow().setLayout(-1, -2);
        // Each outcome logs calcVaultDialog with one buttonClicked value through the shared
        // Bundle: Dismiss, Install, or Cancelled for back presses and outside touches.
        v.findViewById(R.id.btnDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                params.putString("buttonClicked", "Dismiss");
                analytics.logEvent("calcVaultDialog", params);
                d.dismiss();
            }
        });
        final Activity activity = act;
        v.findViewById(R.id.btnInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Install dismisses first and logs, then opens the store page for the fixed
                // package, falling back to the web page if no app handles the market URI.
                d.dismiss();
                params.putString("buttonClicked", "Install");
                analytics.logEvent("calcVaultDialog", params);
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=calc.gallery.lock")));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=calc.gallery.lock")));
                }
            }
        });
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                params.putString("buttonClicked", "Cancelled");
                analytics.logEvent("calcVaultDialog", params);
            }
        });
        d.show();
    }

    public static void showCustomRateDialog(final Activity act, final SharedPreferences prefs) {
        // Nothing is shown once isRated is true. Only the Rate button sets that flag, so Cancel or
        // back lets the dialog appear again on a later call.
        if (!prefs.getBoolean("isRated", false)) {
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(act);
            final Bundle params = new Bundle();
            final Dialog d;
            d = new Dialog(act, R.style.CustomDialogTheme);
            LayoutInflater inf = act.getLayoutInflater();
            View x = inf.inflate(R.layout.rate_dialog, null);
            d.setContentView(x);
            x.findViewById(R.id.rlRate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.putString("buttonClicked", "RateNow");
                    analytics.logEvent("CustomRate", params);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.ApiClient.getRateUrl()));
                    try {
                        act.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.ApiClient.getRateWebUrl())));
                    }
                    // The app is marked as rated once the store has been started; whether a rating
                    // was actually left is not checked.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isRated", true);
                    editor.commit();
                    d.dismiss();
                }
            });
            x.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.putString("buttonClicked", "Cancel");
                    analytics.logEvent("CustomRate", params);
                    d.dismiss();
                }
            });
            // The cancel listener fires only for back presses and outside touches, not for the
            // dismiss calls above, so each outcome is logged once.
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    params.putString("buttonClicked", "Cancelled");
                    analytics.logEvent("CustomRate", params);
                }
            });
            d.show();
        }
    }

    /**
     * Shows a dialog asking to update the locker app.
     */
    public static void showUpdateRequiredDialog(final Activity act) {
        final Dialog d;
        d = new Dialog(act, R.style.CustomDialogTheme);
        LayoutInflater inf = act.getLayoutInflater();
        // Reuses the delete layout, relabelling the title, the message and both buttons in code,
        // so the rlDelete area becomes the update action.
        View x = inf.inflate(R.layout.d_delete, null);
        ((TextView) x.findViewById(R.id.textView1)).setText("UPDATE");
        TextView dialogText = (TextView) x.findViewById(R.id.tv_dialogText);
        dialogText.setTypeface(AppFonts.typeface);
        dialogText.setText("locker app needs update to use this feature");
        TextView updateText = (TextView) x.findViewById(R.id.tvDelete);
        updateText.setTypeface(AppFonts.typeface);
        updateText.setText("UPDATE");
        TextView cancelText = (TextView) x.findViewById(R.id.tvCancel);
        cancelText.setTypeface(AppFonts.typeface);
        cancelText.setText("CANCEL");
        cancelText.setTextColor(Color.DKGRAY);
        d.setContentView(x);
        (x.findViewById(R.id.rlDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the locker package's store page, falling back to the web page when no app
                // handles the market URI.
                Uri pack = Uri.parse("market://details?id=" + "calc.gallery.lock");
                Intent i = new Intent(Intent.ACTION_VIEW, pack);
                try {
                    act.startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + "calc.gallery.lock")));
                }
                d.dismiss();
            }
        });
        (x.findViewById(R.id.rlCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Creates a non-cancelable download progress dialog.
     */
    public static Dialog createProgressDialog(Activity act) {
        // The dialog is returned unshown and can't be cancelled, so the caller owns it, must call
        // show and dismiss itself, and back presses cannot close it.
        final Dialog d;
        LayoutInflater inf = act.getLayoutInflater();
        View x = inf.inflate(R.layout.d_progress_down, null);
        d = new Dialog(act, R.style.CustomDialogTheme);
        d.setContentView(x);
        d.setCancelable(false);
        return d;
    }

    /**
     * Callback for a confirmed action.
     */
    public interface ConfirmListener {
        /**
         * Called only when the confirm button is tapped, just before the dialog closes.
         */
        void onConfirm();
    }

    /**
     * Callback for an accepted repost.
     */
    public interface RepostListener {
        /**
         * Called after the repost dialog has closed and after any opt-out has been saved.
         */
        void onAccept();
    }

    /**
     * Reads the version info from the server response, stores settings and shows the update dialog if needed.
     */
    public static class UpgradeCallback implements Callback {
        /**
         * Used from the OkHttp callback thread, both to read preferences and to post dialog work
         * to the UI thread.
         */
        Activity activity;

        public UpgradeCallback(Activity act) {
            activity = act;
        }

        /**
         * A network failure writes no preferences and shows no dialog.
         */
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
            // A reply that is unsuccessful or has no body is closed and ends the method.
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                return;
            }
            // string() reads the whole body, and trim removes surrounding whitespace before JSON
            // parsing.
            String content = response.body().string().trim();
            if (content == null) {
                return;
            }
            // verCode, doUpgrade and dialogMessage are required, as is newPackName when doUpgrade
            // is set. A missing or mistyped one throws JSONException before any preference is
            // written.
            try {
                JSONObject json = new JSONObject(content);
                int verCode = json.getInt("verCode");
                boolean doUpgrade = json.getInt("doUpgrade") > 0;
                String newPackName = "com.gallebex";
                // newPackName is read only when doUpgrade is set; otherwise the package name stays
                // "com.gallebex".
                if (doUpgrade)
                    newPackName = json.getString("newPackName");
                final String dMsg = json.getString("dialogMessage");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                // Optional settings are copied only when present, so earlier stored values survive
                // when a key is absent. twoFactorLogin is stored as true for any value above zero.
                if (json.has("userId")) {
                    editor.putString("userId", json.getString("userId"));
                }
                if (json.has("showAdAfter")) {
                    editor.putInt("showAdAfter", json.getInt("showAdAfter"));
                }
                if (json.has("showMyNativeAdAfter")) {
                    editor.putInt("showMyNativeAdAfter", json.getInt("showMyNativeAdAfter"));
                }
                if (json.has("twoFactorLogin")) {
                    editor.putBoolean("twoFactorLogin", json.getInt("twoFactorLogin") > 0);
                }
                if (json.has("latestPatcherPackName")) {
                    editor.putString("latestPatcherPackName", json.getString("latestPatcherPackName"));
                }
                editor.commit();
                // The local versionCode is reduced modulo 10000 before comparing. For example,
                // 2010045 becomes 45, so a server verCode of 46 shows the update dialog and 45
                // does not.
                int verCode2 = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode % 10000;
                final String pn = newPackName;
                // An upgrade takes priority over the version check: with doUpgrade set, the forced
                // INSTALL dialog points at newPackName and the version numbers are never compared.
                if (doUpgrade)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The server message is used only when it is longer than ten
                            // characters; a five-character message, for example, falls back to the
                            // client's upgrade message.
                            showUpdateDialog(activity, "INSTALL", (dMsg.length() > 10) ? dMsg : Api.ApiClient.getUpgradeMessage(), pn);
                        }
                    });

                else if (verCode > verCode2) {
                    // Dialogs must be created on the UI thread, so the call is posted there from
                    // the network thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This is a normal, cancellable update for this app's own package,
                            // with the same ten-character rule choosing between the server message
                            // and the client's update message.
                            showUpdateDialog(activity, "UPDATE", (dMsg.length() > 10) ? dMsg : Api.ApiClient.getUpdateMessage(), "com.gallebex");
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException | NumberFormatException | JSONException pe) {
            }
        }
    }
}
