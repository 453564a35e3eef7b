/*
 * Shows a paged three-column grid of liked media from a remote feed, where the user can open one
 * item's detail screen or select several to download. Each request goes out through the app's
 * OkHttp client, signed by Api.ApiClient.sign. The response is parsed by Gson into a FeedPage on
 * OkHttp's background thread and then handed to the UI thread. There, replacePage (for a refresh)
 * or appendPage (when the grid is scrolled to the end) turns every MediaNode into a
 * DownloadRequest in items. nextCursor and isLoadingMore link each page to the next max_id
 * request. Network errors and unparseable bodies are retried after one second, at most three
 * times, before a message is shown.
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
import com.listeners.CheckedListener;
import com.cusomAdapters.ClickListeners;
import com.cusomAdapters.FeedAdapter2;
import com.cusomAdapters.GridSpacingDecoration;
import com.cusomAdapters.NpaGridLayoutManager;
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
import vv.ddcc.Frame;
import vv.ddcc.MediaCandidates;
import vv.ddcc.MediaNode;
import vv.ddcc.MediaUrl;

public class LikedFragment extends Fragment implements ClickListeners.ItemClickListener {
    /**
     * Set in onCreate so other code can reach the current fragment; each new instance overwrites
     * it.
     */
    public static LikedFragment instance = null;
    /**
     * True while a load-more request is in flight, so the scroll listener doesn't send a second
     * one. It is cleared by appendPage, by replacePage and when load-more gives up.
     */
    boolean isLoadingMore;
    /**
     * max_id for the next page, taken from the last page received; while null the scroll listener
     * requests nothing more.
     */
    String nextCursor;
    boolean isLoading;
    /**
     * Rows behind the grid, whose positions match the adapter positions that onItemClick receives.
     * replacePage swaps in a new list and passes it to adapter.setItems, while appendPage adds to
     * the current list.
     */
    ArrayList<DownloadRequest> items = new ArrayList<DownloadRequest>();
    /**
     * Application context captured in onCreate and used for the adapter, the layout manager,
     * intents and toasts.
     */
    private Context context;
    /**
     * The four counters pair parse-error retries and network-failure retries with the refresh path
     * and the load-more path; each is set back to 0 on success or when that path gives up.
     */
    private int loadMoreRetries;
    private int refreshRetries;
    private int refreshFailures;
    private int loadMoreFailures;
    SwipeRefreshLayout refreshLayout;
    SmoothProgressBar smoothProgressBar;
    /**
     * Cached so onCreateView builds the layout, adapter and listeners only once for the fragment's
     * life.
     */
    View rootView;
    CircularProgressBar progressBar;
    private TextView emptyText;
    RecyclerView recyclerView;
    FeedAdapter2 adapter;
    /**
     * Mirrors the adapter's checked state so onResume can push it back to the host activity.
     */
    private boolean selectionMode;

    /**
     * Requests the first page, the base URL with no max_id; RefreshCallback replaces the list with
     * the result. Nothing is sent before onCreateView has set smoothProgressBar, or when the
     * application or its HTTP client isn't available.
     */
    private void loadFirstPage() {
        if (smoothProgressBar != null) {
            if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                // The bar stays visible until replacePage runs or the refresh retries are used up.
                smoothProgressBar.setVisibility(View.VISIBLE);
                MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder()
                        .url(Api.ApiClient.baseUrl()).get().build())).enqueue(new RefreshCallback());
            }
        }
    }

    /**
     * Runs on the UI thread through ShowPageRunnable and adds one page to the end of items. If
     * adapter, items or progressBar is null the page is dropped and isLoadingMore stays set.
     */
    private void appendPage(FeedPage page) {
        if (adapter != null) {
            if (items != null) {
                if (progressBar != null) {
                    // The cursor is stored before conversion; a page with no next max id leaves it
                    // null, which ends scroll loading.
                    nextCursor = page.getNextMaxId();
                    List<MediaNode> nodes = new ArrayList<>();
                    ArrayList<DownloadRequest> temp = new ArrayList<>();
                    // Entries from getItems come first, then getRankedItems, each in its own order.
                    nodes.addAll(page.getItems());
                    nodes.addAll(page.getRankedItems());
                    for (MediaNode media : nodes) {
                        // Image candidates of the entry itself, replaced below by those of the
                        // first slide when the entry is a carousel.
                        MediaCandidates candidates = media.getImageVersions();
                        boolean isCarousel = false;
                        List<Carousel> carousels = media.getCarouselMedia();
                        if (carousels != null) {
                            isCarousel = true;
                            candidates = carousels.get(0).getImageVersions();
                        }
                        // Entries with no image candidates are skipped, so a page can add fewer
                        // rows than it has nodes.
                        if (candidates != null) {
                            List<MediaUrl> m = candidates.getCandidates();

                            // The first candidate is passed as the small URL and the last as the
                            // large one. With three candidates that means indexes 0 and 2; with a
                            // single candidate both are the same URL.
                            MediaUrl urlMin = m.get(0);
                            MediaUrl urlMax = m.get(m.size() - 1);
                            List<Frame> f = media.getVideoVersions();
                            DownloadRequest request;
                            // Any video version makes this a video row: type 1, an .mp4 name and
                            // the first video version's URL and size. Otherwise type is left as
                            // DownloadRequest sets it, and onItemClick opens the photo screen only
                            // for type 0.
                            if (f.size() > 0) {
                                request = new DownloadRequest(urlMin.getUrl(), urlMax.getUrl(), f.get(0).getUrl());
                                request.type = 1;
                                // Name is username, underscore, media id; for user "ann" and id
                                // "55_7" this gives "ann_55_7.mp4".
                                request.fileName = media.getUser().getUsername() + "_" + media.getId() + ".mp4";
                                // Width and height are turned into text and parsed back to int;
                                // text that isn't a plain integer makes Integer.parseInt throw
                                // NumberFormatException.
                                request.width = Integer.parseInt(f.get(0).getWidth() + "");
                                request.height = Integer.parseInt(f.get(0).getHeight() + "");
                            } else {
                                request = new DownloadRequest(urlMin.getUrl(), urlMax.getUrl(), null);
                                request.fileName = media.getUser().getUsername() + "_" + media.getId() + ".jpg";
                            }
                            Caption caption = media.getCaption();
                            // A missing caption is stored as an empty string, not null.
                            request.caption = caption != null ? caption.getText() : "";
                            // Like and comment counts are stored as text.
                            request.likeCount = "" + media.getLikeCount();
                            request.shortCode = media.getCode();
                            request.commentCount = "" + media.getCommentCount();
                            request.profilePicUrl = media.getUser().getProfilePicUrl();
                            request.username = media.getUser().getUsername();
                            request.fullName = media.getUser().getFullName();
                            request.userId = media.getUser().pk;
                            request.takenAt = media.getTakenAt();
                            request.viewCount = media.getViewCount();
                            request.pk = media.pk();
                            request.isAlbum = isCarousel;
                            // A carousel gets type 8 even when the entry also has video versions,
                            // which sends it to the album screen. Each slide becomes one
                            // AlbumPhoto.
                            if (isCarousel) {
                                request.type = 8;
                                request.albumPhotos = new ArrayList<AlbumPhoto>();
                                int index = 0;
                                for (Carousel s : carousels) {
                                    // The index is incremented before use, so slides are numbered
                                    // from 1: the second slide of "ann_55_7" is named
                                    // "ann_55_7_2.jpg", or ".mp4" for a video slide.
                                    index++;
                                    // A slide counts as video when its video list is non-null,
                                    // whatever its size, unlike the size() test used for the entry
                                    // itself.
                                    boolean hasVideo = s.getVideoVersions() != null;
                                    List<MediaUrl> ur = s.getImageVersions().getCandidates();
                                    MediaUrl u1 = ur.get(0);
                                    MediaUrl u2 = ur.get(ur.size() - 1);
                                    AlbumPhoto ph = new AlbumPhoto(u1.getUrl(), u2.getUrl(), hasVideo, media.getUser().getUsername() + "_" + media.getId() + "_" + index + (hasVideo ? ".mp4" : ".jpg"));
                                    if (hasVideo) {
                                        ph.videoUrl = s.getVideoVersions().get(0).getUrl();
                                    }
                                    request.albumPhotos.add(ph);
                                }
                            }
                            // Rows are collected in temp and added in one addAll, so the adapter
                            // is notified once for the whole page.
                            temp.add(request);
                        }
                    }
                    // New rows go after the existing ones, keeping earlier positions unchanged for
                    // onItemClick.
                    items.addAll(temp);
                    isLoadingMore = false;
                    adapter.setLoaded();
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows "No Items" when the list is empty and hides the label otherwise; it does nothing while
     * items or emptyText is null.
     */
    private void updateEmptyView() {
        if (items != null) {
            if (emptyText != null) {
                if (items.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setText("No Items");
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Refresh counterpart of appendPage, posted by ShowRefreshPageRunnable on the UI thread. It
     * builds the same rows into a new list that replaces items, then stops both the top bar and
     * the swipe indicator.
     */
    private void replacePage(FeedPage page) {
        if (adapter != null) {
            if (emptyText != null) {
                if (smoothProgressBar != null) {
                    // Taking the cursor from the first page restarts paging, so the next scroll
                    // load continues from this page.
                    nextCursor = page.getNextMaxId();
                    ArrayList<DownloadRequest> requests = new ArrayList<DownloadRequest>();
                    List<MediaNode> nodes = new ArrayList<>();
                    nodes.addAll(page.getItems());
                    nodes.addAll(page.getRankedItems());
                    for (MediaNode media : nodes) {
                        MediaCandidates candidates = media.getImageVersions();
                        boolean isCarousel = false;
                        List<Carousel> carousels = media.getCarouselMedia();
                        if (carousels != null) {
                            isCarousel = true;
                            candidates = carousels.get(0).getImageVersions();
                        }

                        if (candidates != null) {
                            List<MediaUrl> m = candidates.getCandidates();

                            MediaUrl urlMin = m.get(0);
                            MediaUrl urlMax = m.get(m.size() - 1);
                            List<Frame> f = media.getVideoVersions();
                            DownloadRequest request;
                            if (f.size() > 0) {
                                request = new DownloadRequest(urlMin.getUrl(), urlMax.getUrl(), f.get(0).getUrl());
                                request.type = 1;
                                request.fileName = media.getUser().getUsername() + "_" + media.getId() + ".mp4";
                                request.width = Integer.parseInt(f.get(0).getWidth() + "");
                                request.height = Integer.parseInt(f.get(0).getHeight() + "");
                            } else {
                                request = new DownloadRequest(urlMin.getUrl(), urlMax.getUrl(), null);
                                request.fileName = media.getUser().getUsername() + "_" + media.getId() + ".jpg";
                            }
                            Caption caption = media.getCaption();
                            request.caption = caption != null ? caption.getText() : "";
                            request.likeCount = "" + media.getLikeCount();
                            request.shortCode = media.getCode();
                            request.commentCount = "" + media.getCommentCount();
                            request.profilePicUrl = media.getUser().getProfilePicUrl();
                            request.username = media.getUser().getUsername();
                            request.fullName = media.getUser().getFullName();
                            request.takenAt = media.getTakenAt();
                            request.viewCount = media.getViewCount();
                            request.pk = media.pk();
                            request.userId = media.getUser().pk;
                            request.isAlbum = isCarousel;
                            if (isCarousel) {
                                request.type = 8;
                                request.albumPhotos = new ArrayList<AlbumPhoto>();
                                int index = 0;
                                for (Carousel s : carousels) {
                                    index++;
                                    boolean hasVideo = s.getVideoVersions() != null;
                                    List<MediaUrl> ur = s.getImageVersions().getCandidates();
                                    MediaUrl u1 = ur.get(0);
                                    MediaUrl u2 = ur.get(ur.size() - 1);
                                    AlbumPhoto ph = new AlbumPhoto(u1.getUrl(), u2.getUrl(), hasVideo, media.getUser().getUsername() + "_" + media.getId() + "_" + index + (hasVideo ? ".mp4" : ".jpg"));
                                    if (hasVideo) {
                                        ph.videoUrl = s.getVideoVersions().get(0).getUrl();
                                    }
                                    request.albumPhotos.add(ph);
                                }
                            }
                            requests.add(request);
                        }
                    }
                    // items now points at the new list, and setItems gives the adapter that same
                    // list, so onItemClick positions stay aligned.
                    items = requests;
                    // The label is hidden first; updateEmptyView then shows "No Items" again if
                    // the page produced no rows.
                    emptyText.setVisibility(View.GONE);
                    adapter.setItems(items);
                    isLoadingMore = false;
                    smoothProgressBar.setVisibility(View.GONE);
                    updateEmptyView();
                    // Also stops the indicator when the refresh was started from onCreateView and
                    // not by a swipe.
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Builds the view only on the first call; later calls return the cached rootView with its
     * current list, so returning to the screen doesn't reload. The first load starts here only
     * when arguments were supplied; otherwise it waits for a swipe.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_like, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            // A pull-to-refresh reloads from the first page, replacing items and resetting
            // nextCursor.
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadFirstPage();
                        }
                    }
            );
            smoothProgressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            progressBar = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // The adapter is built with the application context and the current items list.
            adapter = new FeedAdapter2(context, items);
            adapter.setOnItemClickListener(this);
            adapter.setCheckedListener(new CheckedListener() {
                @Override
                public void onCheckedChanged(boolean checkedItems) {
                    // The selection state is kept here as well, so onResume() can restore it on IAct when
                    // the screen returns.
                    selectionMode = checkedItems;
                    // Keeps the host activity's selection UI in step with whether any item is
                    // checked.
                    IAct.instance.setSelectionMode(selectionMode);
                }
            });
            // Three equal columns with a 5 spacing set by GridSpacingDecoration; fixed size
            // because the grid's own size doesn't depend on its content.
            recyclerView.addItemDecoration(new GridSpacingDecoration(5));
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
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
                    // Counts the child views currently laid out, not all adapter items.
                    int count = layoutManager.getChildCount();

                    if (count > 0) {
                        if (!isLoadingMore) {
                            if (nextCursor != null) {
                                // Request the next page once the last item is on screen
                                int last = count - 1;
                                View v = layoutManager.getChildAt(last);
                                // Compares the adapter position of the last laid-out child with
                                // the last index. With 30 rows, a child at position 29 starts a
                                // load; one at 28 does not.
                                boolean isatEnd = layoutManager.getPosition(v) == adapter.getItemCount() - 1;
                                if (isatEnd) {
                                    // Set before the request is queued, because onScrolled fires
                                    // many times while the request is still running.
                                    isLoadingMore = true;
                                    progressBar.setVisibility(View.VISIBLE);
                                    // The next page is the base URL plus an encoded max_id, signed
                                    // like the first request; LoadMoreCallback appends the result.
                                    MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.baseUrl() + "?max_id=" + Api.ApiClient.encode(nextCursor)).get().build())).enqueue(new LoadMoreCallback());
                                }
                            }
                        }
                    }
                }
            });
            emptyText = (TextView) rootView.findViewById(R.id.tvLoading);
            emptyText.setTypeface(AppFonts.typeface);

            // Without arguments no first load is sent here, and the list stays empty until a swipe
            // refresh.
            if (getArguments() != null) {
                loadFirstPage();
            }
        }
        return rootView;
    }

    /**
     * Passes the checked rows to the host activity for download, then clears the checks. The
     * adapter is null only before onCreateView; then a Snackbar is shown on the grid or, failing
     * that, on the activity's content frame.
     */
    public void saveSelected() {
        if (adapter != null) {
            IAct.instance.downloadSelected(adapter.getSelectedItems());
            adapter.clearSelection();
        } else {
            Snackbar.make(recyclerView != null ? recyclerView : IAct.instance.findViewById(R.id.flContent), "Select some items first", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the static instance and captures the application context before super.onCreate;
     * the activity is attached by this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LikedFragment.instance = this;
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    /**
     * Position indexes items directly. The chosen row is stored in the static
     * AppFonts.selectedRequest, where the detail screen can read it. Type 8 opens the album
     * screen, type 0 the photo screen, and any other type, such as 1 for video, the movie screen.
     */
    @Override
    public void onItemClick(View view, int position) {
        DownloadRequest request = items.get(position);
        AppFonts.selectedRequest = request;
        Intent intent = new Intent();
        if (request.type == 8) {
            intent.setClass(context, AlbumDetailsAct.class);
        } else if (request.type == 0) {
            intent.setClass(context, PhotoDetailsAct.class);
        } else {
            intent.setClass(context, MovieDetailsAct.class);
        }
        startActivity(intent);
        // Lets the host activity react once the detail screen has been launched.
        IAct.instance.onDetailOpened();
    }

    /**
     * Needs onCreateView to have run, since adapter is null until then.
     */
    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * Stops the swipe indicator so it isn't still spinning when the screen comes back; any
     * exception from that call is ignored.
     */
    @Override
    public void onStop() {
        try {
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
        } catch (Exception e) {

        }
        super.onStop();
    }

    /**
     * Restores the host's title, flat action bar and selection mode each time the screen becomes
     * visible. It then gives the root view focus so its key listener receives the back key.
     */
    @Override
    public void onResume() {


        IAct.instance.setToolbarTitle("Liked");
        IAct.instance.getSupportActionBar().setElevation(0.0F);
        IAct.instance.setSelectionMode(selectionMode);
        // A view must be focusable in touch mode to hold focus, and so receive key events, while
        // the user is touching the screen.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back leaves selection mode before leaving the screen
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && adapter != null) {
                    // When adapter.mode is already normal the event isn't consumed, so normal back
                    // handling goes ahead.
                    if (adapter.mode != FeedAdapter2.MODE_NORMAL) {
                        // Mode goes back to normal and the checks are cleared; the checked
                        // listener is what updates the host's selection state.
                        adapter.setMode(FeedAdapter2.MODE_NORMAL);
                        adapter.clearSelection();
                        return true;
                    }
                }
                return false;
            }
        });


        super.onResume();
    }

    /**
     * Handles the first-page request. OkHttp calls these methods on a background thread, so all
     * view work is posted to the UI thread.
     */
    class RefreshCallback implements Callback {

        /**
         * Carries one parsed page over to the UI thread for replacePage.
         */
        class ShowRefreshPageRunnable implements Runnable {
            final FeedPage page;

            ShowRefreshPageRunnable(FeedPage page) {
                this.page = page;
            }

            @Override
            public void run() {
                replacePage(page);
            }
        }

        /**
         * Network error: after a one-second delay refreshFailures is incremented, and values 1 to
         * 3 send the request again. The fourth consecutive failure resets the counter, hides the
         * bar, shows the message and stops the swipe indicator. Nothing happens once the fragment
         * is detached.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Created inside runOnUiThread, so the Handler is bound to the main looper
                        // and the delayed code runs on the UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshFailures++;
                                if (refreshFailures < 4) {
                                    loadFirstPage();
                                } else {
                                    refreshFailures = 0;
                                    if (smoothProgressBar != null) {
                                        if (emptyText != null) {
                                            smoothProgressBar.setVisibility(View.GONE);
                                            isLoading = false;
                                            isLoadingMore = false;
                                            emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                            if (context != null) {
                                                Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                            }
                                            try {
                                                if (refreshLayout != null)
                                                    refreshLayout.setRefreshing(false);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        /**
         * Any response, whatever its HTTP status, counts as a success for the network counter,
         * which is why refreshFailures is reset here. A body Gson can't parse goes to a separate
         * retry path that counts with refreshRetries.
         */
        @Override
        public void onResponse(final Call call, Response response) throws IOException {
            refreshFailures = 0;
            FeedPage page = null;
            try {
                // string() reads the whole body into memory on this background thread.
                page = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
                refreshRetries = 0;
            } catch (com.google.gson.JsonSyntaxException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Same one-second delay and limit as network failures: three
                                    // resends, then the message on the fourth parse error in a
                                    // row.
                                    refreshRetries++;
                                    if (refreshRetries < 4) {
                                        loadFirstPage();
                                    } else {
                                        refreshRetries = 0;
                                        if (smoothProgressBar != null) {
                                            if (emptyText != null) {
                                                smoothProgressBar.setVisibility(View.GONE);
                                                isLoading = false;
                                                isLoadingMore = false;
                                                emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                                if (context != null) {
                                                    Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                                }

                                                try {
                                                    if (refreshLayout != null)
                                                        refreshLayout.setRefreshing(false);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }

            // page is still null after a parse error, so only a successful parse reaches
            // replacePage, and only while attached.
            if (getActivity() != null) {

                if (page != null) {
                    getActivity().runOnUiThread(new ShowRefreshPageRunnable(page));
                }
            }
        }
    }

    /**
     * Handles a next-page request with the same retry rules. A resend builds a new max_id request
     * from the current nextCursor instead of reusing the failed call.
     */
    class LoadMoreCallback implements Callback {

        /**
         * Carries one parsed page over to the UI thread for appendPage.
         */
        class ShowPageRunnable implements Runnable {
            final FeedPage page;

            ShowPageRunnable(FeedPage page) {
                this.page = page;
            }

            @Override
            public void run() {
                appendPage(page);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Values 1 to 3 resend the page request; the fourth consecutive
                                // failure gives up.
                                loadMoreFailures++;
                                if (loadMoreFailures < 4) {
                                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                        MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.baseUrl() + "?max_id=" + Api.ApiClient.encode(nextCursor)).get().build())).enqueue(new LoadMoreCallback());
                                    }
                                } else {
                                    // Giving up hides the bar and clears isLoadingMore, so the
                                    // next scroll to the end tries again from the same cursor.
                                    loadMoreFailures = 0;
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                        isLoading = false;
                                        isLoadingMore = false;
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
        public void onResponse(final Call call, Response response) throws IOException {
            // Any HTTP response ends the run of network failures; parse errors are counted
            // separately in loadMoreRetries.
            loadMoreFailures = 0;
            FeedPage page = null;
            try {
                page = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
                loadMoreRetries = 0;
            } catch (com.google.gson.JsonSyntaxException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A parse error resends the same next-page request up to three
                                    // times before the load-more message is shown.
                                    loadMoreRetries++;
                                    if (loadMoreRetries < 4) {
                                        if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                            MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.baseUrl() + "?max_id=" + Api.ApiClient.encode(nextCursor)).get().build())).enqueue(new LoadMoreCallback());
                                        }
                                    } else {
                                        loadMoreRetries = 0;
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                            isLoading = false;
                                            isLoadingMore = false;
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

            // Only a parsed page reaches appendPage, and only while the fragment is still
            // attached.
            if (getActivity() != null) {

                if (page != null) {
                    getActivity().runOnUiThread(new ShowPageRunnable(page));
                }
            }
        }
    }
}
