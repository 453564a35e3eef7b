/*
 * Shows one account's posts, its tagged posts or its saved feed as a three-column grid, loads it
 * page by page over OkHttp, and maps each post into a DownloadRequest row. The arguments bundle
 * picks the source. loadFirstPage replaces the list through FeedLoadCallback or
 * BookmarkLoadCallback, and scrolling to the last cell calls loadNextPage, which appends through
 * FeedPageCallback or BookmarkPageCallback. Each request carries the maxId cursor saved from the
 * previous page. Every callback parses on the OkHttp thread, schedules any retry on the main
 * thread after one second, and hands a parsed page to a Runnable that converts nodes and updates
 * the adapter on the main thread. The loading flag and maxId decide whether scrolling may ask for
 * another page, and selection state is mirrored into IAct.instance.
 */
package com.garvinix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.cusomAdapters.ClickListeners;
import com.cusomAdapters.FeedAdapter2;
import com.cusomAdapters.GridSpacingDecoration;
import com.cusomAdapters.NpaGridLayoutManager;
import com.listeners.CheckedListener;
import com.gallebex.AlbumDetailsAct;
import com.gallebex.IAct;
import com.gallebex.MovieDetailsAct;
import com.gallebex.MyApplication;
import com.gallebex.PhotoDetailsAct;
import com.gallebex.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import vv.ddcc.AlbumPhoto;
import vv.ddcc.Api;
import vv.ddcc.AppFonts;
import vv.ddcc.Caption;
import vv.ddcc.Carousel;
import vv.ddcc.DownloadRequest;
import vv.ddcc.FeedPage;
import vv.ddcc.FeedResponse;
import vv.ddcc.Frame;
import vv.ddcc.MediaCandidates;
import vv.ddcc.MediaNode;
import vv.ddcc.MediaUrl;

/**
 * Receives item clicks from FeedAdapter2 through ClickListeners.ItemClickListener, and onItemClick
 * uses the reported position directly as an index into items.
 */
public class FeedFragment extends Fragment implements ClickListeners.ItemClickListener {

    FeedAdapter2 adapter;
    /**
     * Rows shown by the grid. A first page replaces it with a new list, and a next page extends it
     * in place. onItemClick reads it by adapter position, so it must stay in step with what the
     * adapter displays.
     */
    ArrayList<DownloadRequest> items = new ArrayList<>();
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Shown while a first page loads. It is hidden when that page is applied, and also when the
     * first-page callbacks give up.
     */
    SmoothProgressBar progressBar;
    /**
     * Shown during both first-page and next-page requests. It is hidden when any page is applied
     * or when a next-page callback gives up.
     */
    CircularProgressBar loadingBar;
    /**
     * Shows "No Items" for an empty list, or the failure text written when first-page retries give
     * up.
     */
    TextView emptyText;

    /**
     * Built on the first onCreateView and then reused, so later calls return the same tree and the
     * initial loadFirstPage runs only once.
     */
    View rootView;
    /**
     * While loading is true the scroll listener requests no page. loadNextPage sets it, and it is
     * cleared when rows are applied or when a retry chain gives up. refreshing is set by
     * loadFirstPage and cleared on first-page give-up or in replaceBookmarkItems.
     */
    boolean loading, refreshing;
    /**
     * Cursor taken from the last applied page's getNextMaxId and sent as max_id on the next page
     * request. While it is null the scroll listener never calls loadNextPage, so a page that
     * reports no next id ends paging.
     */
    String maxId;
    /**
     * Account id read from the arguments. It goes into the posts and tagged URLs, while the saved
     * feed URL is built without it.
     */
    String selfId;

    /**
     * Application context stored in onCreate and used for the adapter, the grid layout manager,
     * toasts and the detail intents.
     */
    Context context;
    /**
     * Both come from the arguments. Every URL expression tests bookmarksOnly first, so it wins
     * when both are true; it also decides whether FeedResponse or FeedPage callbacks are used.
     */
    boolean bookmarksOnly, taggedOnly;

    /**
     * Retry counters. Each is bumped after a 1000 ms delay and the request is retried while the
     * counter is below 4. So failures 1, 2 and 3 retry and the fourth gives up, for at most four
     * attempts. A fail counter resets when any response arrives; a parse counter resets when a
     * body parses; each resets when it gives up, so a later request gets its retries again.
     */
    private int loadParseRetries, pageParseRetries, feedParseRetries;
    private int loadFailRetries, pageFailRetries, feedFailRetries;


    /**
     * Requests the page after maxId for the current source. It does nothing when loadingBar isn't
     * built yet or the application instance is missing, leaving loading as it was. loading is set
     * before the request is enqueued so scroll events arriving meanwhile don't start a second
     * request. Saved-feed pages go to BookmarkPageCallback, and posts or tagged pages go to
     * FeedPageCallback.
     */
    private void loadNextPage() {
        if (loadingBar != null) {
            if (MyApplication.getInstance() != null) {
                loading = true;
                loadingBar.setVisibility(View.VISIBLE);
                // The URL is the source's base URL plus "?max_id=" and the encoded cursor, for
                // example postsUrl(selfId) + "?max_id=" + encode(maxId). The request is signed
                // before being enqueued, and OkHttp runs the callback on its own thread, not the
                // main thread.
                MyApplication.getInstance().getHttpClient()
                        .newCall(Api.ApiClient.sign(new Request.Builder()
                                .url((bookmarksOnly ? Api.ApiClient.savedFeedUrl() : taggedOnly ? Api.ApiClient.taggedFeedUrl(selfId) : Api.ApiClient.postsUrl(selfId)) + "?max_id=" + Api.ApiClient.encode(maxId))
                                .get().build())
                        ).enqueue(bookmarksOnly ? new BookmarkPageCallback() : new FeedPageCallback());
            }
        }
    }

    /**
     * Handles next pages for the posts and tagged sources, parsed as FeedPage. Network failures
     * count in feedFailRetries and parse failures in feedParseRetries. Both retry by building the
     * same URL again rather than calling loadNextPage, so loading stays true and loadingBar stays
     * visible across retries.
     */
    class FeedPageCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                // The retry is scheduled from the main thread because new Handler() binds to the
                // looper of the thread that creates it, and the OkHttp callback thread has no
                // looper. The delayed runnable therefore also runs on the main thread, where
                // toasts and view changes are allowed. With no activity attached, nothing is
                // scheduled and the counter keeps its value.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each retry waits 1000 ms, so three retries add about three seconds of
                        // delay on top of the request times before the user sees the toast.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The counter rises only when the delayed runnable actually runs,
                                // so a failure arriving while the fragment has no activity is not
                                // counted.
                                feedFailRetries++;
                                if (feedFailRetries < 4) {
                                    // The URL expression is evaluated again here, so the retry
                                    // uses the maxId and source flags as they are at retry time.
                                    // The retry is skipped when the application instance or its
                                    // client is missing.
                                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                        MyApplication.getInstance().getHttpClient()
                                                .newCall(Api.ApiClient.sign(new Request.Builder()
                                                        .url((bookmarksOnly ? Api.ApiClient.savedFeedUrl() : taggedOnly ? Api.ApiClient.taggedFeedUrl(selfId) : Api.ApiClient.postsUrl(selfId)) + "?max_id=" + Api.ApiClient.encode(maxId))
                                                        .get().build())
                                                ).enqueue(new FeedPageCallback());
                                    }
                                } else {
                                    // Giving up clears loading, so a later scroll to the bottom
                                    // can ask for the same maxId again. The flags and toast are
                                    // applied only if loadingBar exists.
                                    feedFailRetries = 0;
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        if (context != null) {
                                            Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Stays null when the body fails to parse, which skips the hand-off to the main thread
            // at the end of this method.
            FeedPage feedPage = null;
            // Any response, even one with an error HTTP status, reaches onResponse and so clears
            // the network-failure budget.
            feedFailRetries = 0;
            try {
                // string() reads the whole body and can throw IOException, which onResponse passes
                // on to OkHttp. Only JsonSyntaxException is caught here. An empty body makes Gson
                // return null, which also leaves feedPage null.
                feedPage = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
                feedParseRetries = 0;

            } catch (com.google.gson.JsonSyntaxException ex) {
                // Malformed JSON is retried with the same delayed main-thread scheme as a network
                // failure, but counted in feedParseRetries.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    feedParseRetries++;
                                    if (feedParseRetries < 4) {
                                        if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                            MyApplication.getInstance().getHttpClient()
                                                    .newCall(Api.ApiClient.sign(new Request.Builder()
                                                            .url((bookmarksOnly ? Api.ApiClient.savedFeedUrl() : taggedOnly ? Api.ApiClient.taggedFeedUrl(selfId) : Api.ApiClient.postsUrl(selfId)) + "?max_id=" + Api.ApiClient.encode(maxId))
                                                            .get().build())
                                                    ).enqueue(new FeedPageCallback());
                                        }
                                    } else {
                                        feedParseRetries = 0;
                                        if (loadingBar != null) {
                                            loadingBar.setVisibility(View.GONE);
                                            refreshing = false;
                                            loading = false;
                                            if (context != null) {
                                                Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }

            // The page is applied on the main thread. When getActivity() returns null the page is dropped.
            if (getActivity() != null && feedPage != null) {
                getActivity().runOnUiThread(new FeedPageRunnable(feedPage));
            }
        }


        /**
         * Carries a parsed page to the main thread, where appendItems may touch the adapter and
         * views.
         */
        class FeedPageRunnable implements Runnable {
            final FeedPage response;

            FeedPageRunnable(FeedPage response) {
                this.response = response;
            }

            @Override
            public void run() {
                try {
                    // appendItems declares IOException; if one is thrown it is printed and the
                    // page is dropped, leaving loading as it was.
                    appendItems(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }


    }

    /**
     * Handles next pages for the saved feed, parsed as FeedResponse. Both kinds of retry call
     * loadNextPage, which shows loadingBar again, sets loading again and picks this callback again
     * because bookmarksOnly is unchanged. Network failures count in pageFailRetries, the same
     * counter FeedLoadCallback uses and resets.
     */
    class BookmarkPageCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The count rises on the main thread after the delay, and the
                                // fourth failure in a row gives up.
                                pageFailRetries++;
                                if (pageFailRetries < 4) {
                                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                        // loadNextPage rebuilds the request from the current
                                        // maxId, so the retry asks for the same page as the failed
                                        // call.
                                        loadNextPage();
                                    }
                                } else {
                                    // Resetting gives the next page request a full retry budget;
                                    // clearing loading lets scrolling trigger it.
                                    pageFailRetries = 0;
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        if (context != null) {
                                            Toast.makeText(context, "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Stays null when the body fails to parse, so nothing is applied below.
            FeedResponse bookMarkResponse = null;
            // Any response, whatever its status, ends the run of network failures.
            pageFailRetries = 0;
            try {
                // Saved-feed pages are parsed as FeedResponse, whose entries wrap the post and are
                // unwrapped later with getMedia().
                bookMarkResponse = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
                pageParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException ex) {
                // With no activity there is no thread to schedule the retry on, so the method
                // returns and the failed page is neither retried nor applied.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageParseRetries++;
                                if (pageParseRetries < 4) {
                                    // The retry goes through loadNextPage, which sets loading and
                                    // shows loadingBar again before requesting the same maxId.
                                    loadNextPage();
                                } else {
                                    pageParseRetries = 0;
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        if (context != null) {
                                            Toast.makeText(context, "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // A parsed page is applied only while the fragment still has an activity; otherwise it
            // is dropped.
            if (bookMarkResponse != null) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new BookmarkPageRunnable(bookMarkResponse));
                }
            }

        }

        /**
         * Carries a saved-feed page to the main thread for appendBookmarkItems.
         */
        class BookmarkPageRunnable implements Runnable {
            final FeedResponse response;

            BookmarkPageRunnable(FeedResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                try {
                    appendBookmarkItems(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }


    }

    /**
     * Handles first pages for the posts and tagged sources, parsed as FeedPage. Retries go through
     * loadFirstPage, which shows both bars again. On the fourth failure it hides progressBar,
     * writes the failure text into emptyText, shows a toast and stops the swipe spinner. It counts
     * in pageFailRetries and pageParseRetries, the same counters BookmarkPageCallback uses.
     */
    class FeedLoadCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageFailRetries++;
                                if (pageFailRetries < 4) {
                                    // loadFirstPage requests the page with no max_id and enqueues
                                    // a fresh FeedLoadCallback.
                                    loadFirstPage();
                                } else {
                                    pageFailRetries = 0;
                                    // The give-up steps run only when both progressBar and
                                    // emptyText exist; otherwise only the counter is reset.
                                    if (progressBar != null && emptyText != null) {
                                        progressBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (context != null) {
                                            Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }

                                        // Stops the spinner that a swipe gesture started; an
                                        // exception from it is ignored so the other give-up steps
                                        // still stand.
                                        try {
                                            if (refreshLayout != null) {
                                                refreshLayout.setRefreshing(false);
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            FeedPage feedPage = null;
            // Any response clears the network-failure run, even if its body then fails to parse.
            pageFailRetries = 0;
            try {
                // The whole body is read as a string and mapped by Gson; an empty body yields null
                // and nothing is applied.
                feedPage = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
                pageParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException ex) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pageParseRetries++;
                                    if (pageParseRetries < 4) {
                                        // A parse failure requests the first page again rather
                                        // than reusing this response.
                                        loadFirstPage();
                                    } else {
                                        pageParseRetries = 0;
                                        if (progressBar != null && emptyText != null) {
                                            progressBar.setVisibility(View.GONE);
                                            refreshing = false;
                                            loading = false;
                                            emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                            if (context != null) {
                                                Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                            }

                                            try {
                                                if (refreshLayout != null) {
                                                    refreshLayout.setRefreshing(false);
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            // The page is applied on the main thread, and only while an activity is attached.
            if (getActivity() != null && feedPage != null) {
                getActivity().runOnUiThread(new FeedLoadRunnable(feedPage));
            }

        }
        /**
         * Runs replaceBookmarkItems on the main thread, which replaces the list with this
         * FeedPage; an IOException is printed and the page is dropped.
         */
        class FeedLoadRunnable implements Runnable {
            final FeedPage response;

            FeedLoadRunnable(FeedPage response) {
                this.response = response;
            }

            @Override
            public void run() {
                try {
                    replaceBookmarkItems(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Handles first pages for the saved feed, parsed as FeedResponse. It uses its own
     * loadFailRetries and loadParseRetries, which no other callback touches. Retries and the
     * give-up path work the same way as in FeedLoadCallback.
     */
    class BookmarkLoadCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Counted on the main thread after the one-second delay; the
                                // fourth failure in a row shows the failure text.
                                loadFailRetries++;
                                if (loadFailRetries < 4) {
                                    // loadFirstPage enqueues a fresh BookmarkLoadCallback while
                                    // bookmarksOnly stays true.
                                    loadFirstPage();
                                } else {
                                    loadFailRetries = 0;
                                    if (progressBar != null && emptyText != null) {
                                        progressBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (context != null) {
                                            Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        // Stops the swipe spinner, ignoring any exception it
                                        // throws.
                                        try {
                                            if (refreshLayout != null) {
                                                refreshLayout.setRefreshing(false);
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            FeedResponse bmResponse = null;
            // A response of any status resets the network-failure run.
            loadFailRetries = 0;
            try {
                // Parsed as FeedResponse, whose entries wrap their post and are unwrapped in
                // replaceItems.
                bmResponse = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
                loadParseRetries = 0;

            } catch (com.google.gson.JsonSyntaxException ex) {
                // Without getActivity() no retry is scheduled, and this returns before the null check below.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadParseRetries++;
                                if (loadParseRetries < 4) {
                                    loadFirstPage();
                                } else {
                                    loadParseRetries = 0;
                                    if (progressBar != null && emptyText != null) {
                                        progressBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (context != null) {
                                            Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        try {
                                            if (refreshLayout != null) {
                                                refreshLayout.setRefreshing(false);
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // Both the parse result and an attached activity are needed before the page is
            // applied.
            if (bmResponse != null && getActivity() != null) {
                getActivity().runOnUiThread(new BookmarkLoadRunnable(bmResponse));
            }

        }

        /**
         * Runs replaceItems, which unwraps each entry with getMedia() and replaces the whole list.
         */
        class BookmarkLoadRunnable implements Runnable {
            final FeedResponse response;

            BookmarkLoadRunnable(FeedResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                replaceItems(response);
            }
        }
    }


    /**
     * Builds a new list from a first saved-feed page and swaps it in. It returns with no change
     * when the adapter, emptyText, progressBar or loadingBar is missing, as before onCreateView
     * has built them. Ranked items come before ordinary items in the result, and maxId is taken
     * from the response so the next scroll asks for the page after this one.
     */
    private void replaceItems(FeedResponse reponse) {
        if (adapter == null || emptyText == null || progressBar == null || loadingBar == null) {
            return;
        }
        ArrayList<DownloadRequest> newItems = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        // Both getRankedItems and getItems must return lists, because ArrayList.addAll throws
        // NullPointerException on null.
        nodes.addAll(reponse.getRankedItems());
        nodes.addAll(reponse.getItems());

        MediaCandidates candidates;
        List<MediaUrl> mediaUrls;
        MediaUrl mediaUrl, videoUrl;
        DownloadRequest dr;
        for (MediaNode mediaNode : nodes) {
            // Each entry here wraps the media; getMedia() gives the node that holds URLs, owner
            // and counts.
            MediaNode onlyStory = mediaNode.getMedia();
            // A single post uses its own image versions; an album overrides them just below.
            candidates = onlyStory.getImageVersions();

            List<Carousel> carousel = onlyStory.getCarouselMedia();
            boolean isAlbum = false;
            // An album takes its cover from the first carousel entry, so a carousel list must be
            // non-empty or get(0) throws.
            if (carousel != null) {
                candidates = carousel.get(0).getImageVersions();
                isAlbum = true;
            }
            // A post with no image candidates is skipped and produces no row.
            if (candidates != null) {

                mediaUrls = candidates.getCandidates();
                // The first and the last candidate go to DownloadRequest. With three candidates
                // that is index 0 and index 2; with one candidate both are the same entry; an
                // empty list throws here.
                mediaUrl = mediaUrls.get(0);
                videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                // getVideoVersions must return a list here, not null. A non-empty list marks the
                // post as a video, and its first frame supplies the URL, width and height.
                List<Frame> frames = onlyStory.getVideoVersions();
                if (frames.size() > 0) {
                    //we have a video
                    dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), frames.get(0).getUrl());
                    dr.type = 1;
                    // File names join username and pk, for example name_42.mp4 for a video and
                    // name_42.jpg for a photo.
                    dr.fileName = onlyStory.getUser().getUsername() + "_" + onlyStory.pk() + ".mp4";
                    // The value is turned into text and parsed back, so it must print as a plain
                    // integer such as 640; a value printing as 640.0 would throw
                    // NumberFormatException.
                    dr.width = Integer.parseInt(frames.get(0).getWidth() + "");
                    dr.height = Integer.parseInt(frames.get(0).getHeight() + "");
                } else {
                    dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), null);
                    dr.fileName = onlyStory.getUser().getUsername() + "_" + onlyStory.pk() + ".jpg";
                }
                Caption caption = onlyStory.getCaption();
                // A post with no caption gets an empty string rather than null.
                dr.caption = caption != null ? caption.getText() : "";
                // Counts are kept as text built by string concatenation, so 12 becomes "12".
                dr.likeCount = onlyStory.getLikeCount() + "";
                dr.shortCode = onlyStory.getCode();
                dr.commentCount = onlyStory.getCommentCount() + "";
                // Every path takes userId from getUser().pk.
                dr.userId = onlyStory.getUser().pk;
                dr.username = onlyStory.getUser().getUsername();
                dr.profilePicUrl = onlyStory.getUser().getProfilePicUrl();
                dr.fullName = onlyStory.getUser().getFullName();
                dr.viewCount = onlyStory.getViewCount();
                dr.duration = onlyStory.duration();
                dr.playCount = onlyStory.playCount();
                dr.isAlbum = isAlbum;
                // An album sets type to 8 even when its first entry is a video; onItemClick
                // uses 8 to open the album screen.
                if (isAlbum) {

                    dr.type = 8;
                    dr.albumPhotos = new ArrayList<>();

                    boolean isVideo;
                    int counter = 0;
                    // Each carousel entry becomes one AlbumPhoto, numbered from 1 in carousel
                    // order. The number goes into the file name, so the second entry of post 42 by
                    // name becomes name_42_2.mp4 when it is a video and name_42_2.jpg otherwise.
                    for (Carousel mediaItem : carousel) {
                        counter++;
                        // Inside a carousel, an entry counts as a video when getVideoVersions() is
                        // non-null, while the top-level check above tests the list's size.
                        isVideo = mediaItem.getVideoVersions() != null;
                        List<MediaUrl> urls = mediaItem.getImageVersions().getCandidates();
                        AlbumPhoto photo = new AlbumPhoto(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), isVideo,
                                onlyStory.getUser().getUsername() + "_" + onlyStory.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                        );
                        if (isVideo) {
                            // A video entry also records the URL of its first video version.
                            photo.videoUrl = mediaItem.getVideoVersions().get(0).getUrl();
                        }
                        dr.albumPhotos.add(photo);
                    }
                }


                newItems.add(dr);

            }
        }

        // The new list replaces items outright, so rows from any earlier pages are discarded.
        items = newItems;
        emptyText.setVisibility(View.GONE);
        loading = false;
        adapter.setItems(items);
        // Saved for the scroll listener; a null next id stops further page requests.
        maxId = reponse.getNextMaxId();
        progressBar.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        // Shows "No Items" if no node produced a row, otherwise keeps the label hidden.
        updateEmptyState();
        // refreshLayout is assigned in the same onCreateView pass as the views checked at the top
        // of this method.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Appends a next user or tagged page to the current list. Nodes are mapped directly, without
     * getMedia(), and userId comes from getUser().pk.
     */
    private void appendItems(FeedPage feedPage) throws IOException {
        // When the view isn't built, the whole page is skipped, including the maxId update.
        if (adapter != null && items != null && loadingBar != null) {
            // maxId advances before the rows are built; a null next id means the scroll listener
            // stops asking.
            maxId = feedPage.getNextMaxId();
            ArrayList<DownloadRequest> newItems = new ArrayList<>();
            List<MediaNode> nodes = new ArrayList<>();
            nodes.addAll(feedPage.getRankedItems());
            nodes.addAll(feedPage.getItems());

            MediaCandidates candidates;
            List<MediaUrl> mediaUrls;
            MediaUrl mediaUrl, videoUrl;
            DownloadRequest dr;
            // FeedPage nodes are the posts themselves, so they are mapped without the getMedia()
            // unwrap.
            for (MediaNode mediaNode : nodes) {
                candidates = mediaNode.getImageVersions();

                List<Carousel> carousel = mediaNode.getCarouselMedia();
                boolean isAlbum = false;
                if (carousel != null) {
                    candidates = carousel.get(0).getImageVersions();
                    isAlbum = true;
                }
                if (candidates != null) {

                    mediaUrls = candidates.getCandidates();
                    mediaUrl = mediaUrls.get(0);
                    videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                    List<Frame> frames = mediaNode.getVideoVersions();
                    // As in replaceItems, getVideoVersions must return a list, and a non-empty one
                    // marks a video.
                    if (frames.size() > 0) {
                        //we have a video
                        dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), frames.get(0).getUrl());
                        dr.type = 1;
                        dr.fileName = mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + ".mp4";
                        dr.width = Integer.parseInt(frames.get(0).getWidth() + "");
                        dr.height = Integer.parseInt(frames.get(0).getHeight() + "");
                    } else {
                        dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), null);
                        dr.fileName = mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + ".jpg";
                    }
                    Caption caption = mediaNode.getCaption();
                    dr.caption = caption != null ? caption.getText() : "";
                    dr.likeCount = mediaNode.getLikeCount() + "";
                    dr.shortCode = mediaNode.getCode();
                    dr.commentCount = mediaNode.getCommentCount() + "";
                    dr.userId = mediaNode.getUser().pk;
                    dr.username = mediaNode.getUser().getUsername();
                    dr.profilePicUrl = mediaNode.getUser().getProfilePicUrl();
                    dr.fullName = mediaNode.getUser().getFullName();
                    dr.viewCount = mediaNode.getViewCount();
                    dr.duration = mediaNode.duration();
                    dr.playCount = mediaNode.playCount();
                    dr.isAlbum = isAlbum;
                    if (isAlbum) {

                        dr.type = 8;
                        dr.albumPhotos = new ArrayList<>();

                        boolean isVideo;
                        int counter = 0;
                        for (Carousel mediaItem : carousel) {
                            counter++;
                            isVideo = mediaItem.getVideoVersions() != null;
                            List<MediaUrl> urls = mediaItem.getImageVersions().getCandidates();
                            AlbumPhoto photo = new AlbumPhoto(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), isVideo,
                                    mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                            );
                            // Only carousel entries detected as video get a videoUrl, taken from
                            // their first video version.
                            if (isVideo) {
                                photo.videoUrl = mediaItem.getVideoVersions().get(0).getUrl();
                            }

                            dr.albumPhotos.add(photo);
                        }
                    }


                    newItems.add(dr);
                }
            }

            // New rows are added to the end of items in place. setLoaded() is called on the
            // adapter before notifyDataSetChanged() redraws the grid.
            items.addAll(newItems);
            // Clearing loading allows the scroll listener to request the following page.
            loading = false;
            adapter.setLoaded();
            adapter.notifyDataSetChanged();
            loadingBar.setVisibility(View.GONE);

        }
    }

    /**
     * Appends a next bookmark page. Like replaceItems, it unwraps each entry with getMedia() and
     * takes userId from getUser().pk.
     */
    private void appendBookmarkItems(FeedResponse response) throws IOException {
        // Nothing changes, maxId included, when the view isn't built.
        if (adapter != null && items != null && loadingBar != null) {
            maxId = response.getNextMaxId();
            ArrayList<DownloadRequest> newItems = new ArrayList<>();
            List<MediaNode> nodes = new ArrayList<>();
            nodes.addAll(response.getRankedItems());
            nodes.addAll(response.getItems());

            MediaCandidates candidates;
            List<MediaUrl> mediaUrls;
            MediaUrl mediaUrl, videoUrl;
            DownloadRequest dr;
            for (MediaNode mediaNode1 : nodes) {
                // getMedia() must return the wrapped post, since its result is dereferenced
                // straight away.
                MediaNode mediaNode = mediaNode1.getMedia();
                candidates = mediaNode.getImageVersions();

                List<Carousel> carousel = mediaNode.getCarouselMedia();
                boolean isAlbum = false;
                if (carousel != null) {
                    candidates = carousel.get(0).getImageVersions();
                    isAlbum = true;
                }
                // An entry whose post has no image candidates is skipped.
                if (candidates != null) {

                    mediaUrls = candidates.getCandidates();
                    mediaUrl = mediaUrls.get(0);
                    videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                    List<Frame> frames = mediaNode.getVideoVersions();
                    if (frames.size() > 0) {
                        //we have a video
                        dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), frames.get(0).getUrl());
                        dr.type = 1;
                        dr.fileName = mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + ".mp4";
                        dr.width = Integer.parseInt(frames.get(0).getWidth() + "");
                        dr.height = Integer.parseInt(frames.get(0).getHeight() + "");
                    } else {
                        dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), null);
                        dr.fileName = mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + ".jpg";
                    }
                    Caption caption = mediaNode.getCaption();
                    dr.caption = caption != null ? caption.getText() : "";
                    dr.likeCount = mediaNode.getLikeCount() + "";
                    dr.shortCode = mediaNode.getCode();
                    dr.commentCount = mediaNode.getCommentCount() + "";
                    dr.userId = mediaNode.getUser().pk;
                    dr.username = mediaNode.getUser().getUsername();
                    dr.profilePicUrl = mediaNode.getUser().getProfilePicUrl();
                    dr.fullName = mediaNode.getUser().getFullName();
                    dr.viewCount = mediaNode.getViewCount();
                    dr.duration = mediaNode.duration();
                    dr.playCount = mediaNode.playCount();
                    dr.isAlbum = isAlbum;
                    if (isAlbum) {

                        dr.type = 8;
                        dr.albumPhotos = new ArrayList<>();

                        boolean isVideo;
                        int counter = 0;
                        for (Carousel mediaItem : carousel) {
                            counter++;
                            isVideo = mediaItem.getVideoVersions() != null;
                            List<MediaUrl> urls = mediaItem.getImageVersions().getCandidates();
                            AlbumPhoto photo = new AlbumPhoto(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), isVideo,
                                    mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                            );
                            if (isVideo) {
                                photo.videoUrl = mediaItem.getVideoVersions().get(0).getUrl();
                            }

                            dr.albumPhotos.add(photo);
                        }
                    }


                    newItems.add(dr);
                }
            }

            // Saved-feed rows are appended to the existing list, so earlier pages stay on screen.
            items.addAll(newItems);
            // Clearing loading re-enables next-page requests from the scroll listener.
            loading = false;
            adapter.setLoaded();
            adapter.notifyDataSetChanged();
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list with a first user or tagged page. FeedPage nodes are mapped directly, and
     * userId comes from getUser().pk.
     */
    private void replaceBookmarkItems(FeedPage response) throws IOException {
        // Without the built views the first page is dropped, and maxId is not updated.
        if (adapter == null || emptyText == null || progressBar == null || loadingBar == null) {
            return;
        }
        // The cursor from this first page seeds the next scroll request, and a null cursor ends
        // paging.
        maxId = response.getNextMaxId();
        ArrayList<DownloadRequest> newItems = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        nodes.addAll(response.getRankedItems());
        nodes.addAll(response.getItems());

        MediaCandidates candidates;
        List<MediaUrl> mediaUrls;
        MediaUrl mediaUrl, videoUrl;
        DownloadRequest dr;
        for (MediaNode mediaNode : nodes) {
            candidates = mediaNode.getImageVersions();

            List<Carousel> carousel = mediaNode.getCarouselMedia();
            boolean isAlbum = false;
            if (carousel != null) {
                candidates = carousel.get(0).getImageVersions();
                isAlbum = true;
            }
            if (candidates != null) {

                mediaUrls = candidates.getCandidates();
                mediaUrl = mediaUrls.get(0);
                videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                List<Frame> frames = mediaNode.getVideoVersions();
                if (frames.size() > 0) {
                    //we have a video
                    dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), frames.get(0).getUrl());
                    dr.type = 1;
                    dr.fileName = mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + ".mp4";
                    dr.width = Integer.parseInt(frames.get(0).getWidth() + "");
                    dr.height = Integer.parseInt(frames.get(0).getHeight() + "");
                } else {
                    dr = new DownloadRequest(mediaUrl.getUrl(), videoUrl.getUrl(), null);
                    dr.fileName = mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + ".jpg";
                }
                Caption caption = mediaNode.getCaption();
                dr.caption = caption != null ? caption.getText() : "";
                dr.likeCount = mediaNode.getLikeCount() + "";
                dr.shortCode = mediaNode.getCode();
                dr.commentCount = mediaNode.getCommentCount() + "";
                dr.userId = mediaNode.getUser().pk;
                dr.username = mediaNode.getUser().getUsername();
                dr.profilePicUrl = mediaNode.getUser().getProfilePicUrl();
                dr.fullName = mediaNode.getUser().getFullName();
                dr.viewCount = mediaNode.getViewCount();
                dr.duration = mediaNode.duration();
                dr.playCount = mediaNode.playCount();
                dr.isAlbum = isAlbum;
                if (isAlbum) {

                    dr.type = 8;
                    dr.albumPhotos = new ArrayList<>();

                    boolean isVideo;
                    int counter = 0;
                    for (Carousel mediaItem : carousel) {
                        counter++;
                        isVideo = mediaItem.getVideoVersions() != null;
                        List<MediaUrl> urls = mediaItem.getImageVersions().getCandidates();
                        AlbumPhoto photo = new AlbumPhoto(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), isVideo,
                                mediaNode.getUser().getUsername() + "_" + mediaNode.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                        );
                        if (isVideo) {
                            photo.videoUrl = mediaItem.getVideoVersions().get(0).getUrl();
                        }

                        dr.albumPhotos.add(photo);
                    }
                }


                newItems.add(dr);
            }
        }

        // The list is replaced, so a swipe refresh discards every page loaded before it.
        items = newItems;
        adapter.setItems(items);
        loading = false;
        progressBar.setVisibility(View.GONE);
        // refreshing is cleared here once the page is applied.
        refreshing = false;
        loadingBar.setVisibility(View.GONE);
        updateEmptyState();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reads emptyText without a null check, so it is called only after the caller's own null
     * checks of the views.
     */
    private void updateEmptyState() {
        if (items.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setText("No Items");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the first page of the current source, with no max_id. It does nothing unless
     * progressBar exists and the application has an HTTP client, which also ends a retry chain
     * quietly. It shows both progress indicators and sets refreshing but leaves loading unchanged.
     * It is called from onCreateView, from the swipe gesture and from the first-page callbacks'
     * retries.
     */
    private void loadFirstPage() {
        if (progressBar != null && MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
            progressBar.setVisibility(View.VISIBLE);
            refreshing = true;
            loadingBar.setVisibility(View.VISIBLE);
            MyApplication.getInstance().getHttpClient()
                    .newCall(
                            Api.ApiClient.sign(
                                    new Request.Builder()
                                            .url(bookmarksOnly ? Api.ApiClient.savedFeedUrl() : taggedOnly ? Api.ApiClient.taggedFeedUrl(selfId) : Api.ApiClient.postsUrl(selfId))
                                            .get().build())
                    ).enqueue(bookmarksOnly ? new BookmarkLoadCallback() : new FeedLoadCallback());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Builds the view tree only once and caches it in rootView; later calls return the same
        // view without reloading. It inflates with a new inflater from the activity and a null
        // parent, ignoring the supplied inflater and container.
        if (rootView == null) {
            LayoutInflater inflater1 = LayoutInflater.from(getActivity());
            rootView = inflater1.inflate(R.layout.fp_feeds, null, false);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            // A swipe requests the first page again, which replaces the whole list when it
            // arrives.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadFirstPage();
                }
            });

            progressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            loadingBar = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            emptyText = (TextView) rootView.findViewById(R.id.tvLoading);
            emptyText.setTypeface(AppFonts.typeface);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

            // The adapter is given the items list created with the fragment; later pages either
            // replace that list or add to it.
            adapter = new FeedAdapter2(context, items);
            adapter.setOnItemClickListener(this);

            // Mirrors the adapter's selection state into IAct.instance; onResume() applies it again
            // later.
            adapter.setCheckedListener(new CheckedListener() {
                @Override
                public void onCheckedChanged(boolean checked) {
                    // Stores the state first so onResume can apply it again, then tells the host
                    // activity through IAct.instance.
                    selectionMode = checked;
                    IAct.instance.setSelectionMode(selectionMode);
                }
            });

            recyclerView.addItemDecoration(new GridSpacingDecoration(5));

            // Three columns. The layout manager is final so the scroll listener below can ask it
            // for visible children.
            final NpaGridLayoutManager lm = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(lm);
            // setHasFixedSize tells RecyclerView that content changes don't alter its own size, so
            // the list is not re-measured on each update.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // A page is requested only when at least one cell is attached, no page request
                    // is running and maxId is not null.
                    if (lm.getChildCount() > 0) {
                        //only send request if not loading already
                        if (!loading) {
                            if (maxId != null) {
                                // Takes the last attached child and compares its adapter position
                                // with the last index. With 30 rows, a last cell at position 29
                                // equals 30 - 1 and requests a page; at position 27 nothing
                                // happens.
                                int lastvisiblePos = lm.getChildCount() - 1;
                                View v = lm.getChildAt(lastvisiblePos);
                                int pos = lm.getPosition(v);
                                if (pos == adapter.getItemCount() - 1) {
                                    loadNextPage();
                                }
                            }
                        }
                    }
                }
            });

            // getArguments() must be non-null, because its keys are read without a check. Missing
            // keys fall back to a null selfId and both flags false, which selects the posts
            // source.
            Bundle bundle = getArguments();
            selfId = bundle.getString("selfId", null);
            bookmarksOnly = bundle.getBoolean("isBookmarks", false);
            taggedOnly = bundle.getBoolean("isTagged", false);
            // The first load runs after the arguments are read, since the URL depends on selfId
            // and both flags.
            loadFirstPage();
        }

        return rootView;
    }

    /**
     * Uses the adapter without a check, so it must be called after onCreateView.
     */
    public void clearSelection() {
        adapter.clearSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stores the application context, which outlives the activity. getActivity() must be
        // attached at this point.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position must be a valid index into items; a row can exist in items only after a page
        // has been applied.
        DownloadRequest dr = items.get(position);
        // The chosen row reaches the detail screen through the static AppFonts.selectedRequest;
        // the intent carries no extras.
        AppFonts.selectedRequest = dr;

        Intent intent = new Intent();
        // type 8 opens the album screen and 0 the photo screen. Anything else, including 1
        // for videos, opens the movie screen.
        if (dr.type == 8) {
            intent.setClass(context, AlbumDetailsAct.class);
        } else if (dr.type == 0) {
            intent.setClass(context, PhotoDetailsAct.class);
        } else {
            intent.setClass(context, MovieDetailsAct.class);
        }
        // The activity starts the screen, so the result with request code 123 goes to the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 123);
    }

    /**
     * Last selection state reported by the adapter's CheckedListener. onResume pushes it to
     * IAct.instance, so the host shows the matching state when this fragment returns.
     */
    boolean selectionMode;
    /**
     * Hands the adapter's selected rows to IAct.instance.downloadSelected and then clears the
     * selection. With nothing selected it shows a short Snackbar anchored to the grid; before
     * onCreateView it does nothing.
     */
    public void openSelected() {
        if (adapter != null) {
            ArrayList<DownloadRequest> requests = adapter.getSelectedItems();
            if (requests.size() > 0) {
                IAct.instance.downloadSelected(requests);
                adapter.clearSelection();
            } else {
                Snackbar.make(recyclerView, "Select some items first.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        // Stops the swipe spinner. Any exception from it is ignored so that super.onStop() always runs.
        try {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {

        }
        super.onStop();
    }

    @Override
    public void onResume() {
        // Stores this instance in the static ProfileFragment.feedFragment on every resume, so the
        // field holds whichever feed fragment resumed last.
        ProfileFragment.feedFragment = this;
        IAct.instance.setSelectionMode(selectionMode);

        // The root view must be focusable in touch mode and hold focus, or its key listener
        // receives no Back key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Back is handled. When the adapter mode isn't normal, it is set to
                // normal, selection ends and the press is consumed. Otherwise false lets Back proceed
                // normally.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (adapter != null && adapter.mode != FeedAdapter2.MODE_NORMAL) {
                        adapter.setMode(FeedAdapter2.MODE_NORMAL);
                        adapter.clearSelection();
                        return true;
                    }

                }

                return false;
            }
        });
        // The super call comes after the listener is installed, so the key handling is in place
        // once resuming finishes.
        super.onResume();
    }
}
