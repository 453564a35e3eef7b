/*
 * Runs a search screen with three tabs, for users, hashtags and places. Typing into the search box
 * only updates a label and hides the lists. The search starts when that label is tapped or the
 * keyboard's search action fires, and it is sent as a signed OkHttp GET whose callback parses JSON
 * with Gson and posts the result to the UI thread. With an empty query, each tab shows its stored
 * SearchHistory entries, read on a background AsyncTask. Two mode flags pick the active tab and
 * are checked again when replies arrive, and tapping a row records it in history and opens a
 * detail activity.
 */
package com.garvinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.cusomAdapters.ClickListeners;
import com.cusomAdapters.HashTagsAdapter;
import com.cusomAdapters.PlacesAdapter;
import com.cusomAdapters.UsersAdapter;
import com.gallebex.IAct;
import com.gallebex.MyApplication;
import com.gallebex.ProfileDetailAct;
import com.gallebex.R;
import com.gallebex.TagAct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import vv.ddcc.Api;
import vv.ddcc.AppFonts;
import vv.ddcc.HashTag;
import vv.ddcc.HashTagsResponse;
import vv.ddcc.ItemInfo;
import vv.ddcc.Place;
import vv.ddcc.PlacesResponse;
import vv.ddcc.SearchHistory;
import vv.ddcc.UsersResponse;

/**
 * The fragment is its own text watcher, the click listener for the close button, the three tab
 * buttons and the query label, and the row-click listener for the users adapter. onClick tells
 * these apart by view id.
 */
public class SearchFragment extends Fragment implements
        TextWatcher, View.OnClickListener, ClickListeners.ItemClickListener {
    public static SearchFragment instance;
    /**
     * Backs the users adapter. The show and load methods replace this reference and hand the new
     * list to the adapter, so onItemClick indexes the same list the adapter displays.
     */
    ArrayList<ItemInfo> users = new ArrayList<>();
    /**
     * Backs the hashtag adapter, and is replaced in the same way as users. The hashtag row
     * listener indexes it by position.
     */
    ArrayList<HashTag> hashTags = new ArrayList<>();
    /**
     * Backs the places adapter, and is replaced in the same way as users. The place row listener
     * indexes it by position.
     */
    ArrayList<Place> places = new ArrayList<>();
    EditText searchBox;
    RecyclerView usersList;
    RecyclerView hashTagList;
    RecyclerView placesList;
    UsersAdapter usersAdapter;
    HashTagsAdapter hashTagsAdapter;
    PlacesAdapter placesAdapter;
    Button hashTagsButton;
    Button usersButton;
    Button placesButton;
    /**
     * Tab state: the users tab is both flags false. onClick sets them so that at most one is true,
     * and both start false, so the users tab is active first.
     */
    boolean hashTagMode;
    boolean placesMode;
    View rootView;
    TextView queryLabel;
    /**
     * The last text typed. It is null until the box first changes and empty after clearing.
     * Retries read this field again, so a retry that fires after the text changed searches the new
     * text.
     */
    String query;
    /**
     * Written only by UsersCallback.onResponse, on the OkHttp thread, before the result is posted
     * to the UI thread.
     */
    String nextCursor;
    boolean hasMore;
    SearchHistory history;
    ImageView loadingIcon;
    FrameLayout queryContainer;
    ImageButton closeButton;
    /**
     * Network-failure counters, one per tab, shared by every request of that tab. Any response
     * resets its tab's counter to zero, and so does running out of retries.
     */
    int usersRetries;
    int hashTagsRetries;
    int placesRetries;
    /**
     * Parse-failure counters, counted apart from the network ones. Each is reset after a
     * successful parse or once its retries run out.
     */
    int usersParseRetries;
    int hashTagsParseRetries;
    int placesParseRetries;
    SmoothProgressBar progressBar;
    /**
     * The application context taken in onCreate(Bundle). It is used for toasts, intents and
     * SearchHistory, and the callbacks check it for null before toasting.
     */
    private Context context;

    /**
     * Hides the soft keyboard for the window the given view is attached to. The activity must be
     * non-null, because its system service is looked up directly.
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Runs on the UI thread from UsersResultTask. It copies the parsed users into a fresh list,
     * hides the query container and leaves the users list as the only visible list.
     */
    private void showUsers(List<ItemInfo> usersData) {
        // A reply that comes after another tab was chosen only stops the progress bar.
        if (hashTagMode || placesMode) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        // A new ArrayList is made, so the adapter and onItemClick read a list owned by the
        // fragment rather than the response's own list.
        users = new ArrayList<>(usersData);
        queryContainer.setVisibility(View.GONE);
        usersAdapter.setData(users);
        usersAdapter.refresh();
        hashTagList.setVisibility(View.GONE);
        placesList.setVisibility(View.GONE);
        usersList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the stored user history off the UI thread and shows it in reverse of the order
     * SearchHistory returns. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead
     * of waiting on the default serial executor.
     */
    private void loadUsers() {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<ItemInfo> loaded;

            @Override
            protected Void doInBackground(Void... voids) {
                // The field is replaced only in onPostExecute, together with the adapter's list,
                // so a click meanwhile still reads the rows it sees.
                loaded = history.getUsers();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                users = loaded;
                // The list from history is reversed in place and handed to the adapter without a
                // copy. For example, stored [a, b, c] is shown as c, b, a. With zero or one
                // element reversing changes nothing, so the check only skips the call.
                if (users.size() > 1) Collections.reverse(users);
                usersAdapter.setData(users);
                usersAdapter.refresh();
                // Only the users list is made visible here. In onClick the other two lists are
                // already hidden before this method is called.
                usersList.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as loadUsers, applied to the hashtag history, the hashTags field and the hashtag
     * list.
     */
    private void loadHashTags() {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<HashTag> loaded;

            @Override
            protected Void doInBackground(Void... voids) {
                loaded = history.getHashTags();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hashTags = loaded;
                if (hashTags.size() > 1) Collections.reverse(hashTags);
                hashTagsAdapter.setData(hashTags);
                hashTagsAdapter.refresh();
                hashTagList.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as loadUsers, applied to the place history, the places field and the places list.
     */
    private void loadPlaces() {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<Place> loaded;

            @Override
            protected Void doInBackground(Void... voids) {
                loaded = history.getPlaces();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                places = loaded;
                if (places.size() > 1) Collections.reverse(places);
                placesAdapter.setData(places);
                placesAdapter.refresh();
                placesList.setVisibility(View.VISIBLE);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the progress bar, then enqueues a signed GET on the user lookup URL. OkHttp runs it on
     * its own thread and calls a new UsersCallback there, but the retry counters that callback
     * uses are fragment fields.
     */
    private void searchUsers(String query) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(
                Api.ApiClient.sign(new Request.Builder()
                        .url(Api.ApiClient.userLookupUrl(query)).get().build())).enqueue(new UsersCallback());
    }

    /**
     * Same request flow as searchUsers, with the hashtag URL and a HashTagsCallback.
     */
    private void searchHashTags(String query) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(
                Api.ApiClient.sign(new Request.Builder()
                        .url(Api.ApiClient.hashTagsUrl(query)).get().build())).enqueue(new HashTagsCallback());
    }

    /**
     * Same request flow as searchUsers, with the places URL and a PlacesCallback.
     */
    private void searchPlaces(String query) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(
                Api.ApiClient.sign(new Request.Builder()
                        .url(Api.ApiClient.placesUrl(query)).get().build())).enqueue(new PlacesCallback());
    }

    /**
     * The hashtag counterpart of showUsers. It runs on the UI thread, and a reply that arrives
     * when the hashtag tab is not active only stops the progress bar.
     */
    private void showHashTags(List<HashTag> hashTags) {
        if (!hashTagMode) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        queryContainer.setVisibility(View.GONE);
        // SearchFragment.this is needed because the parameter hides the field of the same name.
        SearchFragment.this.hashTags = new ArrayList<>(hashTags);
        hashTagsAdapter.setData(SearchFragment.this.hashTags);
        hashTagsAdapter.refresh();
        hashTagList.setVisibility(View.VISIBLE);
        usersList.setVisibility(View.GONE);
        placesList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The places counterpart of showUsers. A reply that arrives when placesMode is false only
     * stops the progress bar.
     */
    private void showPlaces(List<Place> places) {
        if (!placesMode) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        queryContainer.setVisibility(View.GONE);
        SearchFragment.this.places = new ArrayList<>(places);
        placesAdapter.setData(SearchFragment.this.places);
        placesAdapter.refresh();
        placesList.setVisibility(View.VISIBLE);
        hashTagList.setVisibility(View.GONE);
        usersList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so a later onCreateView returns the same
        // hierarchy, and neither the setup nor the first history load runs again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_search, container, false);
            progressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            searchBox = (EditText) rootView.findViewById(R.id.etSearch);
            searchBox.setTypeface(AppFonts.typeface);
            // The fragment receives every edit of the search box, and onTextChanged handles it.
            searchBox.addTextChangedListener(this);
            queryContainer = (FrameLayout) rootView.findViewById(R.id.flUserName);
            queryContainer.setOnClickListener(this);
            // The keyboard's search action is routed to onClick with the query container, so it
            // follows the same path as tapping the label. Returning true consumes that action, and
            // any other action falls through to default handling.
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onClick(queryContainer);
                        return true;
                    }
                    return false;
                }
            });

            closeButton = (ImageButton) rootView.findViewById(R.id.btnClose);
            closeButton.setOnClickListener(this);
            hashTagsButton = (Button) rootView.findViewById(R.id.btnHashTags);
            usersButton = (Button) rootView.findViewById(R.id.btnUsers);
            placesButton = (Button) rootView.findViewById(R.id.btnLocation);
            hashTagsButton.setOnClickListener(this);
            usersButton.setOnClickListener(this);
            placesButton.setOnClickListener(this);
            usersButton.setTypeface(AppFonts.typeface);
            hashTagsButton.setTypeface(AppFonts.typeface);
            placesButton.setTypeface(AppFonts.typeface);
            usersList = (RecyclerView) rootView.findViewById(R.id.lvListUser);
            usersList.setLayoutManager(new LinearLayoutManager(context));
            // Each adapter starts with the current field list, which is still the empty initial
            // list when the view is first built.
            usersAdapter = new UsersAdapter(getActivity(), users);
            usersAdapter.setOnItemClickListener(this);
            usersList.setAdapter(usersAdapter);
            hashTagList = (RecyclerView) rootView.findViewById(R.id.lvHashTag);
            hashTagList.setLayoutManager(new LinearLayoutManager(context));
            hashTagsAdapter = new HashTagsAdapter(getActivity(), hashTags);
            // Hashtag and place rows get their own listeners, so only user rows reach the
            // fragment's onItemClick.
            hashTagsAdapter.setOnItemClickListener(new ClickListeners.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent tagsIntent = new Intent(context, TagAct.class);
                    // The position indexes hashTags, the list last given to this adapter. The tag
                    // is saved to history before TagAct starts.
                    tagsIntent.putExtra("tagName", hashTags.get(position).getName());
                    history.addHashTag(hashTags.get(position));
                    startActivity(tagsIntent);
                }
            });
            hashTagList.setAdapter(hashTagsAdapter);
            placesList = (RecyclerView) rootView.findViewById(R.id.lvPlaces);
            placesList.setLayoutManager(new LinearLayoutManager(context));
            placesAdapter = new PlacesAdapter(getActivity(), places);
            placesAdapter.setOnItemClickListener(new ClickListeners.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Places also open TagAct, but with the place name, latitude, longitude and
                    // location id as extras instead of a tag name. The place is saved to history
                    // before the launch.
                    Intent placeIntent = new Intent(context, TagAct.class);
                    placeIntent.putExtra("placeName", places.get(position).getName());
                    placeIntent.putExtra("lat", places.get(position).getLocation().getLat());
                    placeIntent.putExtra("lng", places.get(position).getLocation().getLng());
                    placeIntent.putExtra("locId", places.get(position).getLocation().getLocId());
                    history.addPlace(places.get(position));
                    startActivity(placeIntent);
                }
            });
            placesList.setAdapter(placesAdapter);
            queryLabel = (TextView) rootView.findViewById(R.id.tvUserName);
            queryLabel.setTypeface(AppFonts.typeface);
            loadingIcon = (ImageView) rootView.findViewById(R.id.ivProcess);
            // history must exist before loadUsers, whose background task reads it. context is set
            // in onCreate(Bundle) before this view is built.
            history = new SearchHistory(context);
            loadUsers();
        }
        return rootView;
    }

    /**
     * Asks whether to clear the active tab's history. The message checks placesMode first, then
     * hashTagMode, and otherwise names users.
     */
    public void showClearHistoryDialog() {
        // With getActivity() null no dialog can be built. A toast is shown if context was set, otherwise
        // nothing happens.
        if (getActivity() == null) {
            if (context != null)
                Toast.makeText(context, "Something went wrong, Restart App!", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogTheme);
        // For example, with placesMode true the message names Places, and with both flags false it
        // names Users.
        builder.setMessage("Are you sure want to clear " + (placesMode ? "Places" : hashTagMode ? "Hashtags" : "Users") + " history data?");
        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (hashTagMode) {
                    history.clearHashTags();
                    // Stored history is always cleared, but the visible list is emptied only when
                    // no query is typed, because only then does it hold history. With a query, the
                    // lists hold search results or are hidden, and they are left as they are.
                    if (query == null || query.length() < 1) {
                        hashTags.clear();
                        hashTagsAdapter.refresh();
                    }
                } else if (placesMode) {
                    history.clearPlaces();
                    if (query == null || query.length() < 1) {
                        places.clear();
                        placesAdapter.refresh();
                    }
                } else {
                    history.clearUsers();
                    if (query == null || query.length() < 1) {
                        users.clear();
                        usersAdapter.refresh();
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static field holds the last fragment that ran onCreate(Bundle), replacing any earlier one.
        instance = this;
        // getActivity() is attached by the time onCreate runs. Its application context outlives
        // the activity, and later toasts, intents and SearchHistory use it.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by the users adapter. It reads the user at the clicked position in users, adds that
     * user to history, then opens ProfileDetailAct marked as coming from search.
     */
    @Override
    public void onItemClick(View view, int position) {
        ItemInfo user = users.get(position);
        Intent intent = new Intent(context, ProfileDetailAct.class);
        // The id is passed as a String, made by concatenating with an empty string.
        intent.putExtra("userId", user.pk + "");
        intent.putExtra("fromSearch", true);
        history.addUser(user);
        startActivity(intent);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs on every edit. Non-empty text hides all three lists and shows the query container
        // as a tap target. Nothing goes to the network until that container is tapped or the
        // search action fires.
        if (charSequence.length() > 0) {
            hashTagList.setVisibility(View.GONE);
            usersList.setVisibility(View.GONE);
            placesList.setVisibility(View.GONE);
            query = charSequence.toString();
            if (query.length() > 0) {
                queryContainer.setVisibility(View.VISIBLE);
            } else {
                queryContainer.setVisibility(View.GONE);
            }
            // The label is set only here, so it reflects the tab active at the last edit. For
            // example, with the text cafe, the places tab shows "search for cafe", the users tab
            // "search for user cafe" and the hashtag tab "search for #cafe".
            queryLabel.setText(placesMode ? "search for " + query : !hashTagMode ? "search for user " + query : "search for #" + query);
            queryLabel.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            // Empty text, including the reset done by the close button, brings back the active
            // tab's list with whatever it last held, and hides the label and close button.
            query = "";
            closeButton.setVisibility(View.GONE);
            if (hashTagMode) {
                hashTagList.setVisibility(View.VISIBLE);
                usersList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
            } else if (placesMode) {
                hashTagList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                placesList.setVisibility(View.VISIBLE);
            } else {
                hashTagList.setVisibility(View.GONE);
                usersList.setVisibility(View.VISIBLE);
                placesList.setVisibility(View.GONE);
            }
            queryLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onResume() {
        try {
            // IAct.instance and its menu may be absent. Any exception from the app-bar setup is
            // swallowed so super.onResume() still runs.
            if (IAct.instance != null) {
                // Sets up the host activity's app bar for search: the title, zero elevation, the
                // drawer turned off, the clear-history item shown and the bottom bar hidden.
                // onStop undoes the menu item and the bottom bar.
                IAct.instance.setToolbarTitle("Search");
                IAct.instance.getSupportActionBar().setElevation(0.0F);
                IAct.instance.setDrawerEnabled(false);
                if (IAct.instance.menu != null)
                    IAct.instance.menu.findItem(R.id.action_clear_history).setVisible(true);
                IAct.instance.setBottomBarVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            // There is no null check here. A missing IAct.instance or menu throws, the exception
            // is caught, and super.onStop() still runs.
            IAct.instance.menu.findItem(R.id.action_clear_history).setVisible(false);
            // Restores what onResume hid. The bottom bar is shown again only if the menu line
            // before it did not throw, because both lines share one try block.
            IAct.instance.setBottomBarVisibility(View.VISIBLE);
        } catch (Exception ignore) {
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id for the close button, the three tab buttons and the query
        // container. Any other id does nothing.
        switch (view.getId()) {
            case R.id.btnClose:
                hideKeyboard(getActivity(), view);
                // The close button clears the query and reloads the active tab's history.
                query = "";
                // setText("") fires onTextChanged, which makes the active tab's list visible
                // again. The hides below come after it, so the list stays hidden until the history
                // load finishes and shows it.
                searchBox.setText("");
                searchBox.clearFocus();
                hashTagList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                if (hashTagMode)
                    loadHashTags();
                else if (placesMode)
                    loadPlaces();
                else
                    loadUsers();
                break;
            case R.id.btnUsers:
                searchBox.setHint("Search for Users");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                hashTagsButton.setBackgroundDrawable(null);
                placesButton.setBackgroundDrawable(null);
                // The flags change as soon as a tab is chosen. A reply still in flight for another
                // tab is then dropped by its show method when it arrives.
                hashTagMode = false;
                placesMode = false;
                hashTagList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
                usersList.setVisibility(View.VISIBLE);
                // A typed query is searched on the newly chosen tab. Otherwise the tab's stored
                // history is loaded.
                if (query != null && query.length() > 0)
                    searchUsers(query);
                else
                    loadUsers();
                break;
            case R.id.btnHashTags:
                searchBox.setHint("Search for Tags");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                usersButton.setBackgroundDrawable(null);
                placesButton.setBackgroundDrawable(null);
                // Same steps as the users tab, but hashTagMode becomes true and the hashtag list
                // and history are used.
                hashTagMode = true;
                placesMode = false;
                hashTagList.setVisibility(View.VISIBLE);
                usersList.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
                if (query != null && query.length() > 0)
                    searchHashTags(query);
                else
                    loadHashTags();
                break;
            case R.id.btnLocation:
                searchBox.setHint("Search for Places");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                hashTagsButton.setBackgroundDrawable(null);
                usersButton.setBackgroundDrawable(null);
                // Same steps as the users tab, but placesMode becomes true and the places list and
                // history are used.
                hashTagMode = false;
                placesMode = true;
                hashTagList.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                placesList.setVisibility(View.VISIBLE);
                if (query != null && query.length() > 0)
                    searchPlaces(query);
                else
                    loadPlaces();
                break;
            case R.id.flUserName:
                // The query container hides the keyboard and itself, then searches the typed query
                // on the active tab. A null or empty query only shows a toast.
                hideKeyboard(getActivity(), view);
                queryContainer.setVisibility(View.GONE);
                if (query != null && query.length() > 0) {
                    if (hashTagMode)
                        searchHashTags(query);
                    else if (placesMode)
                        searchPlaces(query);
                    else
                        searchUsers(query);
                } else {
                    Toast.makeText(context, "Please enter value to search", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Handles the user lookup reply on the OkHttp thread. A network failure and an unparseable
     * body each retry after one second, up to three times, with separate counters. A parsed reply
     * is posted to the UI thread for showUsers.
     */
    class UsersCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException error) {
            // When getActivity() is null the failure is dropped: no retry is scheduled and progressBar is
            // left as it was.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is created inside the UI-thread runnable, so it binds to the
                        // main Looper. new Handler() on an OkHttp thread, which has no Looper,
                        // would throw.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The count is raised before the test. Failures 1, 2 and 3 each
                                // retry, so the search is sent four times in all. The fourth
                                // failure makes the count 4, which resets it, stops the progress
                                // bar and shows the toast.
                                ++usersRetries;
                                if (usersRetries < 4) {//3 times, then if not succeed show toast
                                    searchUsers(query);
                                } else {
                                    usersRetries = 0;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                    if (context != null)
                                        Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any reply, even one that then fails to parse, resets the network counter, so network
            // failures and parse failures are counted apart.
            usersRetries = 0;
            UsersResponse usersResponse = null;
            try {
                // The body is read once, here on the callback thread. Only JsonSyntaxException leads to
                // the retry path. An IOException from reading the body leaves onResponse, and no
                // retry is scheduled for it.
                usersResponse = new com.google.gson.Gson().fromJson(response.body().string(), UsersResponse.class);
                usersParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException pe) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Counts the same way as usersRetries: parse failures 1 to 3
                                    // each retry after one second, and the fourth gives up with a
                                    // toast.
                                    ++usersParseRetries;
                                    if (usersParseRetries < 4) {//3 times, then if not succeed show toast
                                        searchUsers(query);
                                    } else {
                                        usersParseRetries = 0;
                                        if (progressBar != null)
                                            progressBar.setVisibility(View.GONE);
                                        if (context != null)
                                            Toast.makeText(context, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            // When Gson yields null, for example from an empty body, nothing is posted. A result
            // is posted only while the fragment still has an activity.
            if (usersResponse != null) {
                if (getActivity() != null) {
                    nextCursor = usersResponse.getNextCursor();
                    hasMore = usersResponse.isHasMore();
                    if (getActivity() != null) getActivity().runOnUiThread(new UsersResultTask(usersResponse));
                }
            }
        }

        /**
         * Carries the parsed response to the UI thread, where showUsers decides from the mode
         * flags whether to display it.
         */
        class UsersResultTask implements Runnable {
            final UsersResponse result;

            UsersResultTask(UsersResponse result) {
                this.result = result;
            }

            @Override
            public void run() {
                showUsers(result.getUsers());
            }
        }
    }

    /**
     * Same retry and posting scheme as UsersCallback, with the places counters, searchPlaces and
     * showPlaces. It stores no paging values.
     */
    class PlacesCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same counting as the users retries: failures 1 to 3 retry after
                                // one second, and the fourth resets the count and shows the toast.
                                ++placesRetries;
                                if (placesRetries < 4) {//3 times, then if not succeed show toast
                                    searchPlaces(query);
                                } else {
                                    placesRetries = 0;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                    if (context != null)
                                        Toast.makeText(context, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Resetting here keeps earlier network failures from counting against a later request
            // on the places tab.
            placesRetries = 0;
            PlacesResponse placesResponse = null;
            try {
                placesResponse = new com.google.gson.Gson().fromJson(response.body().string(), PlacesResponse.class);
                placesParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException pe) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ++placesParseRetries;
                                    if (placesParseRetries < 4) {//3 times, then if not succeed show toast
                                        searchPlaces(query);
                                    } else {
                                        placesParseRetries = 0;
                                        if (progressBar != null)
                                            progressBar.setVisibility(View.GONE);
                                        if (context != null)
                                            Toast.makeText(context, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            if (placesResponse != null) {
                if (getActivity() != null) {
                    if (getActivity() != null) getActivity().runOnUiThread(new PlacesResultTask(placesResponse));
                }
            }
        }

        /**
         * Carries the parsed places to the UI thread for showPlaces.
         */
        class PlacesResultTask implements Runnable {
            final PlacesResponse result;

            PlacesResultTask(PlacesResponse result) {
                this.result = result;
            }

            @Override
            public void run() {
                showPlaces(result.getPlaces());
            }
        }
    }

    /**
     * Same retry and posting scheme as UsersCallback, with the hashtag counters, searchHashTags
     * and showHashTags.
     */
    class HashTagsCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same counting as the users retries: failures 1 to 3 retry after
                                // one second, and the fourth resets the count and shows the toast.
                                ++hashTagsRetries;
                                if (hashTagsRetries < 4) {//3 times, then if not succeed show toast
                                    searchHashTags(query);
                                } else {
                                    hashTagsRetries = 0;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                    if (context != null)
                                        Toast.makeText(context, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            hashTagsRetries = 0;
            HashTagsResponse hashTagsResponse = null;
            try {
                hashTagsResponse = new com.google.gson.Gson().fromJson(response.body().string(), HashTagsResponse.class);
                hashTagsParseRetries = 0;
            } catch (com.google.gson.JsonSyntaxException pe) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Parse failures are counted apart from network failures: the
                                    // first three retry, and the fourth gives up with a toast.
                                    ++hashTagsParseRetries;
                                    if (hashTagsParseRetries < 4) {//3 times, then if not succeed show toast
                                        searchHashTags(query);
                                    } else {
                                        hashTagsParseRetries = 0;
                                        if (progressBar != null)
                                            progressBar.setVisibility(View.GONE);
                                        if (context != null)
                                            Toast.makeText(context, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            if (hashTagsResponse != null) {
                if (getActivity() != null) {
                    if (getActivity() != null) getActivity().runOnUiThread(new HashTagsResultTask(hashTagsResponse));
                }
            }
        }

        /**
         * Carries the parsed hashtags to the UI thread for showHashTags, which drops them unless
         * the hashtag tab is still active.
         */
        class HashTagsResultTask implements Runnable {
            final HashTagsResponse result;

            HashTagsResultTask(HashTagsResponse result) {
                this.result = result;
            }

            @Override
            public void run() {
                showHashTags(result.getHashTags());
            }
        }
    }
}
