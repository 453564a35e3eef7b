/*
 * Shows a three-column grid of media from one feed picked by intent extras (a location, the
 * popular feed, archived posts, a bookmark collection, photos a user is tagged in, or a hashtag).
 * The user can select items and download them, and interstitial and in-house native ads are mixed
 * in. onCreate reads the extras, builds the views and calls loadMedia. loadMedia enqueues a
 * first-page request whose callback parses the JSON with Gson on the network thread, then hands
 * the result to the UI thread, where showFeed or showFeedPage replaces mediaItems. Scrolling to
 * the last cell requests the next page with the maxId cursor, and appendFeed or appendFeedPage
 * extends the list. pageRequestPending, maxId and the retry counters are shared by all callbacks,
 * and the ad counters persist in SharedPreferences between launches.
 */
package com.gallebex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.cusomAdapters.ClickListeners;
import com.cusomAdapters.FeedAdapter2;
import com.cusomAdapters.GridSpacingDecoration;
import com.cusomAdapters.NpaGridLayoutManager;
import com.listeners.CheckedListener;
import com.google.android.gms.ads.AdRequest;
import com.tablayout.ShineButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import vv.ddcc.AdHelper;
import vv.ddcc.AdItem;
import vv.ddcc.AlbumPhoto;
import vv.ddcc.Api;
import vv.ddcc.AppFonts;
import vv.ddcc.Caption;
import vv.ddcc.Carousel;
import vv.ddcc.DownloadItem;
import vv.ddcc.DownloadManager;
import vv.ddcc.DownloadRequest;
import vv.ddcc.FeedPage;
import vv.ddcc.FeedResponse;
import vv.ddcc.ForegroundService;
import vv.ddcc.Frame;
import vv.ddcc.MediaCandidates;
import vv.ddcc.MediaNode;
import vv.ddcc.MediaUrl;

/**
 * Handles grid item clicks itself, and also handles clicks from the download dialog's buttons and
 * the native ad views, which all share the onClick switch below.
 */
public class TagAct extends com.swipebacklayout.SwipeBackActivity implements View.OnClickListener, ClickListeners.ItemClickListener {
    
    /**
     * Hashtag last passed to loadMedia; the hashtag feed URL and every retry rebuild their request
     * from it.
     */
    String currentTag;
    CircularProgressBar loadingSpinner;
    /**
     * Items behind the grid. onItemClick indexes it by adapter position. The show methods replace
     * it with a new list, and the append methods add to it in place.
     */
    ArrayList<DownloadRequest> mediaItems = new ArrayList<>();
    RecyclerView recyclerView;
    FeedAdapter2 mediaAdapter;
    SmoothProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Guards the scroll listener so only one next-page request is in flight. It is set just before
     * enqueueing, and cleared when a page is appended or when next-page retries give up.
     */
    boolean pageRequestPending;
    boolean paginationActive;
    /**
     * Consecutive first-page failures, counting network errors and JSON parse errors separately. A
     * success resets each to 0. Failures 1 to 3 trigger a retry one second later, and the fourth
     * stops retrying.
     */
    int feedRetries, feedParseRetries;
    /**
     * The same pair of counters for next-page requests, shared by PagedMediaCallback and
     * TagFeedCallback.
     */
    int tagFeedRetries, tagFeedParseRetries;
    
    /**
     * From the "isBookmarks" extra. It picks the collection feed URL, switches both the first-page
     * and next-page callbacks to the FeedResponse parsers, and is forwarded to the detail screens.
     */
    boolean bookmarks;
    /**
     * API 17 added isDestroyed; on older releases isFinishing is the closest check.
     * expandAdContainer uses this so animation frames stop resizing views once the activity is
     * gone.
     */
    private boolean isActivityDestroyed() {
        return Build.VERSION.SDK_INT>=17?isDestroyed():isFinishing();
    }
    /**
     * Pagination cursor taken from the last loaded page. Null means there is no next page, so the
     * scroll listener stops requesting.
     */
    String maxId;
    private String collectionId;
    private TextView loadingText;
    View downloadButton;
    private View downloadingLayout, finishedLayout;
    /**
     * Read from the "hideAd" preference. When true, no interstitial or native ads are created and
     * select-all works instead of showing the pro dialog.
     */
    private boolean adsHidden;
    /**
     * True when a placeName extra was given. The location feed then wins over every other feed
     * choice in the URL selection.
     */
    boolean hasPlace;
    boolean popular;
    boolean archived;
    /**
     * Position in nativeAds of the last native ad shown. It is restored from the "adCount"
     * preference so the rotation continues across launches.
     */
    int adIndex;
    AdHelper adLoader;
    ArrayList<AdItem> nativeAds;
    /**
     * Link of the native ad currently shown; onClick opens it.
     */
    String adClickUrl;
    RelativeLayout adContainer;
    /**
     * Non-cancelable progress dialog handed to DownloadManager. Its layout holds the downloading
     * and finished views and the native ad container.
     */
    Dialog downloadDialog;
    boolean tagged;
    private String ownerPk;
    String placeName;
    /**
     * Taken from intent extras; locId builds the location feed URL.
     */
    String lat, lng, locId;
    
    /**
     * Assigned in onCreateOptionsMenu. The adapter's CheckedListener shows it while any item is
     * checked, which assumes the menu exists before the first check change.
     */
    MenuItem selectAllItem;
    
    /**
     * Hands the tapped item to the detail screen through the static AppFonts.selectedRequest
     * rather than through the intent. Only the bookmarks flag travels as an extra.
     */
    @Override
    public void onItemClick(View view, int position) {
        DownloadRequest item = mediaItems.get(position);
        AppFonts.selectedRequest =item ;
        Intent intent = new Intent();
        intent.putExtra("isBookmarks", bookmarks);
        // The parsers set type 8 for albums and 1 for videos. Plain photos never get a type
        // assigned here, so they reach PhotoDetailsAct only when DownloadRequest's default type is
        // 0. Any other type opens MovieDetailsAct.
        if(item.type == 8){
            intent.setClass(getApplicationContext(), AlbumDetailsAct.class);
        } else if(item.type == 0){
            intent.setClass(getApplicationContext(), PhotoDetailsAct.class);
        } else {
            intent.setClass(getApplicationContext(), MovieDetailsAct.class);
        }
        startActivity(intent);
        // Every item opening counts toward the next interstitial.
        incrementAdShowCount();
    }
    /**
     * Requests the first page of the chosen feed and records the tag for later retries. When the
     * application or its HTTP client is not available, nothing is sent and no progress is shown.
     */
    private void loadMedia(String tag) {
        if (MyApplication.getInstance() != null &&  MyApplication.getInstance().getHttpClient() != null) {
            currentTag = tag;
            // URL precedence is location, then popular, archived, bookmarks, tagged, and finally
            // hashtag. The callback depends only on bookmarks: FeedCallback expects a FeedResponse
            // whose entries wrap their media, and MediaCallback expects a FeedPage of bare media
            // nodes. The request is passed through Api.ApiClient.sign before OkHttp runs it
            // asynchronously.
            MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                    hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):(tagged?Api.ApiClient.taggedFeedUrl(ownerPk):Api.ApiClient.tagFeedUrl(currentTag)))))
                     ).get().build())).
                    enqueue(bookmarks?new FeedCallback():new MediaCallback());
            // The bar is hidden again by showFeed or showFeedPage, or once first-page retries give
            // up.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide animation when leaving.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Number of item clicks between interstitials, from the "showAdAfter" preference with a
     * default of 1.
     */
    int showAdAfter;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Setup order matters. Every view a callback touches is found before or alongside loadMedia.
     * swipeRefresh is assigned only after loadMedia, which works because results reach the UI only
     * through runOnUiThread, which queues behind onCreate on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.accent_color));
        }
        setContentView(R.layout.a_tag);
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Ad pacing settings. The native ad threshold defaults to 3, and ads stay on unless
        // "hideAd" was stored.
        showAdAfter = prefs.getInt("showAdAfter", 1);
        showNativeAdAfter = prefs.getInt("showMyNativeAdAfter", 3);
        adsHidden = prefs.getBoolean("hideAd",false);
        // With ads hidden, interstitialAd and nativeAds stay null. onResume, incrementAdShowCount
        // and showNextNativeAd all check for that.
        if(!adsHidden) {
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            adLoader = AdHelper.getInstance(this);
            // The cast requires the list returned by getAds to be an ArrayList at runtime.
            nativeAds = (ArrayList<AdItem>) adLoader.getAds(getPackageManager());
        }

        downloadButton = findViewById(R.id.btn_download);
        loadingSpinner = (CircularProgressBar) findViewById(R.id.pbLoading);
        progressBar = (SmoothProgressBar) findViewById(R.id.spb);
        loadingText = (TextView) findViewById(R.id.tvLoading);
        loadingText.setTypeface(AppFonts.typeface);

        // Each feed flag defaults to false, so with none set the screen falls through to the
        // hashtag feed.
        popular = getIntent().getBooleanExtra("popular",false);
        archived = getIntent().getBooleanExtra("isArchived", false);
        bookmarks = getIntent().getBooleanExtra("isBookmarks",false);
        tagged = getIntent().getBooleanExtra("isTagged",false);
        // "me" stays in the title when the tagged feed is opened without a userName extra.
        String userName = "me";
        if(tagged){
            ownerPk = getIntent().getStringExtra("pk");
            userName = getIntent().hasExtra("userName")? getIntent().getStringExtra("userName"):userName;
        }
        placeName = getIntent().getStringExtra("placeName");
        collectionId = getIntent().getStringExtra("collectionId");
        String bookmarksCollectionName = getIntent().getStringExtra("collectionName");
        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("lng");
        locId = getIntent().getStringExtra("locId");
        // A location feed is recognised only by the presence of placeName. locId alone does not
        // select it.
        hasPlace = placeName!=null;
        String tagName = getIntent().getStringExtra("tagName");

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_unpresed);
            Drawable drawable= getResources().getDrawable(R.drawable.gradient5);
            getSupportActionBar().setBackgroundDrawable(drawable);
            // The title follows the same precedence as the feed URL. For example, bookmarks with
            // collectionName "Trips" gives "Bookmarks(Trips)", and a plain hashtag feed for "cats"
            // gives "#cats".
            getSupportActionBar().setTitle(hasPlace?placeName:popular?"Popular":(archived?"Archived":(bookmarks?"Bookmarks("+bookmarksCollectionName+")":(tagged?"Photos of "+userName:"#" + tagName))));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mediaAdapter = new FeedAdapter2(getApplicationContext(), mediaItems);
        mediaAdapter.setOnItemClickListener(this);
        // The adapter reports whether any cell is checked, and the select-all menu item is shown
        // only while the answer is true.
        mediaAdapter.setCheckedListener(new CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isAnyChecked) {
                selectAllItem.setVisible(isAnyChecked);
            }
        });
        recyclerView.addItemDecoration(new GridSpacingDecoration(5));
        // Three columns. The same manager is captured by the scroll listener to find the last
        // attached child.
        final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mediaAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // The last attached child is taken as the bottom-most visible cell. When its
                // adapter position is the last index, the end has been reached: with 30 items, a
                // child at position 29 triggers a request and one at 28 does not.
                if (layoutManager.getChildCount() > 0) {
                int lastvisiblecount = layoutManager.getChildCount()-1;
                // load the next page once the last item is visible
                if (!pageRequestPending && maxId != null) {
                    View lastView = layoutManager.getChildAt(lastvisiblecount);
                    boolean lastPosition = layoutManager.getPosition(lastView) == mediaAdapter.getItemCount()-1;
                    if (lastPosition) {
                        // Set before enqueueing so the many scroll events that follow during the
                        // request do not send duplicates.
                        pageRequestPending = true;
                        paginationActive = true;
                        loadingSpinner.setVisibility(View.VISIBLE);
                        // Bookmark collections page through TagFeedCallback, which parses a
                        // FeedResponse. Every other feed uses PagedMediaCallback with a FeedPage.
                        // Inside this branch the ternary always resolves to TagFeedCallback.
                        if(bookmarks){
                            // Rebuilds the same base URL as loadMedia and adds the encoded cursor
                            // as the max_id parameter.
                            MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                                    (hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):(tagged?Api.ApiClient.taggedFeedUrl(ownerPk):Api.ApiClient.tagFeedUrl(currentTag))))))
                                            +"?max_id=" + Api.ApiClient.encode(maxId)).get().build())).
                                    enqueue(bookmarks?new TagFeedCallback():new PagedMediaCallback());
                        } else {
                            MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                                    (hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):(tagged?Api.ApiClient.taggedFeedUrl(ownerPk):Api.ApiClient.tagFeedUrl(currentTag))))))
                                             + "?max_id=" + Api.ApiClient.encode(maxId)).get().build())).
                                    enqueue(new PagedMediaCallback());
                        }
                    }
                }
            }
            }
        });
        // tagName may be null for non-hashtag feeds. loadMedia stores it in currentTag anyway, and
        // the URL choice then ignores it.
        loadMedia(tagName);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads the first page. showFeed or showFeedPage then replaces the whole
        // list and stops the refresh spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMedia(tagName);
            }
        });
        // Restores the native ad rotation position saved by showNextNativeAd.
        adIndex = prefs.getInt("adCount",0);
        View progressLayout = getLayoutInflater().inflate(R.layout.d_progress_down,null);
        downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
        downloadDialog.setContentView(progressLayout);
        // Back presses and outside touches cannot close it, so it closes only through its buttons,
        // the ad, or DownloadManager.
        downloadDialog.setCancelable(false);
        // Each dismissal counts toward the next native ad and collapses the ad container, so the
        // next dialog opens with a freshly chosen ad or none.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateNativeAdCount();
                adContainer.setVisibility(View.GONE);
            }
        });
        downloadingLayout =   progressLayout.findViewById(R.id.llDownloading);
        finishedLayout =   progressLayout.findViewById(R.id.llFinished);
        adContainer = (RelativeLayout) progressLayout.findViewById(R.id.llAd);

        progressLayout.findViewById(R.id.btnDone).setOnClickListener(this);
        progressLayout.findViewById(R.id.btnView).setOnClickListener(this);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mediaAdapter != null){
                    // getSelectedItems is called only when the adapter exists. An empty selection
                    // falls through to the "Select some items first" hint.
                    ArrayList<DownloadRequest> downloadRequests =  mediaAdapter.getSelectedItems();
                    if(downloadRequests.size()>0){
                        // With "hideDialog" set, the selection goes straight to ForegroundService
                        // as converted DownloadItems. startService is asynchronous, so isRunning
                        // reflects the service before this request. An idle service therefore
                        // shows "Downloading in background", and a busy one shows "Added to
                        // download queue".
                        if(prefs.getBoolean("hideDialog",false)){
                            Intent intent = new Intent(TagAct.this, ForegroundService.class);
                            intent.setAction("com.gallebex.foregroundservice.action.startforeground");
                            ArrayList<DownloadItem> downloadItems = DownloadManager.items(downloadRequests);
                            intent.putExtra("listSources",downloadItems);
                            startService(intent);
                            Snackbar.make(recyclerView, (ForegroundService.isRunning? "Added to download queue":"Downloading in background"), Snackbar.LENGTH_SHORT).show();
                        } else {
                            // Otherwise the downloads run with the progress dialog. The listener
                            // switches the dialog to its finished view on completion and reports
                            // cancel or connection errors in a snackbar.
                            DownloadManager dM = new DownloadManager(TagAct.this, new DownloadManager.DownloadListener() {
                                @Override
                                public void onComplete() {
                                    finishedLayout.setVisibility(View.VISIBLE);
                                    downloadingLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(boolean isCancelled) {
                                    if(isCancelled){
                                        Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
                                    }

                                }
                                @Override
                                public void onQueued() {
                                    Snackbar.make(recyclerView, (ForegroundService.isRunning? "Added to download queue":"Downloading in background"), Snackbar.LENGTH_SHORT).show();
                                }
                            });
                            // Resets the dialog to its downloading view first, so a dialog reused
                            // from an earlier download does not still show the finished state.
                            finishedLayout.setVisibility(View.GONE);
                            downloadingLayout.setVisibility(View.VISIBLE);
                            dM.startDownload(downloadRequests, adsHidden, downloadDialog);
                            // nativeAdShown was set by the last updateNativeAdCount call. The ad
                            // container expands only when an ad was actually placed in it.
                            if(nativeAdShown){
                                expandAdContainer();
                            }
                        }
                        // The selection is cleared on both paths once the requests have been
                        // handed off.
                        mediaAdapter.clearSelection();

                    } else {
                        Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // The first count happens at creation, so a native ad may already be in the container
        // before the first download dialog opens.
        updateNativeAdCount();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        // Kept so the adapter's CheckedListener can show or hide it.
        selectAllItem = menu.findItem(R.id.action_selectall);
        if(!adsHidden) {
            // With ads on, the item shows the pro icon, and tapping it opens the pro dialog
            // instead of selecting.
            selectAllItem.setIcon(R.drawable.select_all_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ( item.getItemId() == android.R.id.home) { // Press Back Icon
            onBackPressed();
        } else if ( item.getItemId() == R.id.action_selectall) {
            // Returning true here consumes the tap without reaching super. The other branches fall
            // through to super's result.
            if(!adsHidden){
                DialogUtils.showProDialog(this);
                return true;
            } else {
                mediaAdapter.selectAll();
            }

        } else  if ( item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Requests a new interstitial whenever none is loading or loaded, for example after one was
     * shown. This keeps one ready for the next click threshold.
     */
    @Override
    public void onResume() {
        if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        super.onResume();
    }
    /**
     * Turns a FeedResponse into the grid's first page. Ranked items come first, then regular
     * items. Each entry wraps its media node, which is unwrapped with getMedia. The result
     * replaces the current list.
     */
    private void showFeed(FeedResponse feed) {
            // Returns without changing anything when the views are not set up.
            if (mediaAdapter == null || loadingText == null || progressBar == null || loadingSpinner == null) {
                return;
            }
            ArrayList<DownloadRequest> mFeedList = new ArrayList<>();
            List<MediaNode> nodes = new ArrayList<>();
            nodes.addAll(feed.getRankedItems());
            nodes.addAll(feed.getItems());
            for (final MediaNode MEDIA : nodes) {
                final MediaNode node = MEDIA.getMedia();
                MediaCandidates candidates = node.getImageVersions();
                List<Carousel> carousals = node.getCarouselMedia();
                boolean isAlbum = false;
                // For a carousel, the first element supplies the thumbnail and the item is marked
                // as an album. This assumes a non-null carousel list has at least one element.
                if (carousals != null) {
                    candidates = carousals.get(0).getImageVersions();
                    isAlbum = true;
                }
                // Nodes with no image candidates are skipped, so the grid can hold fewer items
                // than the response had nodes.
                if (candidates != null) {
                    // The first candidate is the thumbnail and the last is the downloaded image.
                    // For candidates [a, b, c], the thumbnail is a and the media is c.
                    MediaUrl thumb = candidates.getCandidates().get(0);
                    MediaUrl media = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
                    DownloadRequest downloadRequest;
                    List<Frame> frames = node.getVideoVersions();
                    // Any video version makes a video request using the first version's URL and
                    // size. Without one, the request is a photo with no video URL.
                    if (frames.size() > 0) {
                        downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), frames.get(0).getUrl());
                        downloadRequest.type = 1;
                        // Files are named from the owner and the node code, for example a user
                        // "ann" with code "XyZ" gives "ann_XyZ.mp4".
                        downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".mp4";
                        // The width and height go through their string form before parsing, so any
                        // value whose text is not a plain integer throws NumberFormatException.
                        downloadRequest.width = Integer.parseInt("" + frames.get(0).getWidth());
                        downloadRequest.height = Integer.parseInt("" + frames.get(0).getHeight());

                    } else {
                        downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), null);
                        downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".jpg";
                    }

                    Caption caption = node.getCaption();
                    // A missing caption becomes an empty string rather than null.
                    downloadRequest.caption = caption != null ? caption.getText() : "";
                    downloadRequest.commentCount = "" + node.getCommentCount();
                    downloadRequest.id = node.getId();
                    downloadRequest.likeCount = "" + node.getLikeCount();
                    downloadRequest.userId = node.getUser().pk;
                    downloadRequest.username = node.getUser().getUsername();
                    downloadRequest.fullName = node.getUser().getFullName();
                    downloadRequest.profilePicUrl = node.getUser().getProfilePicUrl();
                    downloadRequest.takenAt = node.getTakenAt();
                    downloadRequest.liked = node.hasLiked();
                    downloadRequest.viewCount = node.getViewCount();
                    downloadRequest.isAlbum = isAlbum;
                    // The album type 8 overrides the video type 1 set above. Each carousel element
                    // becomes an AlbumPhoto numbered from 1: a three-element carousel whose second
                    // element is a video yields "ann_XyZ_1.jpg", "ann_XyZ_2.mp4" and
                    // "ann_XyZ_3.jpg".
                    if (isAlbum) {
                        downloadRequest.type = 8;
                        downloadRequest.albumPhotos = new ArrayList<>();
                        int albumIndex = 0;
                        for (Carousel c : carousals) {
                            albumIndex += 1;
                            // An element counts as a video when its video version list is
                            // non-null, and then its first version supplies videoUrl.
                            boolean isVideo = c.getVideoVersions() != null;
                            List<MediaUrl> alMediaUrls = c.getImageVersions().getCandidates();
                            AlbumPhoto albumPhoto = new AlbumPhoto(alMediaUrls.get(0).getUrl(), alMediaUrls.get(alMediaUrls.size() - 1).getUrl(), isVideo, node.getUser().getUsername()+"_" + node.getCode() + "_" + albumIndex + (isVideo ? ".mp4" : ".jpg"));
                            if (isVideo) {
                                albumPhoto.videoUrl = c.getVideoVersions().get(0).getUrl();
                            }
                            downloadRequest.albumPhotos.add(albumPhoto);
                        }
                    }
                    mFeedList.add(downloadRequest);
                }
            }
            // mediaItems is pointed at the new list before the adapter receives it, because
            // onItemClick indexes mediaItems by adapter position.
            mediaItems = mFeedList;
            loadingText.setVisibility(View.GONE);
            pageRequestPending = false;
            mediaAdapter.setItems(mediaItems);
            // The new cursor re-enables the scroll listener, unless it is null because this was
            // the last page.
            maxId = feed.getNextMaxId();
            progressBar.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            // Shows "No Items" and hides the download button when every node was skipped or the
            // feed was empty.
            updateEmptyState();
            swipeRefresh.setRefreshing(false);
    }


    /**
     * Converts a FeedResponse page the same way as showFeed, but appends the result. The cursor is
     * updated first, and the request guard is released only after the items are added.
     */
    private void appendFeed(FeedResponse feed) {
        if (mediaAdapter == null || mediaItems == null || loadingSpinner == null) {
            return;
        }
        maxId = feed.getNextMaxId();
        ArrayList<DownloadRequest> mFeedList = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        nodes.addAll(feed.getRankedItems());
        nodes.addAll(feed.getItems());
        for (final MediaNode MEDIA : nodes) {
            final MediaNode node = MEDIA.getMedia();
            MediaCandidates candidates = node.getImageVersions();
            List<Carousel> carousals = node.getCarouselMedia();
            boolean isAlbum = false;
            if (carousals != null) {
                candidates = carousals.get(0).getImageVersions();
                isAlbum = true;
            }
            if (candidates != null) {
                MediaUrl thumb = candidates.getCandidates().get(0);
                MediaUrl media = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
                DownloadRequest downloadRequest;
                List<Frame> frames = node.getVideoVersions();
                if (frames.size() > 0) {
                    downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), frames.get(0).getUrl());
                    downloadRequest.type = 1;
                    downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".mp4";
                    downloadRequest.width = Integer.parseInt("" + frames.get(0).getWidth());
                    downloadRequest.height = Integer.parseInt("" + frames.get(0).getHeight());
                } else {
                    downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), null);
                    downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".jpg";
                }
                Caption caption = node.getCaption();
                downloadRequest.caption = caption != null ? caption.getText() : "";
                downloadRequest.commentCount = "" + node.getCommentCount();
                downloadRequest.id = node.getId();
                downloadRequest.likeCount = "" + node.getLikeCount();
                downloadRequest.userId = node.getUser().pk;
                downloadRequest.username = node.getUser().getUsername();
                downloadRequest.fullName = node.getUser().getFullName();
                downloadRequest.profilePicUrl = node.getUser().getProfilePicUrl();
                downloadRequest.takenAt = node.getTakenAt();
                downloadRequest.liked = node.hasLiked();
                downloadRequest.viewCount = node.getViewCount();
                downloadRequest.isAlbum = isAlbum;
                if (isAlbum) {
                    downloadRequest.type = 8;
                    downloadRequest.albumPhotos = new ArrayList<>();
                    int albumIndex = 0;
                    for (Carousel c : carousals) {
                        albumIndex += 1;
                        boolean isVideo = c.getVideoVersions() != null;
                        List<MediaUrl> alMediaUrls = c.getImageVersions().getCandidates();
                        AlbumPhoto albumPhoto = new AlbumPhoto(alMediaUrls.get(0).getUrl(), alMediaUrls.get(alMediaUrls.size() - 1).getUrl(), isVideo,node.getUser().getUsername()+"_" + node.getCode() + "_" + albumIndex + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            albumPhoto.videoUrl = c.getVideoVersions().get(0).getUrl();
                        }
                        downloadRequest.albumPhotos.add(albumPhoto);
                    }
                }
                mFeedList.add(downloadRequest);
            }

        }
        // The list grows in place, and the adapter is told its loading state ended and that the
        // data changed.
        mediaItems.addAll(mFeedList);
        pageRequestPending = false;
        mediaAdapter.setLoaded();
        mediaAdapter.notifyDataSetChanged();
        loadingSpinner.setVisibility(View.GONE);

    }

    /**
     * FeedPage counterpart of showFeed. Its entries are bare media nodes, so there is no getMedia
     * unwrap. The conversion rules are otherwise identical.
     */
    private void showFeedPage(FeedPage feed) {
        if(mediaAdapter == null || loadingText == null || progressBar == null || loadingSpinner == null){
            return;
        }
        ArrayList<DownloadRequest> mFeedList = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        nodes.addAll(feed.getRankedItems());
        nodes.addAll(feed.getItems());
        for (MediaNode MEDIA : nodes) {
            final MediaNode node = MEDIA;
            MediaCandidates candidates = node.getImageVersions();
            List<Carousel> carousals = node.getCarouselMedia();
            boolean isAlbum = false;
            if (carousals != null) {
                candidates = carousals.get(0).getImageVersions();
                isAlbum = true;
            }
            if (candidates != null) {
                MediaUrl thumb = candidates.getCandidates().get(0);
                MediaUrl media = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
                DownloadRequest downloadRequest;
                List<Frame> frames = node.getVideoVersions();
                if (frames.size() > 0) {
                    downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), frames.get(0).getUrl());
                    downloadRequest.type = 1;
                    downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".mp4";
                    downloadRequest.width = Integer.parseInt("" + frames.get(0).getWidth());
                    downloadRequest.height = Integer.parseInt("" + frames.get(0).getHeight());
                } else {
                    downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), null);
                    downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".jpg";
                }

                Caption caption = node.getCaption();
                downloadRequest.caption = caption != null?caption.getText():"";
                downloadRequest.commentCount = "" + node.getCommentCount();
                downloadRequest.id = node.getId();
                downloadRequest.likeCount = "" + node.getLikeCount();
                downloadRequest.userId = node.getUser().pk;
                downloadRequest.username = node.getUser().getUsername();
                downloadRequest.fullName = node.getUser().getFullName();
                downloadRequest.profilePicUrl = node.getUser().getProfilePicUrl();
                downloadRequest.takenAt = node.getTakenAt();
                downloadRequest.liked = node.hasLiked();
                downloadRequest.viewCount = node.getViewCount();
                downloadRequest.isAlbum = isAlbum;
                if (isAlbum) {
                    downloadRequest.type = 8;
                    downloadRequest.albumPhotos = new ArrayList<>();
                    int albumIndex = 0;
                    for (Carousel c : carousals) {
                        albumIndex += 1;
                        boolean isVideo = c.getVideoVersions() != null;
                        List<MediaUrl> alMediaUrls = c.getImageVersions().getCandidates();
                        AlbumPhoto albumPhoto = new AlbumPhoto(alMediaUrls.get(0).getUrl(), alMediaUrls.get(alMediaUrls.size() - 1).getUrl(), isVideo,node.getUser().getUsername()+"_" + node.getCode() + "_" + albumIndex + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            albumPhoto.videoUrl = c.getVideoVersions().get(0).getUrl();
                        }
                        downloadRequest.albumPhotos.add(albumPhoto);
                    }
                }
                mFeedList.add(downloadRequest);
            }

        }
        // mediaItems is replaced before setItems for the same reason as in showFeed.
        mediaItems = mFeedList;
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mediaAdapter.setItems(mediaItems);
        pageRequestPending = false;
        maxId = feed.getNextMaxId();
        progressBar.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        updateEmptyState();
        swipeRefresh.setRefreshing(false);
    }


    /**
     * FeedPage counterpart of appendFeed, used for next pages of every feed except bookmark
     * collections.
     */
    private void appendFeedPage(FeedPage feed) {
        if (mediaAdapter == null || mediaItems == null || loadingSpinner == null) {
            return;
        }
        maxId = feed.getNextMaxId();
        ArrayList<DownloadRequest> mFeedList = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        nodes.addAll(feed.getRankedItems());
        nodes.addAll(feed.getItems());
        for (final MediaNode node : nodes) {
            MediaCandidates candidates = node.getImageVersions();
            List<Carousel> carousals = node.getCarouselMedia();
            boolean isAlbum = false;
            if (carousals != null) {
                candidates = carousals.get(0).getImageVersions();
                isAlbum = true;
            }
            if (candidates != null) {
                MediaUrl thumb = candidates.getCandidates().get(0);
                MediaUrl media = candidates.getCandidates().get(candidates.getCandidates().size() - 1);

                DownloadRequest downloadRequest;
                List<Frame> frames = node.getVideoVersions();
                if (frames.size() > 0) {
                    downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), frames.get(0).getUrl());
                    downloadRequest.type = 1;
                    downloadRequest.fileName = node.getUser().getUsername()+"_" + node.getCode() + ".mp4";
                    downloadRequest.width = Integer.parseInt("" + frames.get(0).getWidth());
                    downloadRequest.height = Integer.parseInt("" + frames.get(0).getHeight());
                } else {
                    downloadRequest = new DownloadRequest(thumb.getUrl(), media.getUrl(), null);
                    downloadRequest.fileName = node.getUser().getUsername()+"_"+ node.getCode() + ".jpg";
                }

                Caption caption = node.getCaption();
                downloadRequest.caption = caption != null ? caption.getText() : "";
                downloadRequest.commentCount = "" + node.getCommentCount();
                downloadRequest.id = node.getId();
                downloadRequest.likeCount = "" + node.getLikeCount();
                downloadRequest.userId = node.getUser().pk;
                downloadRequest.username = node.getUser().getUsername();
                downloadRequest.fullName = node.getUser().getFullName();
                downloadRequest.profilePicUrl = node.getUser().getProfilePicUrl();
                downloadRequest.takenAt = node.getTakenAt();
                downloadRequest.liked = node.hasLiked();
                downloadRequest.viewCount = node.getViewCount();
                downloadRequest.isAlbum = isAlbum;
                if (isAlbum) {
                    downloadRequest.type = 8;
                    downloadRequest.albumPhotos = new ArrayList<>();
                    int albumIndex = 0;
                    for (Carousel c : carousals) {
                        albumIndex += 1;
                        boolean isVideo = c.getVideoVersions() != null;
                        List<MediaUrl> alMediaUrls = c.getImageVersions().getCandidates();
                        AlbumPhoto albumPhoto = new AlbumPhoto(alMediaUrls.get(0).getUrl(), alMediaUrls.get(alMediaUrls.size() - 1).getUrl(), isVideo,node.getUser().getUsername()+"_" + node.getCode() + "_" + albumIndex + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            albumPhoto.videoUrl = c.getVideoVersions().get(0).getUrl();
                        }
                        downloadRequest.albumPhotos.add(albumPhoto);
                    }
                }
                mFeedList.add(downloadRequest);
            }

        }
        mediaItems.addAll(mFeedList);
        pageRequestPending = false;
        mediaAdapter.setLoaded();
        mediaAdapter.notifyDataSetChanged();
        loadingSpinner.setVisibility(View.GONE);
    }
    @Override
    public void onBackPressed() {
        // Before the adapter exists there is no selection to clear, so back simply leaves. If
        // super throws IllegalStateException, the activity is closed with finish instead.
        if(mediaAdapter == null){
            try{
                super.onBackPressed();
            } catch (IllegalStateException e){
                finish();
            }
            return;
        }
        // The normal mode leaves the screen. Any other mode is set back to normal with the selection
        // cleared, so a second back press is needed to leave.
        if(mediaAdapter.mode == FeedAdapter2.MODE_NORMAL){
            try{
                super.onBackPressed();
            } catch (IllegalStateException e){
                finish();
            }
        } else {
            mediaAdapter.setMode(FeedAdapter2.MODE_NORMAL);
            mediaAdapter.clearSelection();
        }
    }

    /**
     * Called after a first page is shown. The download button appears only when there is something
     * to select.
     */
    private void updateEmptyState() {
        if(mediaItems.size()>0){
            loadingText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            loadingText.setText("No Items");
            loadingText.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the first page for every feed except bookmark collections, parsing a FeedPage. It
     * shares feedRetries and feedParseRetries with FeedCallback.
     */
    class MediaCallback implements okhttp3.Callback{

        @Override
        public void onFailure(Call call, IOException e) {
            // OkHttp calls back on its own thread, which has no Looper. The Handler is therefore
            // created inside runOnUiThread, so the one-second delayed retry runs on the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            feedRetries ++;
                            // Counts from 1 after the increment, so failures 1, 2 and 3 retry and
                            // the fourth ends loading.
                            if(feedRetries<4){
                                loadMedia(currentTag);
                            } else {
                                // Giving up hides the progress bar, releases the pagination guard,
                                // shows the message in place of the grid, and stops any
                                // pull-to-refresh spinner.
                                if(progressBar != null && loadingText!= null){
                                    progressBar.setVisibility(View.GONE);
                                    paginationActive = false;
                                    pageRequestPending = false;
                                    loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if(getApplicationContext() != null)
                                        Toast.makeText(getApplicationContext(),"No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    try {
                                        if(swipeRefresh != null)
                                            swipeRefresh.setRefreshing(false);
                                    } catch (Exception e){}
                                }
                            }
                        }
                    }, 1000L);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // OkHttp calls onResponse for any HTTP response, including error status codes, so
            // reaching here resets the network failure count.
            feedRetries = 0;
            FeedPage obj = null;
            try{
                // The whole body is read as a string and parsed. Gson returns null for an empty
                // body, and in that case neither the retry path nor the display below runs.
                obj = new com.google.gson.Gson().fromJson(response.body().string() ,
                        FeedPage.class);
                feedParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException e) {
                // feed parse error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                feedParseRetries ++;
                                if(feedParseRetries<4){
                                    loadMedia(currentTag);
                                } else {
                                    if(progressBar != null && loadingText!= null){
                                        progressBar.setVisibility(View.GONE);
                                        paginationActive = false;
                                        pageRequestPending = false;
                                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if(getApplicationContext() != null)
                                            Toast.makeText(getApplicationContext(),"No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        try {
                                            if(swipeRefresh != null)
                                                swipeRefresh.setRefreshing(false);
                                        } catch (Exception e){}
                                    }
                                }
                            }
                        }, 1000L);
                    }
                });
            }
            // Parsing ran on the network thread. Only the display step moves to the UI thread.
            if (obj != null) {
                final FeedPage feedPage = obj;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedPage(feedPage);
                    }
                });
            }



        }
    }

    /**
     * Handles next pages for non-bookmark feeds. Each retry builds a fresh request with the
     * current maxId. pageRequestPending stays true while retrying, so scrolling cannot start a
     * competing request.
     */
    class PagedMediaCallback implements okhttp3.Callback{

        /**
         * Carries the parsed page to the UI thread, where appendFeedPage runs.
         */
        class AppendPageRunnable implements Runnable{
            final FeedPage page;

            AppendPageRunnable(FeedPage page) {
                this.page = page;
            }

            @Override
            public void run() {
                appendFeedPage(page);
            }
        }
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tagFeedRetries ++;
                            // Failures 1 to 3 resend the same page request one second later, and
                            // the fourth gives up.
                            if(tagFeedRetries < 4){
                                if(MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null){
                                    // The callback is chosen again from bookmarks, so a retried
                                    // request keeps the parser its feed type needs.
                                    MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                                            (hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):(tagged?Api.ApiClient.taggedFeedUrl(ownerPk):Api.ApiClient.tagFeedUrl(currentTag))))))
                                                    +
                                                    "?max_id=" + Api.ApiClient.encode(maxId)).get().build())).
                                            enqueue(bookmarks?new TagFeedCallback():new PagedMediaCallback());
                                }
                            } else {
                                // Giving up releases the guard while leaving maxId unchanged, so
                                // scrolling to the end again retries the same page.
                                if(loadingSpinner != null) {
                                    loadingSpinner.setVisibility(View.GONE);
                                    paginationActive = false;
                                    pageRequestPending = false;
                                    if(getApplicationContext() != null)
                                        Toast.makeText(getApplicationContext(),"No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000L);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any HTTP response resets the next-page network failure count.
            tagFeedRetries = 0;
            FeedPage obj = null;
            try{
                obj = new com.google.gson.Gson().fromJson(response.body().string() , FeedPage.class);
                tagFeedParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tagFeedParseRetries ++;
                                // Parse failures get the same three delayed retries as network
                                // failures, using their own counter.
                                if(tagFeedParseRetries<4){
                                    if(MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null){
                                        MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                                                (hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):(tagged?Api.ApiClient.taggedFeedUrl(ownerPk):Api.ApiClient.tagFeedUrl(currentTag))))))
                                                        + "?max_id=" + Api.ApiClient.encode(maxId)).get().build())).
                                                enqueue(bookmarks?new TagFeedCallback():new PagedMediaCallback());
                                    }
                                } else {
                                    if(loadingSpinner != null) {
                                        loadingSpinner.setVisibility(View.GONE);
                                        paginationActive = false;
                                        pageRequestPending = false;
                                        if(getApplicationContext() != null)
                                            Toast.makeText(getApplicationContext(),"No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000L);
                    }
                });
            }
            if (obj != null) {
                final FeedPage feedPage = obj;
                // A null parse result, for example from an empty body, appends nothing and leaves
                // the guard set.
                runOnUiThread(new AppendPageRunnable(feedPage));
            }
        }
    }

/**
 * Handles next pages for bookmark collections. It parses a FeedResponse and appends through
 * appendFeed, sharing the next-page counters with PagedMediaCallback.
 */
class TagFeedCallback implements okhttp3.Callback{
    @Override
    public void onFailure(Call call, IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tagFeedRetries ++;
                        // Failures 1 to 3 resend the page request one second later, and the fourth
                        // releases the guard and shows a toast.
                        if(tagFeedRetries < 4){
                            if(MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null){
                                MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                                        (hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):(tagged?Api.ApiClient.taggedFeedUrl(ownerPk):Api.ApiClient.tagFeedUrl(currentTag))))))
                                                + "?max_id=" + Api.ApiClient.encode(maxId)).get().build())).
                                        enqueue(bookmarks?new TagFeedCallback():new PagedMediaCallback());
                            }
                        } else {
                            if(loadingSpinner != null) {
                                loadingSpinner.setVisibility(View.GONE);
                                paginationActive = false;
                                pageRequestPending = false;
                                if(getApplicationContext() != null)
                                    Toast.makeText(getApplicationContext(),"No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, 1000L);
            }
        });
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Reached for any HTTP response, so the network failure count starts over.
        tagFeedRetries = 0;
        FeedResponse obj = null;
        try{
            obj = new com.google.gson.Gson().fromJson(response.body().string() , FeedResponse.class);
            tagFeedParseRetries = 0;
        } catch (com.google.gson.JsonSyntaxException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tagFeedParseRetries ++;
                            if(tagFeedParseRetries<4){
                                if(MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null){
                                    // This retry builds its URL from location, popular, archived,
                                    // collection or hashtag only, with the encoded cursor
                                    // appended.
                                    MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(
                                            (hasPlace?Api.ApiClient.locationFeedUrl(locId):(popular?Api.ApiClient.popularFeedUrl():(archived?Api.ApiClient.archivedFeedUrl():(bookmarks?Api.ApiClient.collectionFeedUrl(collectionId):Api.ApiClient.tagFeedUrl(currentTag)))))
                                                    + "?max_id=" + Api.ApiClient.encode(maxId)).get().build())).
                                            enqueue(bookmarks?new TagFeedCallback():new PagedMediaCallback());
                                }
                            } else {
                                // After the fourth parse failure, the spinner is hidden and
                                // scrolling to the end can request the page again.
                                if(loadingSpinner != null) {
                                    loadingSpinner.setVisibility(View.GONE);
                                    paginationActive = false;
                                    pageRequestPending = false;
                                    if(getApplicationContext() != null)
                                        Toast.makeText(getApplicationContext(),"No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000L);
                }
            });
        }
        if (obj != null) {
            final FeedResponse feedPage = obj;
            runOnUiThread(new AppendFeedRunnable(feedPage));
        }
    }

    /**
     * Carries a parsed bookmark page to the UI thread, where appendFeed runs.
     */
    class AppendFeedRunnable implements Runnable{
        final FeedResponse feed;

        AppendFeedRunnable(FeedResponse feed) {
            this.feed = feed;
        }

        @Override
        public void run() {
            appendFeed(feed);
        }
    }
}
/**
 * Handles the first page of a bookmark collection. It parses a FeedResponse and displays it
 * through showFeed, sharing its retry counters with MediaCallback.
 */
class FeedCallback implements okhttp3.Callback{
    @Override
    public void onFailure(Call call, IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        feedRetries ++;
                        // Failures 1 to 3 reload the first page through loadMedia one second
                        // later, and the fourth shows the error message.
                        if(feedRetries<4){
                            loadMedia(currentTag);
                        } else {
                            if(progressBar != null && loadingText!= null){
                                progressBar.setVisibility(View.GONE);
                                paginationActive = false;
                                pageRequestPending = false;
                                loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                if(getApplicationContext() != null)
                                    Toast.makeText(getApplicationContext(),"No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                try {
                                    if(swipeRefresh != null)
                                        swipeRefresh.setRefreshing(false);
                                } catch (Exception e){}
                            }
                        }
                    }
                }, 1000L);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Any HTTP response, including an error status, resets the network failure count.
        feedRetries = 0;
        FeedResponse obj = null;
        try{
            obj = new com.google.gson.Gson().fromJson(response.body().string() ,
                    FeedResponse.class);
            feedParseRetries = 0;
        } catch (com.google.gson.JsonSyntaxException e) {
            // feed parse error
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            feedParseRetries ++;
                            // A malformed body is refetched up to three times before the error
                            // message replaces the grid.
                            if(feedParseRetries<4){
                                loadMedia(currentTag);
                            } else {
                                if(progressBar != null && loadingText!= null){
                                    progressBar.setVisibility(View.GONE);
                                    paginationActive = false;
                                    pageRequestPending = false;
                                    loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if(getApplicationContext() != null)
                                        Toast.makeText(getApplicationContext(),"No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    try {
                                        if(swipeRefresh != null)
                                            swipeRefresh.setRefreshing(false);
                                    } catch (Exception e){}
                                }
                            }
                        }
                    }, 1000L);
                }
            });
        }
        // Only a non-null parse result is shown. The hand-off runs on the UI thread.
        if (obj != null) {
            final FeedResponse feedPage = obj;
            runOnUiThread(new ShowFeedRunnable(feedPage));
        }
    }

    /**
     * Carries a parsed collection page to the UI thread, where showFeed runs.
     */
    class ShowFeedRunnable implements Runnable{
        final FeedResponse feed;

        ShowFeedRunnable(FeedResponse feed) {
            this.feed = feed;
        }

        @Override
        public void run() {
            showFeed(feed);
        }
    }
}

    /**
     * Number of counted events before a native ad is placed, from the "showMyNativeAdAfter"
     * preference with a default of 3.
     */
    int showNativeAdAfter;
    /**
     * Whether the current dialog's container holds a freshly placed native ad; the download button
     * checks it before expanding.
     */
    boolean nativeAdShown;
    /**
     * Increments a persisted counter at creation and on each dialog dismissal. With the default
     * threshold of 3, stored values 0 to 3 just increase. A stored 4 places an ad and resets the
     * count to 0 before incrementing to 1, so an ad comes on the fifth call and then every fourth.
     * If no ad could be placed, the counter keeps growing and every later call tries again.
     */
    private void updateNativeAdCount(){
        if(!adsHidden){
            // Cleared on every call so only an ad placed during this call gets expanded.
            nativeAdShown = false;
            int adCount = prefs.getInt("nativeAdCount",0);
            if(adCount > showNativeAdAfter) {
                boolean isAdShown = showNextNativeAd();
                adCount = isAdShown ? 0 : adCount;
            }
            adCount++;
            prefsEditor.putInt("nativeAdCount", adCount);
            // commit writes synchronously, so the count survives even if the activity ends right
            // after.
            prefsEditor.commit();
        }
    }

    /**
     * Places the next ad in rotation into the dialog's container and returns whether one was
     * placed. The index moves forward before use: with three ads and a restored index of 0, the
     * first ad shown is index 1.
     */
    private boolean showNextNativeAd(){
        if(nativeAds != null && nativeAds.size() > 0){
            adIndex += 1;
            // Reaching the end wraps to 0 without saving. The stored "adCount" then keeps the
            // previous index, and the next launch resumes from there.
            if(adIndex >= nativeAds.size()){
                adIndex = 0;
            } else {
                prefsEditor.putInt("adCount",adIndex);
                prefsEditor.commit();
            }
            AdItem nadItem = nativeAds.get(adIndex);
            String adUrl = nadItem.imageUrl;
            adClickUrl = nadItem.link;
            // Colour value 0 is fully transparent, replacing any background left by
            // hideAdContainer.
            adContainer.setBackgroundColor(0);
            // Clears the previous ad so the container holds one ad view at a time.
            adContainer.removeAllViews();
            View myNativeAdView = LayoutInflater.from(this).inflate(R.layout.r_my_native, adContainer, false);
            adContainer.addView(myNativeAdView);
            myNativeAdView.findViewById(R.id.btnHide).setOnClickListener(this);
            ImageView adImage = (ImageView) myNativeAdView.findViewById(R.id.ivAd);
            ImageView ivAdIcon = (ImageView) myNativeAdView.findViewById(R.id.ivAdIcon);
            TextView tvAppName = (TextView) myNativeAdView.findViewById(R.id.tvAppName);
            TextView tvDesc = (TextView) myNativeAdView.findViewById(R.id.tvDesc);
            tvAppName.setText(nadItem.appName);
            tvDesc.setText(nadItem.description);
            ShineButton btnInstall = (ShineButton) myNativeAdView.findViewById(R.id.btnInstall);
            btnInstall.setOnClickListener(this);
            tvAppName.setTypeface(AppFonts.typeface);
            tvDesc.setTypeface(AppFonts.typeface);
            btnInstall.setText(nadItem.buttonText);
            com.squareup.picasso.Picasso.with(getApplicationContext()).load(nadItem.iconUrl).into(ivAdIcon);
            com.squareup.picasso.Picasso.with(getApplicationContext()).load(adUrl).into(adImage);
            // For "Read more", "Visit" and "Sign up" ads, only the button is clickable, and
            // onClick opens their link directly. For any other label, the whole container also
            // opens the ad.
            if(!nadItem.buttonText.equalsIgnoreCase("Read more") && !nadItem.buttonText.equalsIgnoreCase("Visit") && !nadItem.buttonText.equalsIgnoreCase("Sign up")){
                adContainer.setOnClickListener(this);
            } else adContainer.setOnClickListener(null);

            nativeAdShown = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        // One handler serves the dialog's Done and View buttons, the native ad's install button,
        // container and hide button. Each dismissing branch also collapses the ad container.
        switch (view.getId()) {
            case R.id.btnInstall:
            case R.id.llAd:
                downloadDialog.dismiss();
                adContainer.setVisibility(View.GONE);
                // A click on the container is not a Button, so it always goes through
                // AppFonts.openAdLink. A Button uses its label to choose between a plain
                // ACTION_VIEW of the link and openAdLink.
                if(view instanceof Button){
                    String adButtonLabel = ((Button)view).getText().toString();
                    if(adButtonLabel.equalsIgnoreCase("Read more") || adButtonLabel.equalsIgnoreCase("Visit") || adButtonLabel.equalsIgnoreCase("Sign up")){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl)));
                    } else {
                        AppFonts.openAdLink(this, AppFonts.parseAdLink(adClickUrl));
                    }
                } else {
                    AppFonts.openAdLink(this, AppFonts.parseAdLink(adClickUrl));
                }
                break;
            case R.id.btnDone:
                downloadDialog.dismiss();
                adContainer.setVisibility(View.GONE);
                // After a finished download, Done offers the rating dialog.
                DialogUtils.showCustomRateDialog(TagAct.this, prefs);
                break;
            case R.id.btnView:
                downloadDialog.dismiss();
                adContainer.setVisibility(View.GONE);
                startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
                break;
            case R.id.btnHide:
                hideAdContainer();
                break;
        }
    }

    /**
     * Sets the height to 0 as well as hiding the container, so a later expandAdContainer grows it
     * from nothing. The ad views are removed until showNextNativeAd places new ones.
     */
    public void hideAdContainer(){
        adContainer.getLayoutParams().height = 0;
        adContainer.requestLayout();
        adContainer.setBackgroundResource(R.drawable.shape_transparent);
        adContainer.setVisibility(View.GONE);
        adContainer.removeAllViews();
    }

    /**
     * Counts item clicks in a persisted counter. With showAdAfter at 1, a stored 0 becomes 1 with
     * no ad, and a stored 1 resets to 0 and shows the interstitial. This gives an ad on every
     * second click. The reset happens even when no interstitial is loaded, so that turn is
     * skipped.
     */
    public void incrementAdShowCount(){
        int adSHowCount = prefs.getInt("adShowCount",0);
        if(adSHowCount < showAdAfter){
            adSHowCount ++;
            prefsEditor.putInt("adShowCount",adSHowCount);
            prefsEditor.commit();
        } else {
            prefsEditor.putInt("adShowCount",0);
            prefsEditor.commit();
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Grows the ad container from 0 to the screen height minus the dialog margin over 100 ms. For
     * example, with a 1920 px screen and a 400 px margin, the height is 760 at the halfway point
     * and 1520 at the end.
     */
    public void expandAdContainer() {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Frames can arrive after the activity is gone, so resizing stops once it is
                // destroyed.
                if(!isActivityDestroyed()){
                    adContainer.getLayoutParams().height = (int) ((AppFonts.screenHeight - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                    adContainer.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(100); // in ms
        adContainer.startAnimation(a);
        // Made visible right after the animation starts so the growth is seen from the first
        // frame.
        adContainer.setVisibility(View.VISIBLE);

    }

}
