/*
 * Shows two lists of posts: ones still marked new, and a history of ones already saved. Both are
 * loaded from PostStorage and drawn by their own RecyclerView adapters, which call back into this
 * activity to remove, download or save an item. When started with a "Path" extra, it puts a
 * placeholder at the head of the new list and fetches that page on a background task. The task
 * parses the page's embedded JSON into posts, stores them and swaps them in for the placeholder on
 * the UI thread. Downloads share one progress dialog, and saves may copy a caption and open the
 * file. Unless the "hideAd" preference is set, interstitial and in-house native ads load, and a
 * preference counter decides when the native ad appears inside that dialog.
 */
package com.elvaren.Activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.gallebex.DialogUtils;
import com.gallebex.DownloadsAct;
import com.gallebex.R;
import com.elvaren.a.Post;
import com.elvaren.b.HistoryAdapter;
import com.elvaren.b.NewPostAdapter;
import com.elvaren.c.PostStorage;
import com.elvaren.d.OnPostActionListener;
import com.elvaren.d.OnPostClickListener;
import com.elvaren.d.OnPostRemoveListener;
import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;
import com.tablayout.ShineButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

import vv.ddcc.AdHelper;
import vv.ddcc.AdItem;
import vv.ddcc.AppFonts;
import vv.ddcc.DownloadManager;
import vv.ddcc.DownloadRequest;
import vv.ddcc.ForegroundService;

/**
 * Implements the three post listener interfaces so both adapters send item actions here. The
 * new-list callbacks read positions from newPostsDisplay, while the history callbacks read them
 * from historyPosts.
 */
public class PostListActivity extends SwipeBackActivity implements View.OnClickListener, OnPostClickListener, OnPostRemoveListener, OnPostActionListener
{

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity. A
     * newer instance created before an older one is destroyed therefore keeps its reference.
     */
    public static PostListActivity instance;
    public Menu optionsMenu;
    public NewPostAdapter newPostAdapter;
    public HistoryAdapter historyAdapter;
    /**
     * These are the lists the adapters draw. In onCreate, newPostsDisplay gets only the entries of
     * newPosts whose isNew is true, and historyDisplay only the entries of historyPosts whose
     * isNew is false; after that they are edited alongside the full lists.
     */
    public ArrayList<Post> newPostsDisplay = new ArrayList<Post>();
    public ArrayList<Post> historyDisplay = new ArrayList<Post>();
    SharedPreferences prefs;
    RecyclerView newPostsList;
    RecyclerView history;
    /**
     * Becomes true when showNativeAd fills the container. downloadPost checks it to decide whether
     * to animate the ad in, and updateNativeAdCount clears it before each check.
     */
    boolean nativeAdShown;
    /**
     * Read from the "showMyNativeAdAfter" preference, default 3. The stored counter must be
     * greater than this before a native ad is shown.
     */
    int nativeAdInterval;
    ArrayList<AdItem> adItems;
    /**
     * Index into adItems of the native ad last shown. It is restored from the "adCount" preference
     * and advanced by showNativeAd.
     */
    int adIndex;
    /**
     * Comes from the "hideAd" preference. When true, no ad objects are created, so interstitialAd
     * and adItems stay null and updateNativeAdCount does nothing.
     */
    boolean adsHidden;
    AdHelper adManager;
    /**
     * Link of the native ad now in the container, read by onClick when the ad or its button is
     * tapped.
     */
    String adLink;
    /**
     * The two halves of the progress dialog layout. downloadPost shows downloadingView, and the
     * DownloadManager completion callback swaps it for finishedView.
     */
    private View downloadingView;
    private View finishedView;
    SharedPreferences.Editor prefsEditor;
    PostStorage storage = new PostStorage();
    Dialog progressDialog;
    /**
     * Set by downloadPost from the post it last downloaded. The View button uses it to open
     * DownloadsAct at position 1 for a video and 0 for an image.
     */
    boolean isVideo;
    /**
     * Full lists read from storage. The placeholder and the fetched posts go into these as well as
     * into the display lists.
     */
    ArrayList<Post> newPosts = new ArrayList<Post>();
    ArrayList<Post> historyPosts = new ArrayList<Post>();
    int edgeTrackingMode;
    RelativeLayout nativeAdContainer;
    /**
     * Value of the "Path" intent extra, handed to PostFetchTask as the page URL. When it is null
     * there is no placeholder and no fetch.
     */
    String path;
    LinearLayout contentLayout;
    LinearLayout newLayout;
    LinearLayout historyLayout;
    private InterstitialAd interstitialAd;
    private SwipeBackLayout swipeBackLayout;
    LinearLayout emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        // The editor is kept in a field so showNativeAd and updateNativeAdCount can write their
        // counters; commit writes synchronously.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_unpresed);


        // Setting the status bar color needs API 21; older versions keep the theme's color.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.accent_color));

        Drawable d = getResources().getDrawable(R.drawable.gradient1);
        getSupportActionBar().setBackgroundDrawable(d);

        instance = this;

        swipeBackLayout = getSwipeBackLayout();
        edgeTrackingMode = 1; // left edge only
        swipeBackLayout.setEdgeTrackingEnabled(edgeTrackingMode);
        swipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener()
        {
            @Override
            public void onScrollStateChange(int state, float scrollPercent)
            {

            }

            @Override
            public void onEdgeTouch(int edgeFlag)
            {

            }

            @Override
            public void onScrollOverThreshold()
            {

            }
        });


        // Read before the ad setup and before the first updateNativeAdCount call, both of which
        // depend on it.
        adsHidden = prefs.getBoolean("hideAd", false);
        nativeAdInterval = prefs.getInt("showMyNativeAdAfter", 3);

        if (!adsHidden)
        {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            adManager = AdHelper.getInstance(this);
            // In-house ads used by showNativeAd. If the list is empty, no native ad is ever shown.
            adItems = (ArrayList<AdItem>) adManager.getAds(getPackageManager());
        }

        findViewById(R.id.Clear_History).setOnClickListener(this);
        findViewById(R.id.Clear_NewPost).setOnClickListener(this);

        contentLayout = (LinearLayout) findViewById(R.id.postLayout);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        newLayout = (LinearLayout) findViewById(R.id.New_layout);
        historyLayout = (LinearLayout) findViewById(R.id.History_layout);

        newPostsList = (RecyclerView) findViewById(R.id.RVNew);
        // The adapters are given the display lists, not the full lists, so the filtering further
        // down decides what is drawn. Each adapter reports remove, action and click events back to
        // this activity.
        newPostAdapter = new NewPostAdapter(getApplicationContext(), newPostsDisplay);
        newPostAdapter.setOnPostRemoveListener((OnPostRemoveListener) this);
        newPostAdapter.setOnPostActionListener((OnPostActionListener) this);
        newPostAdapter.setOnPostClickListener((OnPostClickListener) this);
        newPostsList.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        newPostsList.setLayoutManager(layoutManager);
        newPostsList.setItemAnimator(new DefaultItemAnimator());
        newPostsList.setNestedScrollingEnabled(false);
        newPostsList.setAdapter(newPostAdapter);

        history = (RecyclerView) findViewById(R.id.RVHistory);
        historyAdapter = new HistoryAdapter(getApplicationContext(), historyDisplay);
        historyAdapter.setOnPostRemoveListener((OnPostRemoveListener) this);
        historyAdapter.setOnPostActionListener((OnPostActionListener) this);
        historyAdapter.setOnPostClickListener((OnPostClickListener) this);
        history.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(getApplicationContext());
        history.setLayoutManager(layoutManager2);
        history.setItemAnimator(new DefaultItemAnimator());
        history.setNestedScrollingEnabled(false);
        history.setAdapter(historyAdapter);

        // Restoring adIndex lets the native ad rotation carry on from the stored position across
        // launches.
        adIndex = prefs.getInt("adCount", 0);

        // One progress dialog is built here and reused for every download. It cannot be cancelled
        // by the back key or an outside touch; the Done, View and ad handlers in onClick dismiss
        // it.
        View view = getLayoutInflater().inflate(R.layout.d_progress_down, null);
        progressDialog = new Dialog(this, R.style.CustomDialogTheme);
        progressDialog.setContentView(view);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Each dismissal advances the native ad counter and may load the next ad into the
                // container before the container is hidden. nativeAdContainer is assigned a few
                // lines below, before the dialog can be shown.
                updateNativeAdCount();

                nativeAdContainer.setVisibility(View.GONE);
            }
        });

        nativeAdContainer = (RelativeLayout) view.findViewById(R.id.llAd);
        downloadingView = view.findViewById(R.id.llDownloading);
        finishedView = view.findViewById(R.id.llFinished);

        // Both dialog buttons go to onClick, which tells them apart by view id.
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.btnView).setOnClickListener(this);

        Intent intent = getIntent();
        path = intent.getStringExtra("Path");

        // Storage is read before section visibility is set, so any section whose stored list is
        // empty starts hidden.
        newPosts = storage.getNewPosts(getApplicationContext());

        historyPosts = storage.getHistoryPosts(getApplicationContext());

        if (historyPosts.isEmpty())
        {
            historyLayout.setVisibility(View.GONE);
        }
        else
        {
            historyLayout.setVisibility(View.VISIBLE);
        }
        if (newPosts.isEmpty())
        {
            newLayout.setVisibility(View.GONE);
        }
        else
        {
            newLayout.setVisibility(View.VISIBLE);
        }
        // For example, if storage holds A with isNew true and B with isNew false, only A is drawn,
        // while newPosts still holds both.
        for (int i = 0; i < newPosts.size(); i++)
        {
            if (newPosts.get(i).isNew())
            {
                newPostsDisplay.add(newPosts.get(i));
            }

        }
        for (int i = 0; i < historyPosts.size(); i++)
        {
            if (!historyPosts.get(i).isNew())
            {
                historyDisplay.add(historyPosts.get(i));
            }
        }
        // With a path, the new section is made visible for the placeholder even when storage held
        // no new posts.
        if (path != null)
        {
            // placeholder entry shown while the post is being fetched
            Post post = new Post(1);
            // These literal values fill the placeholder row until the fetch replaces it.
            post.setUsername("username");
            post.setDisplayUrl("display_src");
            post.setVideoUrl("VideoUrl");
            post.setProfilePicUrl("profile_pic");
            post.setCaption("caption");
            post.setIsNew(true);
            post.setPostUrl("urls");
            newPosts.add(0, post);
            newPostsDisplay.add(0, post);
            newPostAdapter.notifyDataSetChanged();
            // This must run after the placeholder is added at index 0, because PostFetchTask reads
            // newPosts.get(0) into a field when it is constructed.
            new PostFetchTask().execute(path);
            newLayout.setVisibility(View.VISIBLE);

        }
        else if (newPosts.size() > 0 || historyPosts.size() > 0)
        {
            // Without a path, the content layout shows if either stored list has entries;
            // otherwise the empty layout shows.
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        else
        {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Counts this opening of the screen toward the native ad interval, so an ad can be ready
        // before the first download.
        updateNativeAdCount();
    }

    /**
     * Asks for confirmation first. CANCEL only closes the dialog, and clearNewPosts returns early
     * when there is nothing to clear.
     */
    public void Clear_NewPostdialog(View v)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Clear");
        alert.setMessage(getResources().getString(R.string.clear_new));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                clearNewPosts();
            }
        });
        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alert.create().show();
    }

    /**
     * Same confirmation flow as the new-post dialog, but for the history list.
     */
    public void Clear_Postdialog(View v)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Clear");
        alert.setMessage(getResources().getString(R.string.clear_history));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

                clearHistory();
            }
        });
        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alert.create().show();
    }

    /**
     * Adds a copy with isNew false to the head of historyPosts, historyDisplay and storage. The
     * entry stays in newPosts.
     */
    public void moveToHistory(int id)
    {
        // id is an index into newPosts, not newPostsDisplay. Only these six fields are copied onto
        // a Post built with the no-argument constructor.
        Post post = newPosts.get(id);
        Post p = new Post();
        p.setUsername(post.getUsername());
        p.setDisplayUrl(post.getDisplayUrl());
        p.setVideoUrl(post.getVideoUrl());
        p.setCaption(post.getCaption());
        p.setProfilePicUrl(post.getProfilePicUrl());
        p.setPostUrl(post.getPostUrl());
        p.setIsNew(false);

        // Inserted at index 0 so the newest saved item comes first. The adapter is not notified
        // here, so the caller must refresh it, as showHistoryLayout does.
        historyPosts.add(0, p);
        historyDisplay.add(0, p);
        storage.addHistoryPost(getApplicationContext(), p);
    }

    /**
     * If the package is installed, opens it and finishes this activity. Otherwise it opens the
     * store page through the market scheme, and falls back to the web store URL when no app
     * handles that scheme.
     */
    public void openApp(String bundleID)
    {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(bundleID);
        if (launchIntent != null)
        {
            startActivity(launchIntent);
            finish();
        }
        else
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleID)));
            }
            catch (ActivityNotFoundException anfe)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + bundleID)));
            }
        }
    }

    @Override
    public void removeHistoryItem(int position)
    {
        // position indexes historyPosts. The same index is removed from historyDisplay, and the
        // stored entry is matched by display URL.
        Post post = historyPosts.get(position);

        historyDisplay.remove(position);
        historyPosts.remove(position);
        storage.removeHistoryPost(getApplicationContext(), post.getDisplayUrl());

        historyAdapter.notifyDataSetChanged();

        // When the history becomes empty its section hides, and the empty layout shows if the new
        // list is empty too.
        if (historyPosts.isEmpty())
        {
            historyLayout.setVisibility(View.GONE);

            if (newPosts.isEmpty() && historyPosts.isEmpty())
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The position indexes newPostsDisplay; the same post leaves newPosts, and storage by display
     * URL.
     */
    @Override
    public void removeNewItem(int position)
    {
        Post post = newPostsDisplay.get(position);

        newPostsDisplay.remove(position);
        newPosts.remove(post);
        storage.removeNewPost(getApplicationContext(), post.getDisplayUrl());

        newPostAdapter.notifyDataSetChanged();

        if (newPosts.isEmpty())
        {
            newLayout.setVisibility(View.GONE);

            if (newPosts.isEmpty() && historyPosts.isEmpty())
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so closing uses the slide pair instead of the default
        // transition. This applies to every finish, including the one in openApp.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    /**
     * isDestroyed exists only from API 17, so older versions fall back to isFinishing. The ad
     * animation uses this to stop changing layout once the activity is gone.
     */
    private boolean isActivityGone()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? isDestroyed()
                : isFinishing());
    }

    /**
     * Does nothing when ads are hidden (interstitialAd is null) or the ad has not finished
     * loading. Only the ad requested in onCreate is ever loaded.
     */
    private void showInterstitialAd()
    {
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    /**
     * Returns false and changes nothing when there are no in-house ads. Otherwise it advances
     * adIndex round-robin, fills nativeAdContainer with the r_my_native layout for that ad, and
     * sets nativeAdShown.
     */
    private boolean showNativeAd()
    {
        if (adItems == null || adItems.size() <= 0)
        {
            return false;
        }

        // Example with three ads: a stored 1 becomes 2 and is saved. On the next call 2 becomes 3,
        // wraps to 0 and nothing is saved. A new launch then reads 2 again, so it also shows ad 0.
        adIndex++;
        if (adIndex >= adItems.size())
        {
            adIndex = 0;
        }
        else
        {
            prefsEditor.putInt("adCount", adIndex);
            prefsEditor.commit();
        }

        AdItem adItem = adItems.get(adIndex);
        String imgUrl = adItem.imageUrl;
        adLink = adItem.link;

        // Earlier contents are removed first so repeated calls never stack ad views.
        nativeAdContainer.setBackgroundColor(Color.TRANSPARENT);
        nativeAdContainer.removeAllViews();

        View v = LayoutInflater.from(this).inflate(R.layout.r_my_native, nativeAdContainer, false);
        nativeAdContainer.addView(v);

        v.findViewById(R.id.btnHide).setOnClickListener(this);
        ImageView adImg = (ImageView) v.findViewById(R.id.ivAd);
        ImageView adIconImg = (ImageView) v.findViewById(R.id.ivAdIcon);
        TextView adName = (TextView) v.findViewById(R.id.tvAppName);
        TextView adDesc = (TextView) v.findViewById(R.id.tvDesc);

        adName.setText(adItem.appName);
        adDesc.setText(adItem.description);
        ShineButton btInstall = (ShineButton) v.findViewById(R.id.btnInstall);
        btInstall.setOnClickListener(this);
        adName.setTypeface(AppFonts.typeface);
        adDesc.setTypeface(AppFonts.typeface);
        btInstall.setText(adItem.buttonText);

        // Picasso loads both images asynchronously, so the views may appear empty until the
        // downloads finish.
        com.squareup.picasso.Picasso.with(getApplicationContext()).load(adItem.iconUrl).into(adIconImg);
        com.squareup.picasso.Picasso.with(getApplicationContext()).load(imgUrl).into(adImg);

        // For the three link labels the container is not clickable and only the button responds.
        // For any other button text, a tap anywhere on the container reaches onClick as llAd.
        if (!adItem.buttonText.equalsIgnoreCase("Read more") && !adItem.buttonText.equalsIgnoreCase("Visit") && !adItem.buttonText.equalsIgnoreCase("Sign up")) {
            nativeAdContainer.setOnClickListener(this);
        } else nativeAdContainer.setOnClickListener(null);

        nativeAdShown = true;
        return true;
    }

    public void animateNativeAdIn()
    {
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if (!isActivityGone())
                {
                    // The height grows from 0 to screen height minus dialog_height_margin as
                    // interpolatedTime goes from 0 to 1. For example, 1920 and 400 give 760 px
                    // halfway and 1520 px at the end.
                    nativeAdContainer.getLayoutParams().height = (int) ((AppFonts.screenHeight - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                    nativeAdContainer.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        // The animation lasts 100 ms; willChangeBounds returning true tells the framework that
        // this animation changes the view's layout size.
        a.setDuration(100);
        nativeAdContainer.startAnimation(a);
        nativeAdContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnInstall:
            case R.id.llAd:
                // Dismissing fires the dialog's dismiss listener, which advances the native ad
                // counter.
                progressDialog.dismiss();
                nativeAdContainer.setVisibility(View.GONE);

                // An ad button labelled with one of the three link texts opens adLink directly as
                // a view intent. Any other ad tap goes through AppFonts.parseAdLink and
                // openAdLink.
                if (v instanceof ShineButton) {
                    String buttonText = ((ShineButton) v).getText().toString();

                    if(buttonText.equalsIgnoreCase("Read more") || buttonText.equalsIgnoreCase("Visit") || buttonText.equalsIgnoreCase("Sign up")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
                        break;
                    }
                }

                AppFonts.openAdLink(this, AppFonts.parseAdLink(adLink));
                break;

            case R.id.Clear_NewPost:
                Clear_NewPostdialog(v);
                break;
            case R.id.Clear_History:
                Clear_Postdialog(v);
                break;

            case R.id.btnView:
                progressDialog.dismiss();
                nativeAdContainer.setVisibility(View.GONE);
                // DownloadsAct opens on position 1 after a video download and on position 0 after
                // an image, using the isVideo field set by downloadPost.
                startActivity(new Intent(getApplicationContext(), DownloadsAct.class).putExtra("position", isVideo ? 1 : 0));

                showInterstitialAd();
                break;

            case R.id.btnDone:
                progressDialog.dismiss();
                nativeAdContainer.setVisibility(View.GONE);
                // Both dismissing buttons may then show the interstitial ad loaded in onCreate.
                DialogUtils.showCustomRateDialog(this, prefs);

                showInterstitialAd();
                break;
        }
    }

    public void clearHistory()
    {
        // An empty history is a no-op, so no interstitial is shown in that case.
        if (historyPosts.size() > 0)
        {
            historyDisplay.clear();
            historyPosts.clear();

            // The memory lists, the stored history and the adapter are cleared together so the
            // screen matches storage.
            storage.clearHistory(getApplicationContext());

            historyAdapter.notifyDataSetChanged();
            historyLayout.setVisibility(View.GONE);

            if (newPosts.isEmpty() && historyPosts.isEmpty())
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            showInterstitialAd();
        }
    }

    public void clearNewPosts()
    {
        // An empty new list is a no-op, so no interstitial is shown in that case.
        if (newPosts.size() > 0)
        {
            newPostsDisplay.clear();
            newPosts.clear();

            storage.clearNewPosts(getApplicationContext());

            newPostAdapter.notifyDataSetChanged();
            newLayout.setVisibility(View.GONE);

            if (newPosts.isEmpty() && historyPosts.isEmpty())
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            showInterstitialAd();
        }
    }


    /**
     * Runs when the screen starts and on each progress dialog dismissal, and does nothing when ads
     * are hidden.
     */
    private void updateNativeAdCount()
    {
        if (!adsHidden)
        {
            // Cleared first so downloadPost does not animate in an ad unless this call prepared a
            // fresh one.
            nativeAdShown = false;
            // The counter lives in the "nativeAdCount" preference. With interval 3 and a fresh
            // counter, successive calls store 1, 2, 3 and 4. The fifth call reads 4, which is
            // above 3, shows an ad, resets to 0 and stores 1. If showNativeAd returns false, the
            // counter keeps rising and each later call tries again.
            int count = prefs.getInt("nativeAdCount", 0);

            if (count > nativeAdInterval)
            {
                boolean nativeAdShown = showNativeAd();
                if (nativeAdShown)
                {
                    count = 0;
                }
            }

            prefsEditor.putInt("nativeAdCount", ++count);
            prefsEditor.commit();
        }
    }

    /**
     * The count string from fetchPostData reaches onPostExecute.
     */
    private class PostFetchTask extends AsyncTask<String, Void, String>
    {
        // Created right after the placeholder is put first; the fetched posts replace it on the
        // UI thread, which alone changes the adapters' lists.
        final Post placeholder = newPosts.get(0);
        /**
         * Filled on the background thread by fetchPostData and read in refreshLists afterwards.
         * AsyncTask orders those two steps, so no locking is used around it.
         */
        final ArrayList<Post> fetched = new ArrayList<Post>();

        @Override
        protected String doInBackground(String... params)
        {
            return fetchPostData(params);
        }

        /**
         * Returns the number of posts built, as a string.
         */
        protected String fetchPostData(String... contents)
        {
            Document doc = null;

            String json = null;
            try
            {
                // Fetches the page with a 10 second timeout.
                doc = org.jsoup.Jsoup
                        .connect(contents[0])
                        .timeout(10000)
                        .get();
            }
            catch (IOException e)
            {
                // If the connection fails, doc stays null, the select below throws, and the method
                // returns an empty string.
                e.printStackTrace();
            }

            try
            {
                org.jsoup.select.Elements script = doc.select("script[type=text/javascript]");

                if (script == null)
                    return "0";

                // When several scripts contain the marker, the last one wins. Removing the prefix
                // and suffix leaves only the JSON assigned to the variable.
                for (int i = 0; i < script.size(); i++)
                {
                    if (String.valueOf(script.eq(i)).contains("window._sharedData ="))
                        json = String.valueOf(script.eq(i))
                                .replace("<script type=\"text/javascript\">window._sharedData = ", "")
                                .replace(";</script>", "");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }

            String products = "";
            try
            {
                // The path followed is entry_data, then the first PostPage entry, then graphql,
                // then shortcode_media. A missing step, or json left null, throws to the outer
                // catch, which returns "0" with nothing fetched.
                JSONObject obj = new JSONObject(json);
                JSONObject entryData = new JSONObject(obj.getString("entry_data"));
                JSONObject postPage = new JSONArray(entryData.getString("PostPage")).getJSONObject(0);

                JSONObject graphQl = new JSONObject(postPage.getString("graphql"));

                JSONObject user = new JSONObject(graphQl.getString("shortcode_media"));
                JSONObject owner = new JSONObject(user.getString("owner"));
                String username = owner.getString("username");
                String profilePic = owner.getString("profile_pic_url");

                // A missing caption leaves it empty instead of failing the whole post.
                String caption = "";
                try
                {
                    JSONObject obto = new JSONObject(user.getString("edge_media_to_caption"));
                    JSONArray ar = new JSONArray(obto.getString("edges"));
                    JSONObject arr = ar.getJSONObject(0);
                    JSONObject mainbjt = new JSONObject(arr.getString("node"));
                    caption = mainbjt.getString("text");
                }
                catch (Exception ex)
                {

                }

                String display = user.getString("display_url");

                // "Not Video" marks an image throughout this class; downloadPost, saveNewItem and
                // saveHistoryItem compare against this exact string.
                String videoUrl = "Not Video";
                boolean isVideo = user.getBoolean("is_video");
                if (isVideo)
                    videoUrl = user.getString("video_url");

                // A post without edge_sidecar_to_children throws here and drops into the catch,
                // which builds a single post from the values read above.
                try
                {
                    // multi-item post: replace the placeholder with one entry per child
                    JSONObject obj2 = new JSONObject(user.getString("edge_sidecar_to_children"));
                    JSONArray convertedResults = new JSONArray(obj2.getString("edges"));
                    JSONObject resultDict;
                    JSONObject key;
                    for (int i = 0; i < convertedResults.length(); i++)
                    {
                        resultDict = convertedResults.getJSONObject(i);
                        key = new JSONObject(resultDict.getString("node"));
                        display = key.getString("display_url");
                        isVideo = key.getBoolean("is_video");
                        videoUrl = "Not Video";
                        if (isVideo)
                        {
                            videoUrl = key.getString("video_url");
                        }

                        Post post = new Post(0);
                        post.setUsername(username);
                        post.setDisplayUrl(display);
                        post.setVideoUrl(videoUrl);
                        post.setCaption(caption);
                        post.setProfilePicUrl(profilePic);
                        post.setPostUrl(contents[0]);
                        post.setIsNew(true);

                        // Inserting at 0 reverses the order: children c1, c2 and c3 end up as c3,
                        // c2, c1, and the method returns "3".
                        fetched.add(0, post);

                        storage.addNewPost(getApplicationContext(), post);
                    }
                    // The count string is passed to refreshLists, which decides by whether fetched
                    // is empty, not by this value.
                    products = convertedResults.length() + "";
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Post post = new Post(0);
                    post.setUsername(username);
                    post.setDisplayUrl(display);
                    post.setVideoUrl(videoUrl);
                    post.setProfilePicUrl(profilePic);
                    post.setCaption(caption);
                    post.setIsNew(true);
                    post.setPostUrl(contents[0]);
                    fetched.add(0, post);
                    storage.addNewPost(getApplicationContext(), post);
                    products = "1";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                products = "0";
            }

            return products;
        }

        /**
         * Puts the fetched posts in the placeholder's place; a failed fetch only drops it and says
         * so.
         */
        protected void refreshLists(String result)
        {
            // Removal is by reference, so it works wherever the placeholder now sits in either
            // list.
            newPosts.remove(placeholder);
            newPostsDisplay.remove(placeholder);
            newPosts.addAll(0, fetched);
            newPostsDisplay.addAll(0, fetched);
            if (fetched.isEmpty())
                Toast.makeText(getApplicationContext(), "Connection error, Try again.", Toast.LENGTH_SHORT).show();
            newPostAdapter.notifyDataSetChanged();
            historyAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result)
        {
            refreshLists(result);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.rapid_post, menu);
        // A reference to the inflated menu is kept in a public field.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id) {
            case R.id.actionInsta:
                // Opens that package's app, or its store listing if it is not installed.
                openApp("com.instagram.android");
                return true;

            case android.R.id.home:
                // The toolbar's up arrow acts like the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Queues one DownloadRequest through a new DownloadManager, puts the shared progress dialog
     * into its downloading state, and animates the native ad in if one was prepared. When isMulti
     * is true, as for history downloads, completion does not mark the post saved.
     */
    private void downloadPost(final Post post, final boolean isMulti) {

        final String user = post.getUsername();
        String index = "";

        // For example, user "alice" with a display URL ending in "/abc.jpg" gives
        // "alice_abc.jpg.jpg" for an image; index is empty here.
        String filename = index + user + "_" + new File(post.getDisplayUrl()).getName() + (post.getVideoUrl().equals("Not Video") ? ".jpg" : ".mp4");

        DownloadManager manager = new DownloadManager(this, new DownloadManager.DownloadListener() {
            @Override
            public void onComplete() {
                finishedView.setVisibility(View.VISIBLE);
                downloadingView.setVisibility(View.GONE);

                // New-list downloads mark the post not new and add it to stored history. The
                // in-memory lists and adapters are not changed here.
                if (!isMulti)
                {
                    post.setIsNew(false);
                    storage.markAsSaved(getApplicationContext(), post.getDisplayUrl());
                    storage.addHistoryPost(getApplicationContext(), post);
                }
            }

            @Override
            public void onError(boolean isNetworkError) {
                Toast.makeText(getApplicationContext(), "Connection error, Try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onQueued() {

                // The message depends on whether the foreground service is already running.
                boolean isForeground = ForegroundService.isRunning;
                Toast.makeText(PostListActivity.this,
                        isForeground ?
                                "Added to download queue" :
                                "Downloading in background",
                        Toast.LENGTH_SHORT).show();
            }

        });

        DownloadRequest dr;

        // Also kept in the field so the View button knows which DownloadsAct position to open.
        isVideo = !post.getVideoUrl().equals("Not Video");

        // last argument is the video URL, null for an image
        if (!isVideo)
        {
            dr = new DownloadRequest(post.getDisplayUrl(), null, null);
        }
        else
        {
            dr = new DownloadRequest(post.getDisplayUrl(), null, post.getVideoUrl());
        }

        dr.fileName = filename;

        ArrayList<DownloadRequest> requests = new ArrayList<DownloadRequest>();
        requests.add(dr);

        manager.init();
        // adsHidden and the shared progress dialog go to the manager along with the one-item
        // request list.
        manager.startDownload(requests, adsHidden, progressDialog);

        // The dialog starts in its downloading state, and onComplete switches it to finished.
        finishedView.setVisibility(View.GONE);
        downloadingView.setVisibility(View.VISIBLE);

        if(nativeAdShown) {
            animateNativeAdIn();
        }
    }

    @Override
    public void downloadNewItem(int position)
    {
        // position indexes newPostsDisplay, and false lets completion mark the post saved.
        downloadPost(newPostsDisplay.get(position), false);
    }

    /**
     * Saves through DownloadDialog. Images come from the display URL into public Pictures and
     * videos from the video URL into public Movies, both under the dirname folder. On success it
     * may copy a caption and show a repost dialog before opening the file.
     */
    @Override
    public void saveNewItem(final int position)
    {
        final Post post = newPostsDisplay.get(position);
        if (post.getVideoUrl().equals("Not Video"))
        {
            final String user = post.getUsername();
            final String index = "";
            final String profilePic = post.getProfilePicUrl();
            // The clipboard text is a repost tag line, a separator line, and then the caption.
            final String htag = "#Repost from @" + post.getUsername() + " by @example_reposter\n•••\n" + post.getCaption();
            final String url = post.getDisplayUrl();

            // The file name is built just as in downloadPost, always ending in .jpg on this
            // branch.
            final String filename = index + user + "_" + new File(post.getDisplayUrl()).getName() + ".jpg";

            DownloadDialog dialog = new DownloadDialog(this, new DownloadDialog.DownloadDialogListener()
            {
                @Override
                public void onSuccess()
                {
                    // This path is rebuilt from the same filename passed to dialog.download below, so
                    // the two must change together.
                    final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + "/" + getString(R.string.dirname) + "/" + filename;

                    // Both preferences default to true. With the repost dialog, accepting opens
                    // the file and marks the post saved in storage and history. Without the dialog
                    // the file only opens. With copyCaption off, the post is marked first and then
                    // the file opens.
                    if (prefs.getBoolean("copyCaption", true))
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(htag);

                        if (prefs.getBoolean("ShowCaptionDialog", true))
                        {
                            DialogUtils.showRapidRepostDialog(PostListActivity.this, profilePic, url, new DialogUtils.RepostListener() {
                                @Override
                                public void onAccept() {
                                    AppFonts.openFile(PostListActivity.this, "image/*", filePath);
                                    post.setIsNew(false);
                                    storage.markAsSaved(getApplicationContext(), post.getDisplayUrl());
                                    storage.addHistoryPost(getApplicationContext(), post);
                                }
                            });
                        }
                        else
                        {
                            AppFonts.openFile(PostListActivity.this, "image/*", filePath);
                        }
                    }
                    else
                    {
                        post.setIsNew(false);
                        storage.markAsSaved(getApplicationContext(), post.getDisplayUrl());
                        storage.addHistoryPost(getApplicationContext(), post);
                        AppFonts.openFile(PostListActivity.this, "image/*", filePath);
                    }
                }
                // A failure or cancel leaves every list and stored entry as it was.
                @Override
                public void onFailure(boolean cancelled)
                {

                }
            });
            dialog.download(post.getDisplayUrl(), filename);
        }
        else
        {
            final String user = post.getUsername();
            final String index = "";
            final String profilePic = post.getProfilePicUrl();
            final String htag = "#Repost from @" + post.getUsername() + " by @example_reposter\n•••\n" + post.getCaption();
            final String url = post.getDisplayUrl();

            final String filename = index + user + "_" + new File(post.getDisplayUrl()).getName() + ".mp4";

            DownloadDialog dialog = new DownloadDialog(this, new DownloadDialog.DownloadDialogListener()
            {
                @Override
                public void onSuccess()
                {
                    // The path must match the Movies folder and the filename that dialog.download
                    // below receives.
                    final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            + "/" + getString(R.string.dirname) + "/" + filename;

                    if (prefs.getBoolean("copyCaption", true))
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(htag);

                        if (prefs.getBoolean("ShowCaptionDialog", true))
                        {
                            DialogUtils.showRapidRepostDialog(PostListActivity.this, profilePic, url, new DialogUtils.RepostListener()
                            {
                                @Override
                                public void onAccept()
                                {
                                    AppFonts.openFile(PostListActivity.this, "video/*", filePath);

                                    // Every new-list entry with the same video URL is flagged not
                                    // new, so duplicate entries of one video all leave the new
                                    // state together.
                                    for (int i = 0; i < newPosts.size(); i++)
                                    {
                                        if (!post.getVideoUrl().equals("Not Video") && newPosts.get(i).getVideoUrl().equals(post.getVideoUrl()))
                                        {
                                            newPosts.get(i).setIsNew(false);
                                        }
                                    }
                                    // post is flagged by the loop only if it is in newPosts
                                    // itself. It is then copied to history through moveToHistory,
                                    // which needs its index in newPosts.
                                    if (!post.isNew())
                                    {
                                        moveToHistory(newPosts.indexOf(post));
                                        storage.markAsSaved(getApplicationContext(), post.getDisplayUrl());
                                    }
                                    // showHistoryLayout reveals the history section and refreshes
                                    // its adapter, and newPostAdapter redraws the changed flags.
                                    showHistoryLayout();
                                    newPostAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            AppFonts.openFile(PostListActivity.this, "video/*", filePath);
                        }
                    }
                    else
                    {
                        AppFonts.openFile(PostListActivity.this, "video/*", filePath);
                    }
                }

                @Override
                public void onFailure(boolean cancelled)
                {

                }
            });
            // The video is downloaded from the video URL, but its file name uses the last segment
            // of the display URL with .mp4.
            dialog.download(post.getVideoUrl(), filename);
        }
    }

    @Override
    public void downloadHistoryItem(final int position)
    {
        // position indexes historyPosts, and true stops completion from changing storage.
        downloadPost(historyPosts.get(position), true);
    }

    /**
     * Follows the same download, clipboard and dialog flow as saveNewItem, but no branch changes
     * any post, list or stored entry. Each success path ends by opening the file.
     */
    @Override
    public void saveHistoryItem(int position)
    {
        final Post post = historyPosts.get(position);
        if (post.getVideoUrl().equals("Not Video"))
        {
            final String user = post.getUsername();
            final String index = "";
            final String profilePic = post.getProfilePicUrl();
            final String htag = "#Repost from @" + post.getUsername() + " by @example_reposter\n•••\n" + post.getCaption();
            final String url = post.getDisplayUrl();

            final String filename = index + user + "_" + new File(post.getDisplayUrl()).getName() + ".jpg";

            DownloadDialog dialog = new DownloadDialog(this, new DownloadDialog.DownloadDialogListener()
            {
                @Override
                public void onSuccess()
                {
                    final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + "/" + getString(R.string.dirname) + "/" + filename;

                    if (prefs.getBoolean("copyCaption", true))
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(htag);

                        if (prefs.getBoolean("ShowCaptionDialog", true))
                        {
                            DialogUtils.showRapidRepostDialog(PostListActivity.this, profilePic, url, new DialogUtils.RepostListener()
                            {
                                @Override
                                public void onAccept()
                                {
                                    AppFonts.openFile(PostListActivity.this, "image/*", filePath);
                                }
                            });
                        }
                        else
                        {
                            AppFonts.openFile(PostListActivity.this, "image/*", filePath);

                        }
                    }
                    else
                    {
                        AppFonts.openFile(PostListActivity.this, "image/*", filePath);

                    }
                }

                @Override
                public void onFailure(boolean cancelled)
                {

                }
            });
            dialog.download(post.getDisplayUrl(), filename);
        }
        else
        {
            final String user = post.getUsername();
            final String index = "";
            final String profilePic = post.getProfilePicUrl();
            final String htag = "#Repost from @" + post.getUsername() + " by @example_reposter\n•••\n" + post.getCaption();
            final String url = post.getDisplayUrl();

            final String filename = index + user + "_" + new File(post.getDisplayUrl()).getName() + ".mp4";

            DownloadDialog dialog = new DownloadDialog(this, new DownloadDialog.DownloadDialogListener() {
                @Override
                public void onSuccess()
                {
                    // The Movies path uses the same filename given to dialog.download, so the two
                    // must stay in step.
                    final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            + "/" + getString(R.string.dirname) + "/" + filename;

                    if (prefs.getBoolean("copyCaption", true))
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(htag);

                        if (prefs.getBoolean("ShowCaptionDialog", true))
                        {
                            DialogUtils.showRapidRepostDialog(PostListActivity.this, profilePic, url, new DialogUtils.RepostListener() {
                                @Override
                                public void onAccept() {
                                    AppFonts.openFile(PostListActivity.this, "video/*", filePath);
                                }
                            });
                        }
                        else
                        {
                            AppFonts.openFile(PostListActivity.this, "video/*", filePath);
                        }
                    }
                    else
                    {
                        AppFonts.openFile(PostListActivity.this, "video/*", filePath);
                    }
                }

                @Override
                public void onFailure(boolean cancelled)
                {

                }
            });
            dialog.download(post.getVideoUrl(), filename);
        }
    }

    /**
     * Called after moveToHistory, which does not notify the history adapter itself. It also hides
     * the new section once newPosts is empty.
     */
    public void showHistoryLayout()
    {
        historyLayout.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
        if (newPosts.isEmpty())
        {
            newLayout.setVisibility(View.GONE);
        }
    }
}
