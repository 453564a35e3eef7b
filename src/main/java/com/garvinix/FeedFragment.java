package com.garvinix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.p;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.circularprogressbar.CircularProgressBar;
import com.android.smoothprogressbar.SmoothProgressBar;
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
 * Shows a three-column grid of media items from one source: bookmarks, tagged items of selfId, or
 * items of selfId. The first page replaces the list and later pages are appended while maxId is
 * non-null. Network results arrive off the UI thread and are handed over with runOnUiThread before
 * the list or views are touched.
 */
public class FeedFragment extends p implements ClickListeners.ItemClickListener {

    FeedAdapter2 adapter;
    /**
     * The adapter is built on this list. Replace paths swap in a new list and pass it to setItems,
     * while append paths add to it in place. Either way, onItemClick positions index the same list
     * the adapter shows.
     */
    ArrayList<DownloadRequest> items = new ArrayList<>();
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    SmoothProgressBar progressBar;
    CircularProgressBar loadingBar;
    TextView emptyText;

    View rootView;
    /**
     * loading keeps the scroll listener from sending another page request until a page is appended
     * or the retries give up.
     */
    boolean loading, refreshing;
    /**
     * Cursor for the next page. Null means there is no further page, so the scroll listener stops
     * asking.
     */
    String maxId;
    String selfId;

    Context context;
    boolean bookmarksOnly, taggedOnly;

    /**
     * Retry counters. Each is bumped after a 1000 ms delay and the request is retried while the
     * counter is below 4. So failures 1, 2 and 3 retry and the fourth gives up, for at most four
     * attempts. A fail counter resets when any response arrives; a parse counter resets when a
     * body parses.
     */
    private int loadParseRetries, pageParseRetries, feedParseRetries;
    private int loadFailRetries, pageFailRetries, feedFailRetries;


    /**
     * Requests the page after maxId. Nothing is sent while loadingBar is null, so this has no
     * effect before the view exists.
     */
    private void loadNextPage() {
        if (loadingBar != null) {
            if (MyApplication.getInstance() != null) {
                // Set before enqueueing so that scroll events during the request don't start a
                // second one.
                loading = true;
                loadingBar.setVisibility(View.VISIBLE);
                // bookmarksOnly takes precedence over taggedOnly. Bookmark pages are parsed as
                // FeedResponse and tagged or user pages as FeedPage, so the callback must match
                // the URL chosen here.
                MyApplication.getInstance().getHttpClient()
                        .newCall(Api.client.sign(new Request.Builder()
                                .url((bookmarksOnly ? Api.client.bookmarksUrl() : taggedOnly ? Api.client.taggedUrl(selfId) : Api.client.userUrl(selfId)) + "?max_id=" + Api.client.maxIdParam(maxId))
                                .get().build())
                        ).enqueue(bookmarksOnly ? new BookmarkPageCallback() : new FeedPageCallback());
            }
        }
    }

    /**
     * Handles next-page results for user and tagged feeds.
     */
    class FeedPageCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (i() != null) {
                // The Handler is created inside runOnUiThread because new Handler() binds to the
                // current thread's Looper. The network callback thread has none, and the
                // constructor would throw there.
                i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                feedFailRetries++;
                                if (feedFailRetries < 4) {
                                    // If the app instance or its client is gone, no retry is sent.
                                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                        MyApplication.getInstance().getHttpClient()
                                                .newCall(Api.client.sign(new Request.Builder()
                                                        .url(Api.client.userUrl(selfId + "?max_id=" + Api.client.maxIdParam(maxId)))
                                                        .get().build())
                                                ).enqueue(new FeedPageCallback());
                                    }
                                } else {
                                    // Gives up: hides the bar and clears both flags so that a
                                    // later scroll can try again.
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
            FeedPage feedPage = null;
            // Reaching here means the call got through, so network failures count from zero again.
            feedFailRetries = 0;
            try {
                feedPage = new com.google.a.e().a(response.body().string(), FeedPage.class);
                feedParseRetries = 0;

            } catch (com.google.a.p ex) {
                if (i() != null) {
                    i().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    feedParseRetries++;
                                    if (feedParseRetries < 4) {
                                        if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                            MyApplication.getInstance().getHttpClient()
                                                    .newCall(Api.client.sign(new Request.Builder()
                                                            .url(Api.client.userUrl(selfId + "?max_id=" + Api.client.maxIdParam(maxId)))
                                                            .get().build())
                                                    ).enqueue(new FeedPageCallback());
                                        }
                                    } else {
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

            // The page is applied on the main thread. When i() returns null the page is dropped.
            if (i() != null && feedPage != null) {
                i().runOnUiThread(new FeedPageRunnable(feedPage));
            }
        }


        /**
         * Carries the parsed page onto the UI thread.
         */
        class FeedPageRunnable implements Runnable {
            final FeedPage response;

            FeedPageRunnable(FeedPage response) {
                this.response = response;
            }

            @Override
            public void run() {
                try {
                    appendItems(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }


    }

    /**
     * Handles next-page results for bookmarks. Retries go through loadNextPage with maxId
     * unchanged, so the same page is requested again.
     */
    class BookmarkPageCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (i() != null) {
                i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageFailRetries++;
                                if (pageFailRetries < 4) {
                                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                        loadNextPage();
                                    }
                                } else {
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
            FeedResponse bookMarkResponse = null;
            pageFailRetries = 0;
            try {
                bookMarkResponse = new com.google.a.e().a(response.body().string(), FeedResponse.class);
                pageParseRetries = 0;
            } catch (com.google.a.p ex) {
                i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageParseRetries++;
                                if (pageParseRetries < 4) {
                                    loadNextPage();
                                } else {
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
            // Null when parsing failed; the delayed retry above covers that case.
            if (bookMarkResponse != null) {

                if (i() != null) {
                    i().runOnUiThread(new BookmarkPageRunnable(bookMarkResponse));
                }
            }

        }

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
     * Handles first-page results for user and tagged feeds. Retries call loadFirstPage, which
     * picks the URL and callback again from the current flags.
     */
    class FeedLoadCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (i() != null) {
                i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageFailRetries++;
                                if (pageFailRetries < 4) {
                                    loadFirstPage();
                                } else {
                                    // After the last attempt the empty text carries the message,
                                    // so the blank grid is explained, and the swipe spinner is
                                    // stopped.
                                    if (progressBar != null && emptyText != null) {
                                        progressBar.setVisibility(View.GONE);
                                        refreshing = false;
                                        loading = false;
                                        emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (context != null) {
                                            Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }

                                        // Exceptions from stopping the spinner are ignored so the
                                        // give-up path always completes.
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
            pageFailRetries = 0;
            try {
                feedPage = new com.google.a.e().a(response.body().string(), FeedPage.class);
                pageParseRetries = 0;
            } catch (com.google.a.p ex) {
                if (i() != null) {
                    i().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pageParseRetries++;
                                    if (pageParseRetries < 4) {
                                        loadFirstPage();
                                    } else {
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
            if (i() != null && feedPage != null) {
                i().runOnUiThread(new FeedLoadRunnable(feedPage));
            }

        }
        /**
         * Runs replaceBookmarkItems, which maps FeedPage nodes directly and replaces the whole
         * list.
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
     * Handles first-page results for bookmarks, parsed as FeedResponse.
     */
    class BookmarkLoadCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (i() != null) {
                i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadFailRetries++;
                                if (loadFailRetries < 4) {
                                    loadFirstPage();
                                } else {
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

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            FeedResponse bmResponse = null;
            loadFailRetries = 0;
            try {
                bmResponse = new com.google.a.e().a(response.body().string(), FeedResponse.class);
                loadParseRetries = 0;

            } catch (com.google.a.p ex) {
                // Without i() no retry is scheduled, and this returns before the null check below.
                if (i() == null) {
                    return;
                }
                i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadParseRetries++;
                                if (loadParseRetries < 4) {
                                    loadFirstPage();
                                } else {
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
            if (bmResponse != null && i() != null) {
                i().runOnUiThread(new BookmarkLoadRunnable(bmResponse));
            }

        }

        /**
         * Runs replaceItems, which unwraps each entry with original() and replaces the whole list.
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
     * Builds a fresh list from a first bookmark page and replaces the shown items. When any of the
     * views is null it returns without changing anything, so a response that arrives after the
     * views are gone is dropped.
     */
    private void replaceItems(FeedResponse reponse) {
        if (adapter == null || emptyText == null || progressBar == null || loadingBar == null) {
            return;
        }
        ArrayList<DownloadRequest> newItems = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        // Featured items come first and regular items after them, and the grid keeps that order.
        nodes.addAll(reponse.featuredItems());
        nodes.addAll(reponse.items());

        MediaCandidates candidates;
        List<MediaUrl> mediaUrls;
        MediaUrl mediaUrl, videoUrl;
        DownloadRequest dr;
        for (MediaNode mediaNode : nodes) {
            // Each entry here wraps the media; original() gives the node that holds URLs, owner
            // and counts.
            MediaNode onlyStory = mediaNode.original();
            candidates = onlyStory.candidates();

            List<Carousel> carousel = onlyStory.carousel();
            boolean isAlbum = false;
            // For an album the URLs come from the first carousel entry. A non-null carousel must
            // therefore have at least one entry, or get(0) throws.
            if (carousel != null) {
                candidates = carousel.get(0).candidates();
                isAlbum = true;
            }
            // Nodes without candidates produce no item.
            if (candidates != null) {

                mediaUrls = candidates.urls();
                // The first URL serves as the preview and the last as the full URL. With a single
                // URL both are the same.
                mediaUrl = mediaUrls.get(0);
                videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                List<Frame> frames = onlyStory.frames();
                // frames must be non-null here. A non-empty list marks a video, and its first
                // frame supplies the third constructor argument and the size.
                if (frames.size() > 0) {
                    //we have a video
                    dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), frames.get(0).url());
                    dr.mediaType = 1;
                    // The file name is owner username, underscore, pk. Owner "ann" with pk 42
                    // gives "ann_42.mp4".
                    dr.fileName = onlyStory.owner().username() + "_" + onlyStory.pk() + ".mp4";
                    // Parsed from the string form, so a value whose text is not a plain integer,
                    // such as "640.0", throws NumberFormatException.
                    dr.width = Integer.parseInt(frames.get(0).width() + "");
                    dr.height = Integer.parseInt(frames.get(0).height() + "");
                } else {
                    dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), null);
                    dr.fileName = onlyStory.owner().username() + "_" + onlyStory.pk() + ".jpg";
                }
                Caption caption = onlyStory.caption();
                // A missing caption becomes an empty string rather than null.
                dr.caption = caption != null ? caption.text() : "";
                dr.likes = onlyStory.likeCount() + "";
                dr.shortCode = onlyStory.shortCode();
                dr.comments = onlyStory.commentCount() + "";
                // This path and appendBookmarkItems take ownerId from owner().id; the FeedPage
                // paths use owner().pk.
                dr.ownerId = onlyStory.owner().id;
                dr.ownerUsername = onlyStory.owner().username();
                dr.ownerProfilePic = onlyStory.owner().profilePicUrl();
                dr.ownerFullName = onlyStory.owner().fullName();
                dr.viewCount = onlyStory.viewCount();
                dr.duration = onlyStory.duration();
                dr.playCount = onlyStory.playCount();
                dr.isCarousel = isAlbum;
                // An album sets mediaType to 8 even when its first entry is a video; onItemClick
                // uses 8 to open the album screen.
                if (isAlbum) {

                    dr.mediaType = 8;
                    dr.carouselItems = new ArrayList<>();

                    boolean isVideo;
                    int counter = 0;
                    for (Carousel mediaItem : carousel) {
                        counter++;
                        // Here any non-null frames list counts as video, and get(0) below needs
                        // that list to be non-empty.
                        isVideo = mediaItem.frames() != null;
                        List<MediaUrl> urls = mediaItem.candidates().urls();
                        // Entry file names add a 1-based counter. The second entry of owner "ann",
                        // pk 42, being a video, becomes "ann_42_2.mp4".
                        AlbumPhoto photo = new AlbumPhoto(urls.get(0).url(), urls.get(urls.size() - 1).url(), isVideo,
                                onlyStory.owner().username() + "_" + onlyStory.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                        );
                        if (isVideo) {
                            photo.videoUrl = mediaItem.frames().get(0).url();
                        }
                        dr.carouselItems.add(photo);
                    }
                }


                newItems.add(dr);

            }
        }

        // Assigned before setItems so that items and the adapter refer to the same new list.
        items = newItems;
        emptyText.setVisibility(View.GONE);
        loading = false;
        adapter.setItems(items);
        // nextMaxId becomes the cursor for loadNextPage; null ends paging.
        maxId = reponse.nextMaxId();
        progressBar.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        updateEmptyState();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Appends a next user or tagged page to the current list. Nodes are mapped directly, without
     * original(), and ownerId comes from owner().pk.
     */
    private void appendItems(FeedPage feedPage) throws IOException {
        if (adapter != null && items != null && loadingBar != null) {
            maxId = feedPage.nextMaxId();
            ArrayList<DownloadRequest> newItems = new ArrayList<>();
            List<MediaNode> nodes = new ArrayList<>();
            nodes.addAll(feedPage.featuredItems());
            nodes.addAll(feedPage.items());

            MediaCandidates candidates;
            List<MediaUrl> mediaUrls;
            MediaUrl mediaUrl, videoUrl;
            DownloadRequest dr;
            for (MediaNode mediaNode : nodes) {
                candidates = mediaNode.candidates();

                List<Carousel> carousel = mediaNode.carousel();
                boolean isAlbum = false;
                if (carousel != null) {
                    candidates = carousel.get(0).candidates();
                    isAlbum = true;
                }
                if (candidates != null) {

                    mediaUrls = candidates.urls();
                    mediaUrl = mediaUrls.get(0);
                    videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                    List<Frame> frames = mediaNode.frames();
                    if (frames.size() > 0) {
                        //we have a video
                        dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), frames.get(0).url());
                        dr.mediaType = 1;
                        dr.fileName = mediaNode.owner().username() + "_" + mediaNode.pk() + ".mp4";
                        dr.width = Integer.parseInt(frames.get(0).width() + "");
                        dr.height = Integer.parseInt(frames.get(0).height() + "");
                    } else {
                        dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), null);
                        dr.fileName = mediaNode.owner().username() + "_" + mediaNode.pk() + ".jpg";
                    }
                    Caption caption = mediaNode.caption();
                    dr.caption = caption != null ? caption.text() : "";
                    dr.likes = mediaNode.likeCount() + "";
                    dr.shortCode = mediaNode.shortCode();
                    dr.comments = mediaNode.commentCount() + "";
                    dr.ownerId = mediaNode.owner().pk;
                    dr.ownerUsername = mediaNode.owner().username();
                    dr.ownerProfilePic = mediaNode.owner().profilePicUrl();
                    dr.ownerFullName = mediaNode.owner().fullName();
                    dr.viewCount = mediaNode.viewCount();
                    dr.duration = mediaNode.duration();
                    dr.playCount = mediaNode.playCount();
                    dr.isCarousel = isAlbum;
                    if (isAlbum) {

                        dr.mediaType = 8;
                        dr.carouselItems = new ArrayList<>();

                        boolean isVideo;
                        int counter = 0;
                        for (Carousel mediaItem : carousel) {
                            counter++;
                            isVideo = mediaItem.frames() != null;
                            List<MediaUrl> urls = mediaItem.candidates().urls();
                            AlbumPhoto photo = new AlbumPhoto(urls.get(0).url(), urls.get(urls.size() - 1).url(), isVideo,
                                    mediaNode.owner().username() + "_" + mediaNode.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                            );
                            if (isVideo) {
                                photo.videoUrl = mediaItem.frames().get(0).url();
                            }

                            dr.carouselItems.add(photo);
                        }
                    }


                    newItems.add(dr);
                }
            }

            // Adds to the list the adapter already holds and then notifies it; no new list is set.
            items.addAll(newItems);
            loading = false;
            adapter.notifyItemsAppended();
            adapter.notifyItemsChanged();
            loadingBar.setVisibility(View.GONE);

        }
    }

    /**
     * Appends a next bookmark page. Like replaceItems, it unwraps each entry with original() and
     * takes ownerId from owner().id.
     */
    private void appendBookmarkItems(FeedResponse response) throws IOException {
        if (adapter != null && items != null && loadingBar != null) {
            maxId = response.nextMaxId();
            ArrayList<DownloadRequest> newItems = new ArrayList<>();
            List<MediaNode> nodes = new ArrayList<>();
            nodes.addAll(response.featuredItems());
            nodes.addAll(response.items());

            MediaCandidates candidates;
            List<MediaUrl> mediaUrls;
            MediaUrl mediaUrl, videoUrl;
            DownloadRequest dr;
            for (MediaNode mediaNode1 : nodes) {
                MediaNode mediaNode = mediaNode1.original();
                candidates = mediaNode.candidates();

                List<Carousel> carousel = mediaNode.carousel();
                boolean isAlbum = false;
                if (carousel != null) {
                    candidates = carousel.get(0).candidates();
                    isAlbum = true;
                }
                if (candidates != null) {

                    mediaUrls = candidates.urls();
                    mediaUrl = mediaUrls.get(0);
                    videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                    List<Frame> frames = mediaNode.frames();
                    if (frames.size() > 0) {
                        //we have a video
                        dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), frames.get(0).url());
                        dr.mediaType = 1;
                        dr.fileName = mediaNode.owner().username() + "_" + mediaNode.pk() + ".mp4";
                        dr.width = Integer.parseInt(frames.get(0).width() + "");
                        dr.height = Integer.parseInt(frames.get(0).height() + "");
                    } else {
                        dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), null);
                        dr.fileName = mediaNode.owner().username() + "_" + mediaNode.pk() + ".jpg";
                    }
                    Caption caption = mediaNode.caption();
                    dr.caption = caption != null ? caption.text() : "";
                    dr.likes = mediaNode.likeCount() + "";
                    dr.shortCode = mediaNode.shortCode();
                    dr.comments = mediaNode.commentCount() + "";
                    dr.ownerId = mediaNode.owner().id;
                    dr.ownerUsername = mediaNode.owner().username();
                    dr.ownerProfilePic = mediaNode.owner().profilePicUrl();
                    dr.ownerFullName = mediaNode.owner().fullName();
                    dr.viewCount = mediaNode.viewCount();
                    dr.duration = mediaNode.duration();
                    dr.playCount = mediaNode.playCount();
                    dr.isCarousel = isAlbum;
                    if (isAlbum) {

                        dr.mediaType = 8;
                        dr.carouselItems = new ArrayList<>();

                        boolean isVideo;
                        int counter = 0;
                        for (Carousel mediaItem : carousel) {
                            counter++;
                            isVideo = mediaItem.frames() != null;
                            List<MediaUrl> urls = mediaItem.candidates().urls();
                            AlbumPhoto photo = new AlbumPhoto(urls.get(0).url(), urls.get(urls.size() - 1).url(), isVideo,
                                    mediaNode.owner().username() + "_" + mediaNode.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                            );
                            if (isVideo) {
                                photo.videoUrl = mediaItem.frames().get(0).url();
                            }

                            dr.carouselItems.add(photo);
                        }
                    }


                    newItems.add(dr);
                }
            }

            items.addAll(newItems);
            loading = false;
            adapter.notifyItemsAppended();
            adapter.notifyItemsChanged();
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list with a first user or tagged page. FeedPage nodes are mapped directly, and
     * ownerId comes from owner().pk.
     */
    private void replaceBookmarkItems(FeedPage response) throws IOException {
        if (adapter == null || emptyText == null || progressBar == null || loadingBar == null) {
            return;
        }
        maxId = response.nextMaxId();
        ArrayList<DownloadRequest> newItems = new ArrayList<>();
        List<MediaNode> nodes = new ArrayList<>();
        nodes.addAll(response.featuredItems());
        nodes.addAll(response.items());

        MediaCandidates candidates;
        List<MediaUrl> mediaUrls;
        MediaUrl mediaUrl, videoUrl;
        DownloadRequest dr;
        for (MediaNode mediaNode : nodes) {
            candidates = mediaNode.candidates();

            List<Carousel> carousel = mediaNode.carousel();
            boolean isAlbum = false;
            if (carousel != null) {
                candidates = carousel.get(0).candidates();
                isAlbum = true;
            }
            if (candidates != null) {

                mediaUrls = candidates.urls();
                mediaUrl = mediaUrls.get(0);
                videoUrl = mediaUrls.get(mediaUrls.size() - 1);
                List<Frame> frames = mediaNode.frames();
                if (frames.size() > 0) {
                    //we have a video
                    dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), frames.get(0).url());
                    dr.mediaType = 1;
                    dr.fileName = mediaNode.owner().username() + "_" + mediaNode.pk() + ".mp4";
                    dr.width = Integer.parseInt(frames.get(0).width() + "");
                    dr.height = Integer.parseInt(frames.get(0).height() + "");
                } else {
                    dr = new DownloadRequest(mediaUrl.url(), videoUrl.url(), null);
                    dr.fileName = mediaNode.owner().username() + "_" + mediaNode.pk() + ".jpg";
                }
                Caption caption = mediaNode.caption();
                dr.caption = caption != null ? caption.text() : "";
                dr.likes = mediaNode.likeCount() + "";
                dr.shortCode = mediaNode.shortCode();
                dr.comments = mediaNode.commentCount() + "";
                dr.ownerId = mediaNode.owner().pk;
                dr.ownerUsername = mediaNode.owner().username();
                dr.ownerProfilePic = mediaNode.owner().profilePicUrl();
                dr.ownerFullName = mediaNode.owner().fullName();
                dr.viewCount = mediaNode.viewCount();
                dr.duration = mediaNode.duration();
                dr.playCount = mediaNode.playCount();
                dr.isCarousel = isAlbum;
                if (isAlbum) {

                    dr.mediaType = 8;
                    dr.carouselItems = new ArrayList<>();

                    boolean isVideo;
                    int counter = 0;
                    for (Carousel mediaItem : carousel) {
                        counter++;
                        isVideo = mediaItem.frames() != null;
                        List<MediaUrl> urls = mediaItem.candidates().urls();
                        AlbumPhoto photo = new AlbumPhoto(urls.get(0).url(), urls.get(urls.size() - 1).url(), isVideo,
                                mediaNode.owner().username() + "_" + mediaNode.pk() + "_" + counter + (isVideo ? ".mp4" : ".jpg")
                        );
                        if (isVideo) {
                            photo.videoUrl = mediaItem.frames().get(0).url();
                        }

                        dr.carouselItems.add(photo);
                    }
                }


                newItems.add(dr);
            }
        }

        items = newItems;
        adapter.setItems(items);
        loading = false;
        progressBar.setVisibility(View.GONE);
        refreshing = false;
        loadingBar.setVisibility(View.GONE);
        updateEmptyState();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Shows "No Items" when the list is empty. items and emptyText must be non-null here.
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
     * Requests the first page with no max_id. It sets refreshing but not loading. Nothing is sent
     * when progressBar, the app instance or its client is null.
     */
    private void loadFirstPage() {
        if (progressBar != null && MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
            progressBar.setVisibility(View.VISIBLE);
            refreshing = true;
            loadingBar.setVisibility(View.VISIBLE);
            MyApplication.getInstance().getHttpClient()
                    .newCall(
                            Api.client.sign(
                                    new Request.Builder()
                                            .url(bookmarksOnly ? Api.client.bookmarksUrl() : taggedOnly ? Api.client.taggedUrl(selfId) : Api.client.userUrl(selfId))
                                            .get().build())
                    ).enqueue(bookmarksOnly ? new BookmarkLoadCallback() : new FeedLoadCallback());
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The view is built once and cached in rootView. Later calls return it without reloading
        // or adding listeners again.
        if (rootView == null) {
            LayoutInflater inflater1 = LayoutInflater.from(i());
            rootView = inflater1.inflate(R.layout.fp_feeds, null, false);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
                @Override
                public void a() {
                    loadFirstPage();
                }
            });

            progressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            loadingBar = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            emptyText = (TextView) rootView.findViewById(R.id.tvLoading);
            emptyText.setTypeface(AppFonts.typeface);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

            adapter = new FeedAdapter2(context, items);
            adapter.setItemClickListener(this);

            // Mirrors the adapter's selection state into IAct.instance; s() applies it again
            // later.
            adapter.setCheckedListener(new CheckedListener() {
                @Override
                public void onChecked(boolean checked) {
                    selectionMode = checked;
                    IAct.instance.setSelectionMode(selectionMode);
                }
            });

            recyclerView.a(new GridSpacingDecoration(5));

            final NpaGridLayoutManager lm = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(lm);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnScrollListener(new RecyclerView.m() {
                @Override
                public void a(RecyclerView recyclerView, int newState) {
                    super.a(recyclerView, newState);
                }

                @Override
                public void a(RecyclerView recyclerView, int dx, int dy) {
                    super.a(recyclerView, dx, dy);

                    if (lm.v() > 0) {
                        //only send request if not loading already
                        if (!loading) {
                            // A null maxId means the last page has been loaded.
                            if (maxId != null) {
                                int lastvisiblePos = lm.v() - 1;
                                View v = lm.h(lastvisiblePos);
                                int pos = lm.d(v);
                                if (pos == adapter.a() - 1) {
                                    loadNextPage();
                                }
                            }
                        }
                    }
                }
            });

            // The arguments are read before loadFirstPage because it picks the URL and callback
            // from them. Missing keys give a null selfId and false flags, which selects the user
            // URL.
            Bundle bundle = h();
            selfId = bundle.getString("selfId", null);
            bookmarksOnly = bundle.getBoolean("isBookmarks", false);
            taggedOnly = bundle.getBoolean("isTagged", false);
            loadFirstPage();
        }

        return rootView;
    }

    public void clearSelection() {
        adapter.clearSelections();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        // The application context is kept so that Toasts and Intents don't hold a shorter-lived
        // context. It is set before super.a runs.
        context = i().getApplicationContext();
        super.a(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes items, which must be the list the adapter shows.
        DownloadRequest dr = items.get(position);
        // The details screens read the chosen request from this static field.
        AppFonts.selectedRequest = dr;

        Intent intent = new Intent();
        // mediaType 8 opens the album screen and 0 the photo screen. Anything else, including 1
        // for videos, opens the movie screen.
        if (dr.mediaType == 8) {
            intent.setClass(context, AlbumDetailsAct.class);
        } else if (dr.mediaType == 0) {
            intent.setClass(context, PhotoDetailsAct.class);
        } else {
            intent.setClass(context, MovieDetailsAct.class);
        }
        // The result comes back with request code 123.
        i().startActivityForResult(intent, 123);
    }

    boolean selectionMode;
    public void openSelected() {
        if (adapter != null) {
            ArrayList<DownloadRequest> requests = adapter.getSelectedItems();
            // With nothing selected, a hint is shown instead of opening an empty list.
            if (requests.size() > 0) {
                IAct.instance.openItems(requests);
                adapter.exitSelectionMode();
            } else {
                Snackbar.a(recyclerView, "Select some items first.", Snackbar.LENGTH_SHORT).b();
            }
        }
    }

    @Override
    public void e() {
        // Stops the swipe spinner. Any exception from it is ignored so that super.e() always runs.
        try {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {

        }
        super.e();
    }

    @Override
    public void s() {
        // Registers this object for profile actions and restores the selection mode in IAct.
        ProfileFragment.profileActions = this;
        IAct.instance.setSelectionMode(selectionMode);

        // The root view must be focusable and focused to receive key events.
        r().setFocusableInTouchMode(true);
        r().requestFocus();
        r().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Back is handled. When the adapter mode isn't 8, it is set to
                // 8, selection ends and the press is consumed. Otherwise false lets Back proceed
                // normally.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (adapter != null && adapter.mode != 8) {
                        adapter.setMode(8);
                        adapter.exitSelectionMode();
                        return true;
                    }

                }

                return false;
            }
        });
        super.s();
    }
}
