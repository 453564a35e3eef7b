/*
 * Shows the signed-in user's profile screen. It inflates its layout once and fills the header from
 * a signed OkHttp profile request. It can also fetch the user's stories and open them in
 * StoryViewAct. ProfileCallback and StoriesCallback parse JSON with Gson on OkHttp's thread and
 * then move to the UI thread to bind views. On a network or parse failure they retry after one
 * second, using four counters shared across all calls. Tapping the picture opens a dialog that
 * loads the small and then the HD image, and saves it either directly to the pictures directory or
 * through downloadPhoto. onResume and onStop switch menu items on the host activity, reached
 * through IAct.instance.
 */
package com.garvinix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.squareup.picasso.Picasso;
import com.gallebex.DialogUtils;
import com.gallebex.DownloadsAct;
import com.gallebex.IAct;
import com.gallebex.MyApplication;
import com.gallebex.ProfileDetailAct;
import com.gallebex.R;
import com.gallebex.StoryViewAct;
import com.gallebex.ViewLikesAct;
import uk.co.senab.photoview.PhotoView;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import vv.ddcc.Api;
import vv.ddcc.AccountHelper;
import vv.ddcc.AppFonts;
import vv.ddcc.DownloadItem;
import vv.ddcc.DownloadManager;
import vv.ddcc.DownloadRequest;
import vv.ddcc.FeedEntry;
import vv.ddcc.ForegroundService;
import vv.ddcc.ItemInfo;
import vv.ddcc.MediaNode;
import vv.ddcc.ProfileResponse;

/**
 * The view fields are filled in onCreateView and only while rootView is still null. The callbacks
 * null-check some of these fields before touching them.
 */
public class ProfileFragment extends Fragment
{
    View rootView;
    Context appContext;
    SmoothProgressBar postsProgressBar;
    TextView postCountView,followersCountView,followsCountView,bioView;
    ImageView profileImage;
    AccountHelper accountHelper;
    String profilePicUrl;
    FragmentTabHost mTabHost;
    /**
     * Read by refreshProfile and refreshPosts, which act on it only when it is non-null and
     * otherwise show a restart toast.
     */
    public static FeedFragment feedFragment;
    /**
     * Prefix for the intent extra keys that carry the stories button's position and size to
     * StoryViewAct, giving keys such as "ANIM.left" and "ANIM.width".
     */
    String extraKeyPrefix = "ANIM";
    CircularProgressBar storiesProgressBar;
    CardView storiesButton;
    /**
     * Assigned in onCreate, so it points at the most recently created ProfileFragment.
     */
    public static ProfileFragment instance;
    String hdPicUrl;
    /**
     * Reset to false each time the photo dialog opens and set to true only after the HD image
     * loads. The dialog's save button uses it to choose between saving the loaded image and
     * calling downloadPhoto.
     */
    boolean profilePicLoaded;
    String userId;

    @Override
    public void onCreate(Bundle b) {
        // Requires the fragment to be attached, since getActivity() is dereferenced. The
        // application context is used by the network callbacks, which can run after the activity
        // is gone.
        appContext = getActivity().getApplicationContext();
        instance = this;
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
    {
        // Every later onCreateView returns the same view without re-inflating it, reloading the
        // profile or adding the tabs again. The view is inflated with no parent and attachToRoot
        // false, so the container attaches it.
        if (rootView == null) {

            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.f_prof, null, false);
            accountHelper = new AccountHelper(appContext);
            storiesProgressBar = (CircularProgressBar)rootView.findViewById(R.id.progressWheel1);
            mTabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
            postsProgressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            postCountView = (TextView)rootView.findViewById(R.id.tvPostCount);
            followsCountView = (TextView)rootView.findViewById(R.id.tvFollowsCount);
            followersCountView = (TextView)rootView.findViewById(R.id.tvFollowersCount);
            profileImage = (ImageView) rootView.findViewById(R.id.ivProfile);
            // Both count rows open ViewLikesAct with the account's own user id. A boolean extra
            // tells that screen which list to show.
            rootView.findViewById(R.id.llFollowers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(appContext,ViewLikesAct.class);
                    intent.putExtra("fromFollowers",true);
                    intent.putExtra("userId",accountHelper.getUserId());
                    startActivity(intent);
                }
            });
            rootView.findViewById(R.id.llFollowing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(appContext,ViewLikesAct.class);
                    intent.putExtra("fromFollowing",true);
                    intent.putExtra("userId",accountHelper.getUserId());
                    startActivity(intent);
                }
            });


            // getArguments() must be non-null here, or this call throws. The value is only stored
            // in the field, while loadProfile and loadStories take their id from accountHelper.
            userId = getArguments().getString("userId");

                // Runs after postsProgressBar is found above, because loadProfile returns silently
                // while that field is null.
                loadProfile();

            storiesButton = (CardView) rootView.findViewById(R.id.btnStories);
            storiesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadStories();
                }
            });


            // setup must run before any addTab. Because the child fragment manager is used, the
            // tab fragments are nested in this fragment and not in the activity.
            mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
            // 0 is LinearLayout.SHOW_DIVIDER_NONE, so no dividers are drawn between the tab icons.
            mTabHost.getTabWidget().setShowDividers(0);


            // Each of the three tabs hosts FeedFragment and differs only by its arguments: no flag
            // for the user's posts, isBookmarks for saved items and isTagged for tagged ones.
            Bundle args = new Bundle();
            args.putString("selfId",accountHelper.getUserId());

            StateListDrawable gridSelector = (StateListDrawable)getResources().getDrawable(R.drawable.grid_btn_selector_tab);

            // The indicator label is empty, so the state-list drawable alone shows whether a tab
            // is selected.
            mTabHost.addTab(mTabHost.newTabSpec("Feed").setIndicator("", gridSelector), FeedFragment.class, args);

            Bundle args1 = new Bundle();
            args1.putString("selfId",accountHelper.getUserId());
            args1.putBoolean("isBookmarks",true);

            StateListDrawable bookmarkSelector = (StateListDrawable)getResources().getDrawable(R.drawable.bookmark_btn_selector_tab);

            mTabHost.addTab(mTabHost.newTabSpec("Saved").setIndicator("", bookmarkSelector), FeedFragment.class, args1);

            Bundle args2 = new Bundle();
            args2.putString("selfId",accountHelper.getUserId());
            args2.putBoolean("isTagged",true);

            StateListDrawable taggedSelector = (StateListDrawable)getResources().getDrawable(R.drawable.tagged_selector_tab);

            mTabHost.addTab(mTabHost.newTabSpec("Tagged").setIndicator("", taggedSelector), FeedFragment.class, args2);

            mTabHost.getTabWidget().setStripEnabled(false);

            // Removes the default padding from each tab view so the icons fill the widget.
            for(int i = 0; i< mTabHost.getTabWidget().getChildCount() ; i++)
                mTabHost.getTabWidget().getChildAt(i).setPadding(0,0,0,0);

        }

        return rootView;



    }

    /**
     * Calls clearSelection on the static feedFragment.
     */
    public void refreshProfile()
    {
        if (feedFragment == null)
            Toast.makeText(appContext,"Something wrong. Please restart app!",Toast.LENGTH_LONG).show();
        else
            feedFragment.clearSelection();
    }

    /**
     * Calls openSelected on the static feedFragment.
     */
    public void refreshPosts()
    {
        if (feedFragment == null)
            Toast.makeText(appContext,"Something wrong. Please restart app!",Toast.LENGTH_LONG).show();
        else
            feedFragment.openSelected();
    }

    /**
     * Each counter is raised on the UI thread after its one-second delay. The failure counters
     * drop to 0 on any response, and the parse counters drop to 0 on a successful parse. Any
     * counter also drops to 0 when its retries give up.
     */
    private int profileParseFailCount, storiesParseFailCount;
    private int profileFailCount,storiesFailCount;

    /**
     * The "hideDialog" preference picks the route. When it is true, one DownloadItem goes to
     * ForegroundService with only a toast. Otherwise DownloadManager runs with a progress dialog
     * and reports back through Snackbars. Both routes name the file photoName plus ".jpg".
     */
    private void downloadPhoto(final String photoName,final String url)
    {

        if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("hideDialog",false))
        {
            // Download silently through the foreground service
            final Intent intent = new Intent(appContext,
                    ForegroundService.class);
            intent.setAction("com.gallebex.foregroundservice.action.startforeground");
            List<DownloadItem> listOfDownloads = new ArrayList<>();

            DownloadItem downloadItem = new DownloadItem(url,photoName+".jpg",false);



            listOfDownloads.add(downloadItem);
            // The raw ArrayList cast makes this call resolve to the Serializable overload of
            // putExtra.
            intent.putExtra("listSources", (java.util.ArrayList)listOfDownloads);
            appContext.startService(intent);

            // startService returns before the service starts, so isRunning tells whether the
            // service was already running. If it was, the toast reads "Added to download queue".
            Toast.makeText(appContext,ForegroundService.isRunning ? "Added to download queue":"Downloading in background",Toast.LENGTH_SHORT).show();
        }
        else{

        DownloadManager downloadManager = new DownloadManager(getActivity(), new DownloadManager.DownloadListener() {

            @Override
            public void onComplete() {
                Snackbar snackbar = null;
                // onComplete shows its Snackbar only while rootView exists. onQueued below uses
                // rootView without that check.
                if (rootView != null) {
                    snackbar = Snackbar
                            .make(rootView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                    final Snackbar finalSnackbar = snackbar;
                    finalSnackbar.setActionTextColor(Color.YELLOW);
                    finalSnackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalSnackbar.dismiss();
                            startActivity(new Intent(appContext, DownloadsAct.class));

                        }
                    });

                    snackbar.show();
                }
            }

            @Override
            public void onError(boolean b) {

            }

            @Override
            public void onQueued() {
                Snackbar.make(rootView, ForegroundService.isRunning ? "Added to download queue":"Downloading in background", Snackbar.LENGTH_SHORT)
                        .show();
            }
        });

        // The request is built with only the URL. The file name is set on the public field
        // afterwards.
        DownloadRequest downloadRequest = new DownloadRequest(url, null, null);
        downloadRequest.fileName = photoName + ".jpg";

        ArrayList<DownloadRequest> l = new ArrayList<>();

        l.add(downloadRequest);
        // The list holds exactly one request.
        downloadManager.setSingleFile(true);
        // Whether the host activity has a pending download decides the second argument.
        downloadManager.startDownload(l, IAct.instance.pendingDownload == null, DialogUtils.createProgressDialog(getActivity()));
       }
    }

    /**
     * Called on the UI thread with a non-null entry. It returns early if the button, activity or
     * context is gone, re-enables the button and hides its spinner. If there are items, the entry
     * is handed over through the static ProfileDetailAct.currentStories rather than the intent.
     * Otherwise a toast says there are no stories.
     */
    private void showStories(FeedEntry stories)
    {
        if (storiesButton == null || getActivity() == null || appContext == null)
            return;
        storiesButton.setClickable(true);
        storiesProgressBar.setVisibility(View.GONE);

        List<MediaNode> mediaNodes = stories.getItems();

        if (mediaNodes != null && !mediaNodes.isEmpty()) {
            ProfileDetailAct.currentStories = stories;
            Intent intent = new Intent(appContext, StoryViewAct.class);

            // Position of the button, used by the story viewer's opening animation
            int[] screenLocation = new int[2];
            storiesButton.getLocationOnScreen(screenLocation);

            int orientation = getResources().getConfiguration().orientation;

            // Position -1 goes with the button's screen rectangle and the current orientation, so
            // the viewer receives the rectangle it opens from.
            intent.putExtra(extraKeyPrefix + ".orientation", orientation)
                    .putExtra(extraKeyPrefix + ".left", screenLocation[0])
                    .putExtra(extraKeyPrefix + ".top", screenLocation[1])
                    .putExtra(extraKeyPrefix + ".width", storiesButton.getWidth())
                    .putExtra(extraKeyPrefix + ".height", storiesButton.getHeight())
                    .putExtra("position",-1);
            getActivity().startActivity(intent);
            // Passing 0 for both resources turns off the default window animation.
            getActivity().overridePendingTransition(0, 0);
        }
        else
            Toast.makeText(appContext,"You have no stories",Toast.LENGTH_LONG).show();
    }

    private void loadStories()
    {
        // A null id means the account is not known yet, so no request is sent.
        if (accountHelper.getUserId() == null) {
            Toast.makeText(appContext,"Please wait for load profile",Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays unclickable while a request or its retries are in flight. It is
        // re-enabled in showStories or when the retries give up.
        storiesProgressBar.setVisibility(View.VISIBLE);
        storiesButton.setClickable(false);

        Request storiesRequest = new Request.Builder()
                .url(Api.ApiClient.storiesUrl(accountHelper.getUserId())).get().build();

        MyApplication.getInstance().getHttpClient().newCall(
                Api.ApiClient.sign(storiesRequest)).enqueue(new StoriesCallback());
    }

    /**
     * OkHttp calls these methods on a background thread, so every view change goes through
     * runOnUiThread.
     */
    class StoriesCallback implements Callback
    {

        @Override
        public void onFailure(Call request, IOException error) {

            // If getActivity() returns null, no retry is scheduled and the counters stay as they are.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Retry after a second, giving up after four failures
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            storiesFailCount++;

                            // One request plus three retries at most. Failures 1 to 3 retry and
                            // the fourth shows the error. The count is reset on giving up, so a
                            // later tap gets its retries again.
                            if (storiesFailCount < 4)
                                loadStories();
                            else
                            {
                                storiesFailCount = 0;
                                if (storiesButton != null) {
                                    storiesButton.setClickable(true);
                                    storiesProgressBar.setVisibility(View.GONE);
                                    if (appContext!=null)
                                    Toast.makeText(appContext, "Unable to fetch stories", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call request, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {

            // This reset happens for any response, including non-2xx ones, because only the parse
            // below decides success.
            storiesFailCount = 0;
            FeedEntry stories = null;
            try {
                // Any body goes to Gson whatever its status code, and only JsonSyntaxException
                // counts as a parse failure. An empty body makes Gson return null, so neither the
                // retry nor the display below runs.
                stories = new com.google.gson.Gson().fromJson(response.body().string(), FeedEntry.class);
                storiesParseFailCount = 0;
            } catch (com.google.gson.JsonSyntaxException e) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Retry after a second, giving up after four unreadable responses
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                storiesParseFailCount++;
                                if (storiesParseFailCount < 4)
                                    loadStories();
                                else {
                                    storiesParseFailCount = 0;
                                    if (storiesButton != null) {
                                        storiesProgressBar.setVisibility(View.GONE);
                                        storiesButton.setClickable(true);
                                        if (appContext!=null)
                                        Toast.makeText(appContext, "error fetching stories", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }

            if (stories != null) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new StoriesRunnable(stories));
            }
        }

        /**
         * Carries the parsed entry to the UI thread. Exceptions from showStories are printed and
         * not rethrown, because an exception thrown on the main thread would end the app.
         */
        class StoriesRunnable implements Runnable {
            final FeedEntry stories;

            StoriesRunnable(FeedEntry results) {
                stories = results;
            }

            public void run() {
                storiesProgressBar.setVisibility(View.GONE);

                try {
                    showStories(stories);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the same retry pattern as StoriesCallback, using the profile counters, and calls
     * loadProfile on a retry. The profile is bound only when the parsed response's status equals
     * "ok".
     */
    class ProfileCallback implements Callback
    {

        class ProfileRunnable implements Runnable
        {
            final ProfileResponse profile;
            ProfileRunnable(ProfileResponse results)
            {
                profile = results;
            }
            public void run()
            {
                bindProfile(profile);
            }
        }

        @Override
        public void onFailure(Call request, IOException error)
        {
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Retry after a second, giving up after four failures
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profileFailCount++;

                            // Counts 1 to 3 retry, and the fourth failure hides the progress bar
                            // and shows the toast. For example, four failures in a row make four
                            // requests in all.
                            if (profileFailCount < 4)
                                loadProfile();
                            else
                            {
                                profileFailCount = 0;
                                if (postsProgressBar != null) {
                                    postsProgressBar.setVisibility(View.GONE);
                                    if (appContext!=null)
                                    Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call request, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {

            ProfileResponse profile = null;
            // A response arrived, so network failures stop counting even if the parse below fails.
            profileFailCount = 0;

            try {
                profile = new com.google.gson.Gson().fromJson(
                        response.body().string(),
                        ProfileResponse.class);
                profileParseFailCount = 0;
            }catch (com.google.gson.JsonSyntaxException e)
            {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Retry after a second, giving up after four unreadable responses
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                profileParseFailCount++;
                                if (profileParseFailCount < 4)
                                    loadProfile();
                                else
                                {
                                    profileParseFailCount = 0;
                                    if (postsProgressBar != null) {
                                        postsProgressBar.setVisibility(View.GONE);
                                        if (appContext!=null)
                                        Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }

            // A parsed profile whose status is not "ok" is neither bound nor retried.
            if (profile != null && profile.getStatus().equals("ok")) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new ProfileRunnable(profile));
            }
        }




        /**
         * Runs on the UI thread and returns if the views, context or host activity are missing. It
         * fills the picture, title, counts and bio, then reads the HD picture URL. The profile
         * image becomes clickable only once that URL is known.
         */
        private void bindProfile(final ProfileResponse profile)
        {
            if (postsProgressBar == null || appContext ==null || IAct.instance == null)
                return;
            final ItemInfo info = profile.getUser();

            profilePicUrl = info.getProfilePicUrl();
            // profilePicUrl is kept in a field because showPhotoDialog loads it first as the quick
            // low-resolution image.
            Picasso.with(appContext).load(profilePicUrl).transform(new com.images.ImageLoadListener()).into(profileImage);
            IAct.instance.setToolbarTitle(info.getFullName());
            // The empty-string concatenation turns the formatted count into text.
            postCountView.setText(""+ AppFonts.formatCount(info.getMediaCount(),0));
            followersCountView.setText(""+AppFonts.formatCount(info.getFollowerCount(),0));
            followsCountView.setText(""+AppFonts.formatCount(info.getFollowingCount(),0));
            // The bio view is looked up here and not in onCreateView.
            bioView = (TextView)rootView.findViewById(R.id.tvBio);
            if (info.getBiography() != null)
                bioView.setText(info.getBiography());
            postsProgressBar.setVisibility(View.GONE);

            try {
                // Expects the map that Gson builds for an untyped JSON object. A failed cast or a
                // null map is swallowed and leaves hdPicUrl as it was, while a map without "url"
                // sets it to null.
                com.google.gson.internal.LinkedTreeMap urls = (com.google.gson.internal.LinkedTreeMap) info.getHdProfilePicInfo();
                hdPicUrl = (String) urls.get("url");
            }catch (Exception e)
            {

            }
            if (hdPicUrl != null)
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file name is the username, an underscore and a random number from 0
                        // to 999, for example name_417. Two saves that draw the same number use
                        // the same file name.
                        showPhotoDialog(info.getUsername()+"_"+new Random().nextInt(1000),hdPicUrl);
                    }
                });
        }
    }

    /**
     * Returns silently until the progress bar exists and the application's HTTP client is
     * available. Otherwise it shows the bar and enqueues a signed request for accountHelper's id.
     * The retries in ProfileCallback call it again.
     */
    public void loadProfile()
    {
        if (postsProgressBar ==null || MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() ==null)
            return;
        postsProgressBar.setVisibility(View.VISIBLE);
        Request fragment = new Request.Builder()
                .url(Api.ApiClient.userInfoUrl(accountHelper.getUserId())).get().build();
        MyApplication.getInstance().getHttpClient().newCall(
                Api.ApiClient.sign(fragment)).enqueue(new ProfileCallback());
    }

    @Override
    public void onStop() {
        // Exceptions, for example from a menu that is not there yet, are swallowed so super.onStop()
        // always runs.
        try {
            // Reverses onResume's menu changes: archived and collections are hidden and popular is
            // shown again.
            IAct.instance.menu.findItem(R.id.action_archived).setVisible(false);
            IAct.instance.menu.findItem(R.id.action_collections).setVisible(false);
            IAct.instance.menu.findItem(R.id.action_popular).setVisible(true);
        }catch (Exception e)
        {

        }
        super.onStop();
    }

    @Override
    public void onResume() {
        // Falls back to "My Profile" when no username is stored yet.
        IAct.instance.setToolbarTitle(""+(accountHelper != null && accountHelper.getUsername() != null?accountHelper.getUsername():"My Profile"));
        IAct.instance.getSupportActionBar().setElevation(0.0F);
        // The menu can still be null before the options menu is created, so it is checked here.
        // onStop relies on its catch instead.
        if (IAct.instance.menu != null) {
            IAct.instance.menu.findItem(R.id.action_archived).setVisible(true);
            IAct.instance.menu.findItem(R.id.action_collections).setVisible(true);
            IAct.instance.menu.findItem(R.id.action_popular).setVisible(false);
        }
        super.onResume();
    }

    /**
     * Builds a full-screen dialog that loads the small picture and then the HD one. Its save
     * button picks a route from profilePicLoaded.
     */
    private void showPhotoDialog(final String photoName, final String url)
    {
        profilePicLoaded = false;
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.prof_pic_d,
                null);



        dialog.setContentView(dialogView);

        final PhotoView photoView = (PhotoView)dialogView.findViewById(R.id.ivHdProfilePic);

        final View progressBar = dialogView.findViewById(R.id.progressWheel1);

        // The photo view is a square two units narrower than AppFonts.screenWidth. For example, a
        // width of 1080 gives 1060 by 1060.
        photoView.setLayoutParams(new FrameLayout.LayoutParams(AppFonts.screenWidth - 20, AppFonts.screenWidth - 20));
        // Show the small picture first, then replace it with the HD one
        Picasso.with(appContext).load(profilePicUrl).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The HD load starts only after the small picture loads. If the small picture
                // fails, the HD image is never requested and profilePicLoaded stays false.
                Picasso.with(appContext).load(url).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        profilePicLoaded = true;

                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });

        dialogView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Picasso's get() loads synchronously and cannot run on the main thread, so the
                // save runs on a new thread.
                if (profilePicLoaded) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                String root = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES).toString()+"/"+ getResources().getString(R.string.dirname);

                                // Writes to Pictures/<dirname>/<photoName>.jpg. If that directory
                                // does not exist, the FileOutputStream constructor throws and the
                                // catch falls back to downloadPhoto.
                                FileOutputStream out = new FileOutputStream(new File(root + "/" + photoName + ".jpg"));
                                try {
                                    // JPEG quality 100 is the highest the encoder allows. The
                                    // stream is closed in finally even if the load or compression
                                    // throws.
                                    Picasso.with(appContext).load(url).get().compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } finally {
                                    out.close();
                                }
                                // Registers the new file so the saved image shows up in the
                                // system's media listings.
                                AppFonts.addToMediaStore(appContext, new File(root + "/" + photoName + ".jpg"), "image/*");
                            } catch (Exception e) {
                                // Saving locally failed, fall back to downloading the photo
                                if (getActivity()==null)
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        downloadPhoto(photoName,url);
                                    }
                                });
                            }
                        }
                    }).start();

                    // The dialog closes and the Snackbar appears right away, without waiting for
                    // the background save to finish.
                    dialog.dismiss();

                    Snackbar snackbar = null;
                    snackbar = Snackbar
                            .make(rootView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                    final Snackbar finalSnackbar = snackbar;
                    finalSnackbar.setActionTextColor(Color.YELLOW);
                    finalSnackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalSnackbar.dismiss();
                            getActivity().startActivity(new Intent(appContext, DownloadsAct.class));
                        }
                    });

                    snackbar.show();
                }

                else
                {
                    // The HD image did not load, so the photo is fetched through downloadPhoto
                    // instead.
                    dialog.dismiss();
                    downloadPhoto(photoName,url);
                }
            }
        });

        dialog.show();
    }

}
