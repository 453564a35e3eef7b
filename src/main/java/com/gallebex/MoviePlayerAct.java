/*
 * Plays one local video whose path arrives in the launching intent, in a square player sized to
 * the shorter screen side, and offers share, open-with, repost, delete and hide actions from the
 * options menu. onCreate reads the path and index, starts a background thumbnail task and loads
 * banner and interstitial ads unless the "hideAd" preference is true. Delete, and a hide that
 * moves the file and returns RESULT_OK, both refresh the feed list through the static
 * FeedsScreen.listRefresher, finish the activity and then try to show the interstitial. The hide
 * flow hands the path to another activity with request code 216, and moveRequested carries the
 * user's choice into onActivityResult. Playback is stopped on back press, in onStop and in
 * onDestroy.
 */
package com.gallebex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvinix.FeedsScreen;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvaren.VideoPlayer.MyVideoPlayer;
import com.swipebacklayout.SwipeBackActivity;

import java.io.File;
import java.util.ArrayList;

import vv.ddcc.Api;
import vv.ddcc.AppFonts;

public class MoviePlayerAct extends SwipeBackActivity {

    MyVideoPlayer videoPlayer;
    String videoPath = "";
    /**
     * Static reference assigned in onCreate and later used as the Context for the media store call
     * and the install dialog.
     */
    public static MoviePlayerAct instance;
    /**
     * Null until ThumbnailTask's onPostExecute runs on the main thread.
     */
    Drawable thumbnail;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Taken from the "index" extra, defaulting to 0; onActivityResult refreshes the list only when
     * it is non-negative.
     */
    int index;
    /**
     * Written by the hide dialog buttons before the other activity is launched, and read when
     * result 216 comes back.
     */
    private boolean moveRequested;


    /**
     * Reuses the delete dialog layout with relabelled buttons: MOVE sends doCut true and KEEP A
     * COPY sends doCut false, and both send the same action, type and path list.
     */
    private void showHideDialog(final ArrayList<String> paths) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View diaView = getLayoutInflater().inflate(R.layout.d_delete, null);
        TextView tvHead = (TextView) diaView.findViewById(R.id.textView1);
        tvHead.setTypeface(AppFonts.typeface);
        tvHead.setText("HIDE OPTIONS");
        TextView tvDialogText = (TextView) diaView.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppFonts.typeface);
        tvDialogText.setText("choose option for your video");
        dialog.setContentView(diaView);
        TextView tvDelete = (TextView) diaView.findViewById(R.id.tvDelete);
        tvDelete.setText("MOVE");
        TextView tvCancel = (TextView) diaView.findViewById(R.id.tvCancel);
        tvCancel.setText("KEEP A COPY");

        tvDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Must be set before launching, because onActivityResult only sees this flag and
                // not the choice itself.
                moveRequested = true;
                Intent i = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                i.putExtra("doCut", true);
                i.putExtra("type", "insta_vids");
                i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                try {
                    startActivityForResult(i, 216);
                } catch (Exception e) {
                    // startActivityForResult throws when nothing handles the custom action, and
                    // that case is shown as the update-required dialog.
                    DialogUtils.showUpdateRequiredDialog(MoviePlayerAct.this);
                }

                dialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveRequested = false;
                Intent i = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                i.putExtra("doCut", false);
                i.putExtra("type", "insta_vids");
                i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                try {
                    startActivityForResult(i, 216);
                } catch (Exception e) {
                    DialogUtils.showUpdateRequiredDialog(MoviePlayerAct.this);
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A copy, a cancelled result or any other request code leaves the player open; only a
        // confirmed move closes it, since the file has left its old path.
        if (requestCode == 216) {
            if (resultCode == RESULT_OK) {
                if (moveRequested) {
                    if (index >= 0 && FeedsScreen.listRefresher != null) {
                        FeedsScreen.listRefresher.refresh();
                    }
                    finish();
                    // Runs after finish, so the interstitial is requested while this activity is
                    // already closing.
                    showInterstitialAd();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide animation on every finish, including the one Activity's default back
        // handling makes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View diaView = getLayoutInflater().inflate(R.layout.d_delete, null);
        TextView tvDialogText = (TextView) diaView.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppFonts.typeface);
        tvDialogText.setText("Delete this video permanently?");
        dialog.setContentView(diaView);
        diaView.findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The return value of delete is ignored, so the media store update, list refresh
                // and finish happen even if the file could not be removed.
                File file = new File(videoPath);
                file.delete();
                AppFonts.addToMediaStore(instance, file, "video/*");
                if (FeedsScreen.listRefresher != null) {
                    FeedsScreen.listRefresher.refresh();
                }
                finish();
                showInterstitialAd();

            }
        });
        diaView.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Builds a MINI_KIND thumbnail from the videoPath field, ignoring the execute parameters, and
     * wraps it in a drawable on the main thread.
     */
    public class ThumbnailTask extends AsyncTask<String, Integer, Bitmap> {

        protected Bitmap createThumbnail(String... params) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return createThumbnail(params);
        }

        protected void setThumbnail(Bitmap bitmap) {
            thumbnail = new BitmapDrawable(getResources(), bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setThumbnail(result);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the player before the default back handling finishes the activity.
        videoPlayer.stopPlayback();
        super.onBackPressed();
    }

    private void showInterstitialAd() {
        // No-op when ads are disabled (the field stays null) or the interstitial has not finished
        // loading.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // setStatusBarColor exists only from API 21, hence the version check.
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.accent_color));
        }
        setContentView(R.layout.a_movie_player);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_unpresed);

        Drawable x = getResources().getDrawable(R.drawable.gradient8);
        getSupportActionBar().setBackgroundDrawable(x);

        getSwipeBackLayout().setEdgeTrackingEnabled(1);

        boolean isUnlocked = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("hideAd", false);
        // When the preference is true both ad fields stay null, which the null checks in the
        // pause, resume, destroy and interstitial code rely on.
        if (!isUnlocked) {

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(Api.ApiClient.getInterstitialId());
            interstitialAd.loadAd(new AdRequest.Builder().build());

            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    // The banner is made visible only after an ad has loaded.
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });

        }

        instance = this;
        Intent intent = getIntent();

        videoPath = intent.getStringExtra("videoPath");
        index = intent.getIntExtra("index", 0);

        // Uses the thread pool executor so the task runs in parallel rather than queued behind
        // other AsyncTasks.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoPlayer = (MyVideoPlayer) findViewById(R.id.myVideoPlayer);
        videoPlayer.setWindow(getWindow());

        // Make the player a square using the smaller display dimension
        int displaywidth = AppFonts.screenWidth, displayheight = AppFonts.screenHeight;
        // On a 1080x1920 portrait screen the player becomes 1080x1080; when both sides are equal
        // neither branch runs and the layout size is left unchanged.
        if (displayheight > displaywidth) {
            videoPlayer.getLayoutParams().height = displaywidth;
            videoPlayer.getLayoutParams().width = displaywidth;
        } else if (displayheight < displaywidth) {
            videoPlayer.getLayoutParams().height = displayheight;
            videoPlayer.getLayoutParams().width = displayheight;
        }

        videoPlayer.setVideo(videoPath, "", this, 0, "");

        findViewById(R.id.btnOpenWith).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
                // setDataAndType replaces the parsed path with a file Uri and fixes the type as
                // mp4.
                i.setDataAndType(Uri.fromFile(new File(videoPath)), "video/mp4");
                startActivity(i);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_view, menu);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag on the window that was handed to the player in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (adView != null) {
            adView.destroy();
        }
        videoPlayer.stopPlayback();
        super.onDestroy();
    }

    private void shareVideo() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // Shares through a file Uri built from the path, sent as EXTRA_STREAM in a chooser.
        Uri uri = Uri.fromFile(new File(videoPath));
        share.setType("video/*");
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        MoviePlayerAct.this.startActivity(Intent.createChooser(share, "Share Video using"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Whichever branch runs, the call still falls through to the superclass handler and
        // returns its result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_share) {
            shareVideo();
        } else if (item.getItemId() == R.id.action_repost) {
            AppFonts.openFile(this, "video/*", videoPath);
        } else if (item.getItemId() == R.id.action_delete) {
            showDeleteDialog();
        } else if (item.getItemId() == R.id.action_lock) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(videoPath);

            // The hide options dialog opens only when that package is installed; otherwise the
            // install dialog is shown instead.
            if (DialogUtils.isPackageInstalled("calc.gallery.lock", getPackageManager())) {
                showHideDialog(paths);
            } else {
                DialogUtils.showInstallDialog(instance);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Pause and resume of the banner are guarded because adView is null when ads are
            // disabled.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stopping here as well means the video halts whenever the screen leaves view, not only on
        // back press or destroy.
        videoPlayer.stopPlayback();
        super.onStop();
    }
}
