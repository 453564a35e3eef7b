/*
 * Shows one user's profile and posts and lets the viewer download them. The user id comes from the
 * intent, or from a username lookup that resolves it. A profile-detail request comes next, and
 * then a friendship-status request, which decides whether the first page of posts is requested.
 * Each post becomes a DownloadRequest in a three-column grid, and further pages are fetched by the
 * maxId cursor as the end of the grid scrolls into view. Selected entries are downloaded through
 * ForegroundService or through a DownloadManager that drives a shared dialog, and that dialog also
 * hosts a rotating native ad. OkHttp callbacks run on background threads and hand parsed replies
 * to the UI thread through runOnUiThread; ad counters live in the default SharedPreferences.
 */
package com.gallebex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
import com.google.android.gms.ads.AdRequest;
import com.images.ImageLoadListener;
import com.listeners.CheckedListener;
import uk.co.senab.photoview.PhotoView;
import com.tablayout.ShineButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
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
import vv.ddcc.FeedEntry;
import vv.ddcc.FeedPage;
import vv.ddcc.ForegroundService;
import vv.ddcc.Frame;
import vv.ddcc.FriendshipStatus;
import vv.ddcc.HintType;
import vv.ddcc.ItemInfo;
import vv.ddcc.MediaCandidates;
import vv.ddcc.MediaNode;
import vv.ddcc.MediaUrl;
import vv.ddcc.ProfileResponse;
import vv.ddcc.UsersResponse;

public class ProfileDetailAct extends com.swipebacklayout.SwipeBackActivity implements View.OnClickListener, ClickListeners.ItemClickListener {
	/**
	 * Written by showStories just before StoryViewAct starts. Because it is static, it outlives
	 * this activity and keeps the last non-empty stories reply until a later fetch replaces it.
	 */
	public static FeedEntry currentStories;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
	 */
	public static ProfileDetailAct instance;
	/**
	 * maxId is the paging cursor, taken from each page's next max id; the scroll listener asks for
	 * no more pages while it is null. userId stays null until the intent supplies it or the
	 * username lookup resolves it, and the id-dependent actions refuse to run before then.
	 */
	String maxId, userId;
	/**
	 * loadingMore stops the scroll listener from sending a second page request while one is
	 * pending; a bound page or exhausted retries clear it. hdPicLoaded records whether the HD
	 * picture finished loading in the profile picture dialog.
	 */
	boolean loadingMore, hasUserId, hdPicLoaded;
	/**
	 * Backing list of grid entries. bindPosts replaces it with a new list, appendPosts adds to it,
	 * and onItemClick indexes into it by adapter position.
	 */
	ArrayList<DownloadRequest> items = new ArrayList<DownloadRequest>();
	ArrayList<AdItem> nativeAds;
	TextView postCountView, followsCountView, followersCountView, bioView, fullNameView;
	/**
	 * Read from the preferences "showAdAfter" (default 1) and "showMyNativeAdAfter" (default 3);
	 * countAdShown and updateNativeAdCount show how each one gates its ad.
	 */
	int adShowInterval, nativeAdInterval;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * One dialog is reused for every DownloadManager run started here. Dismissing it advances the
	 * native ad counter.
	 */
	Dialog downloadDialog;
	TextView loadingText;
	MenuItem selectAllItem;
	CircularProgressBar loadingBar, storyLoadingBar;
	SmoothProgressBar progressBar;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	ImageButton storiesButton;
	boolean isLoading;
	String profilePicUrl, hdProfilePicUrl;
	String username = null;
	AdHelper adLoader;
	private com.google.android.gms.ads.InterstitialAd interstitialAd;
	/**
	 * Copy of the preference "hideAd". When it is true no interstitial or native ads are set up,
	 * and the select-all menu action works instead of opening the pro dialog.
	 */
	private boolean adsHidden;
	ImageView profileImage;
	FeedAdapter2 gridAdapter;
	RecyclerView recyclerView;
	Button followButton;
	private View downloadingLayout;
	private View finishedLayout;
	View downloadButton;
	String adLink;
	RelativeLayout adContainer;
	/**
	 * Prefix of the extra keys that carry the stories button's position and size to StoryViewAct,
	 * for example "ANIM.left".
	 */
	private String extraPrefix = "ANIM";
	/**
	 * Index of the native ad shown last, persisted as "adCount".
	 */
	int adIndex;
	/**
	 * True only after showNativeAd has filled adContainer since the last updateNativeAdCount. The
	 * download button uses it to decide whether to expand the ad inside the dialog.
	 */
	boolean nativeAdShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity exists; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		setContentView(R.layout.a_prof_information);
		getSwipeBackLayout().setEdgeTrackingEnabled(1);
		instance = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setElevation(4.0F);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_unpresed);
		Drawable myDrawable = getResources().getDrawable(R.drawable.gradient5);
		getSupportActionBar().setBackgroundDrawable(myDrawable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.accent_color));
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The single editor is shared by countAdShown, updateNativeAdCount and showNativeAd, and
		// each of them commits right after its put.
		prefsEditor = prefs.edit();
		adShowInterval = prefs.getInt("showAdAfter", 1);
		nativeAdInterval = prefs.getInt("showMyNativeAdAfter", 3);
		adsHidden = prefs.getBoolean("hideAd", false);
		// Ads are created only when they are not hidden, so interstitialAd, adLoader and nativeAds
		// stay null otherwise; the later ad code checks adsHidden or null before using them.
		if (!adsHidden) {
			interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
			interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
			AdRequest.Builder adRequest = new AdRequest.Builder();
			AdRequest request = adRequest.build();
			interstitialAd.loadAd(request);
			adLoader = AdHelper.getInstance(this);
			nativeAds = (ArrayList<AdItem>) adLoader.getAds(getPackageManager());
		}
		followButton = (Button) findViewById(R.id.btnFollow);
		followButton.setOnClickListener(followListener);
		fullNameView = (TextView) findViewById(R.id.tvFullName);
		bioView = (TextView) findViewById(R.id.tvBio);
		// Restoring the index lets the native ads keep rotating from the one shown last in an
		// earlier session.
		adIndex = prefs.getInt("adCount", 0);
		View dialogView = getLayoutInflater().inflate(R.layout.d_progress_down, null);
		downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
		downloadDialog.setContentView(dialogView);
		// Back and outside taps cannot close the dialog; it closes only through explicit dismiss
		// calls such as those in onClick.
		downloadDialog.setCancelable(false);
		downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Each dismissal advances the native ad counter, which may prepare the next ad.
				// The container is hidden so nothing shows until the next download expands it
				// again.
				updateNativeAdCount();
				adContainer.setVisibility(View.GONE);
			}
		});
		downloadingLayout = dialogView.findViewById(R.id.llDownloading);
		finishedLayout = dialogView.findViewById(R.id.llFinished);
		adContainer = (RelativeLayout) dialogView.findViewById(R.id.llAd);
		dialogView.findViewById(R.id.btnDone).setOnClickListener(this);
		dialogView.findViewById(R.id.btnView).setOnClickListener(this);

		downloadButton = findViewById(R.id.btn_download);
		progressBar = (SmoothProgressBar) findViewById(R.id.google_now);
		storyLoadingBar = (CircularProgressBar) findViewById(R.id.storyLoading);
		// A "userId" extra lets the profile be fetched directly. Without it the "username" extra
		// must first be resolved to an id, which selects the lookup request further down.
		if (getIntent().hasExtra("userId")) {
			hasUserId = true;
			userId = getIntent().getStringExtra("userId");
		} else {
			hasUserId = false;
			userId = null;
			username = getIntent().getStringExtra("username");
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadingText = (TextView) findViewById(R.id.tvLoading);
		loadingText.setTypeface(AppFonts.typeface);
		loadingBar = (CircularProgressBar) findViewById(R.id.pbLoading);
		postCountView = (TextView) findViewById(R.id.tvPostCount);
		followsCountView = (TextView) findViewById(R.id.tvFollowsCount);
		followersCountView = (TextView) findViewById(R.id.tvFollowersCount);
		profileImage = (ImageView) findViewById(R.id.ivProfile);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		gridAdapter = new FeedAdapter2(getApplicationContext(), items);
		gridAdapter.setOnItemClickListener(this);
		// The select-all menu item follows the adapter's checked state: it is visible only while
		// the callback last reported true.
		gridAdapter.setCheckedListener(new CheckedListener() {
			@Override
			public void onCheckedChanged(boolean checked) {
				selectAllItem.setVisible(checked);
			}
		});

		// Three columns with a spacing of 5 between cells; NpaGridLayoutManager takes the column
		// count.
		GridSpacingDecoration itemDecoration = new GridSpacingDecoration(5);
		recyclerView.addItemDecoration(itemDecoration);
		final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), 3);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(gridAdapter);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (layoutManager != null) {
					boolean allVisible = false;
					// The last attached child is the bottom-most laid-out cell, and when its
					// adapter position equals itemCount - 1 the end of the grid is on screen. For
					// example, with 24 entries the request fires once position 23 is laid out,
					// provided no page is pending and maxId is non-null.
					if (layoutManager.getChildCount() > 0) {
						int index = layoutManager.getChildCount() - 1;
						View lastItem = layoutManager.getChildAt(index);
						int posInAdapter = layoutManager.getPosition(lastItem);
						if (posInAdapter == gridAdapter.getItemCount() - 1) allVisible = true;
						// load the next page once the last item is on screen
						if (!loadingMore && allVisible && maxId != null) {
							loadingMore = true;
							isLoading = true;
							loadingBar.setVisibility(View.VISIBLE);
							// The next page uses the posts URL with the encoded max_id appended to
							// the id; PostsPageCallback appends its entries to items.
							MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.postsUrl(userId + "?max_id=" + Api.ApiClient.encode(maxId))).get().build())).enqueue(new PostsPageCallback());
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int i) {
				super.onScrollStateChanged(recyclerView, i);
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gridAdapter != null) {
					final ArrayList<DownloadRequest> list = gridAdapter.getSelectedItems();
					if (list.size() > 0) {
						// With "hideDialog" set, the selection is converted to DownloadItems and
						// handed to ForegroundService in the extra "listSources". The snackbar
						// text depends on whether the service was already running when the intent
						// was sent.
						if (prefs.getBoolean("hideDialog", false)) {
							Intent downloadIntent = new Intent(ProfileDetailAct.this, ForegroundService.class);
							downloadIntent.setAction("com.gallebex.foregroundservice.action.startforeground");
							ArrayList<DownloadItem> listDownload = DownloadManager.items(list);
							downloadIntent.putExtra("listSources", listDownload);
							startService(downloadIntent);
							Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
						} else {
							// Otherwise a DownloadManager drives the shared downloadDialog and
							// switches it from the downloading layout to the finished layout on
							// completion.
							DownloadManager manager = new DownloadManager(ProfileDetailAct.this, new DownloadManager.DownloadListener() {
								@Override
								public void onComplete() {
									finishedLayout.setVisibility(View.VISIBLE);
									downloadingLayout.setVisibility(View.GONE);
								}

								@Override
								public void onError(boolean cancelled) {
									if (cancelled) {
										Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
									} else {
										Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onQueued() {
									Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
								}
							});
							// The layouts are reset before each start because the dialog is
							// reused, and a previous run leaves the finished layout visible.
							finishedLayout.setVisibility(View.GONE);
							downloadingLayout.setVisibility(View.VISIBLE);
							manager.startDownload(list, adsHidden, downloadDialog);
							// The ad prepared by the last updateNativeAdCount is expanded inside
							// the dialog only if one was actually filled.
							if (nativeAdShown) showNativeAdAnimated();
						}
						// The selection is cleared in both paths, so the next download starts from
						// an empty selection.
						gridAdapter.clearSelection();
					} else {
						Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
					}
				} else {
					Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
				}
			}
		});

		// The first request depends on what the intent supplied. A known id goes straight to the
		// profile detail; a username goes through the lookup, whose handler then sends the same
		// detail request once it has an id.
		if (userId != null) {
			MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userInfoUrl(userId)).get().build())).enqueue(new UserDetailCallback());
		} else {
			MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userLookupUrl(username)).get().build())).enqueue(new UserLookupCallback());
		}
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.llFollowers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// userId is null until the lookup has resolved it, so the followers screen is
				// refused until then; the following and tagged buttons below use the same check.
				if (userId == null) {
					Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), ViewLikesAct.class);
					intent.putExtra("fromFollowers", true);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.llFollowing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userId == null) {
					Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), ViewLikesAct.class);
					intent.putExtra("fromFollowing", true);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.btnTagged).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userId == null) {
					Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ProfileDetailAct.this, TagAct.class);
					intent.putExtra("isTagged", true);
					intent.putExtra("pk", userId);
					intent.putExtra("userName", username);
					startActivity(intent);
					// Opening the tagged screen counts toward the interstitial interval, just like
					// opening a post.
					countAdShown();
				}
			}
		});
		storiesButton = (ImageButton) findViewById(R.id.btnStories);
		storiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadStories();
			}
		});
		// Counting once at creation can prepare a native ad before the first download dialog
		// opens.
		updateNativeAdCount();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_hashtags, menu);
		// selectAllItem is assigned only here. The adapter's checked listener and
		// onOptionsItemSelected both act on it.
		selectAllItem = menu.findItem(R.id.action_selectall);
		if (!adsHidden) {
			selectAllItem.setIcon(R.drawable.select_all_pro);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_selectall) {
			// Select all is available only in the ad-free mode. Otherwise the pro dialog is shown
			// and the event is consumed by returning true.
			if (adsHidden) {
				gridAdapter.selectAll();
			} else {
				DialogUtils.showProDialog(this);
				return true;
			}
		} else if (item.getItemId() == R.id.action_saved) {
			startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
		}
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener followListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The action is chosen from the button's current label, which doubles as the follow
			// state. "Follow", "Requested" and "Unfollow" each act, while a transient label such
			// as "Requesting.." matches nothing, so taps during a pending call are ignored.
			String tag = ((Button) v).getText() + "";
			if (tag.equals("Follow")) {
				loadingText.setText("Sending request");
				followButton.setText("Requesting..");
				// The callback runs on an OkHttp thread, so every label change is posted through
				// runOnUiThread.
				Api.ApiClient.follow(userId, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingText.setText("Failed to send request!");
								Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
								followButton.setText("Follow");
							}
						});
					}

					@Override
					public void onResponse(Call call, final Response response) {
						// A reply outside the 2xx range goes through onFailure, which puts the
						// label back to "Follow" and asks for a retry.
						if (response.isSuccessful()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loadingText == null || followButton == null) return;
									loadingText.setText("Request has been sent!\nYou can see their posts when they accept your request.");
									followButton.setText("Requested");

								}
							});
						} else onFailure(call, null);
					}
				});
			} else if (tag.equals("Requested") || tag.equals("Unfollow")) {
				// Both labels lead to the same unfollow call after a confirmation dialog;
				// isUnfollow only changes the texts that are shown.
				final boolean isUnfollow = tag.equals("Unfollow");
				String buffer = "";
				if (isUnfollow) buffer = "Unfollow user " + username + "?";
				else buffer = "Cancel follow request?";

				DialogUtils.showLogoutDialog(ProfileDetailAct.this, buffer, new DialogUtils.ConfirmListener() {
					@Override
					public void onConfirm() {
						loadingText.setText(isUnfollow ? "Unfollow requesting" : "Canceling request..");
						followButton.setText(isUnfollow ? "Requesting.." : "Canceling");
						Api.ApiClient.unfollow(userId, new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loadingText == null || followButton == null) return;
										loadingText.setText(isUnfollow ? "Unfollow" : "Failed to cancel request!");
										if (getApplicationContext() != null)
											Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
										followButton.setText(isUnfollow ? "Unfollow" : "Requested");
									}
								});
							}

							@Override
							public void onResponse(Call call, Response response) {
								if (!response.isSuccessful()) {
									onFailure(call, null);
									return;
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// On success the label returns to "Follow", whether a
										// follow was undone or a pending request was cancelled.
										if (loadingText == null || followButton == null) return;
										loadingText.setText("Follow Request has been cancelled!");
										followButton.setText("Follow");
									}
								});
							}
						});
					}
				});
			}
		}
	};

	/**
	 * Resolves the intent's username to a user id. Network failures and unparsable bodies each
	 * retry after 1000 ms, and each has its own counter. The fourth consecutive failure of either
	 * kind hides the progress bar, shows a toast and finishes the activity.
	 */
	class UserLookupCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The Handler is created inside runOnUiThread, so it binds to the main looper,
					// and the retry runs there one second later.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							userLookupRetryCount++;
							// Counter trace: the first three failures raise the counter to 1, 2
							// and 3, and each one retries; the fourth makes it 4 and closes the
							// screen.
							if (userLookupRetryCount < 4) {
								if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
									MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userLookupUrl(username)).get().build())).enqueue(new UserLookupCallback());
							} else {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
									isLoading = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet and try again", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}
					}, 1000);

				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// The network-failure counter is cleared on any reply. The parse-failure counter is
			// cleared below, and only once a body has parsed.
			userLookupRetryCount = 0;
			UsersResponse users = null;
			try {
				users = new com.google.gson.Gson().fromJson(response.body().string(), UsersResponse.class);
				userLookupRetries = 0;
			} catch (NullPointerException | com.google.gson.JsonSyntaxException | IllegalStateException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								userLookupRetries++;
								if (userLookupRetries < 4) {
									MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userLookupUrl(username)).get().build())).enqueue(new UserLookupCallback());
								} else {
									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
										isLoading = false;
										loadingMore = false;
										if (getApplicationContext() != null)
											Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet and try again", Toast.LENGTH_LONG).show();
										finish();
									}
								}
							}
						}, 1000);

					}
				});
			}
			// A parsed reply whose status is not "ok" is dropped, with no retry and no message.
			if (users != null && users.getStatus().equals("ok")) {
				final UsersResponse finalUsers = users;
				runOnUiThread(new UserLookupRunnable(finalUsers));
			}
		}

		/**
		 * Carries the parsed lookup reply onto the UI thread, where handleUserLookup uses it.
		 */
		class UserLookupRunnable implements Runnable {
			final UsersResponse users;

			UserLookupRunnable(UsersResponse usersResponse) {
				users = usersResponse;
			}

			@Override
			public void run() {
				handleUserLookup(users);
			}
		}
	}

	/**
	 * Takes the first user of the result as the profile, stores its pk as userId and requests the
	 * detail. An empty result shows a toast and leaves userId null, so the top progress bar keeps
	 * running and the id-dependent buttons keep refusing.
	 */
	private void handleUserLookup(UsersResponse usersResponse) {
		if (!usersResponse.getUsers().isEmpty()) {
			ItemInfo node = usersResponse.getUsers().get(0);
			userId = node.pk + "";
			if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
				MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userInfoUrl(userId)).get().build())).enqueue(new UserDetailCallback());
			}
		} else {
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), "No User found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Retry counters of the network callbacks
	 */
	private int profileRetries, userLookupRetries, postsRetries, postsPageRetries, storiesRetries;
	/**
	 * Counters by request. The username lookup uses userLookupRetryCount for network failures and
	 * userLookupRetries for parse failures. The profile detail uses profileRetries and
	 * userDetailRetries. The first posts page uses postsRetryCount and postsRetries, the next
	 * pages use postsPageRetryCount and postsPageRetries, and the stories use storiesRetryCount
	 * and storiesRetries.
	 */
	private int userLookupRetryCount, userDetailRetries;
	private int postsRetryCount, postsPageRetryCount, storiesRetryCount;


	/**
	 * Fetches the friendship state once the profile detail is bound. A network failure is ignored,
	 * and an unparsable body gives a null status that the runnable skips; in both cases posts are
	 * not loaded automatically.
	 */
	class FollowStatusCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {

		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			FriendshipStatus status = null;
			try {
				status = new com.google.gson.Gson().fromJson(response.body().string(), FriendshipStatus.class);
			} catch (com.google.gson.JsonSyntaxException | IllegalStateException ex) {
			}
			runOnUiThread(new FollowStatusRunnable(status));
		}

		class FollowStatusRunnable implements Runnable {
			final FriendshipStatus status;

			FollowStatusRunnable(FriendshipStatus friendshipStatus) {
				status = friendshipStatus;
			}

			/**
			 * Posts load when the viewer follows the user or the profile is public. A private
			 * profile that is not followed only shows a message, and its second line depends on
			 * whether a request is pending.
			 */
			private void applyStatus(FriendshipStatus followStatus) {
				if (status != null && followButton != null && loadingText != null && getApplicationContext() != null) {
					if (followStatus.isFollowing()) {
						followButton.setText("Unfollow");
						loadingText.setText("Loading posts..");
						loadPosts();
					} else {
						boolean isRequested = followStatus.isRequested();
						if (isRequested)
							followButton.setText("Requested");
						else
							followButton.setText("Follow");
						if (!followStatus.isPrivate()) {
							loadPosts();
						} else {
							String message = "Private Profile\n";
							if (isRequested) message += "You can see posts when they accept your request";
							else message += "You can follow user on Instagram to view their stuff";
							loadingText.setText(message);
						}
					}
				}
			}

			@Override
			public void run() {
				applyStatus(status);
			}
		}
	}


	/**
	 * Fetches the profile detail for userId with the same 1000 ms retry scheme as the lookup:
	 * profileRetries counts network failures and userDetailRetries counts parse failures. The
	 * fourth consecutive failure of either kind closes the screen.
	 */
	class UserDetailCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							profileRetries++;
							if (profileRetries < 4) {
								if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
									MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userInfoUrl(userId)).get().build())).enqueue(new UserDetailCallback());
							} else {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
									isLoading = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet connection and try again", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}
					}, 1000);

				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			profileRetries = 0;
			ProfileResponse profile = null;
			try {
				profile = new com.google.gson.Gson().fromJson(response.body().string(), ProfileResponse.class);
				userDetailRetries = 0;
			} catch (com.google.gson.JsonSyntaxException | IllegalStateException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								userDetailRetries++;
								if (userDetailRetries < 4) {
									if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
										MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.userInfoUrl(userId)).get().build())).enqueue(new UserDetailCallback());
								} else {
									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
										isLoading = false;
										loadingMore = false;
										if (getApplicationContext() != null)
											Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet connection and try again", Toast.LENGTH_LONG).show();
										finish();
									}
								}
							}
						}, 1000);

					}
				});
			}
			// As with the lookup, a detail reply whose status is not "ok" is ignored.
			if (profile != null && profile.getStatus().equals("ok")) {
				runOnUiThread(new UserDetailRunnable(profile));
			}
		}

		class UserDetailRunnable implements Runnable {
			final ProfileResponse profile;

			UserDetailRunnable(ProfileResponse profileResponse) {
				profile = profileResponse;
			}

			@Override
			public void run() {
				bindUserDetail(profile);
			}
		}

	}

	/**
	 * Fills the header from the detail reply and then chains the follow-status request, whose
	 * result decides whether posts load. It touches views, so it runs on the UI thread through
	 * UserDetailRunnable.
	 */
	private void bindUserDetail(ProfileResponse profile) {
		profilePicUrl = profile.getUser().getProfilePicUrl();
		com.squareup.picasso.Picasso.with(getApplicationContext()).load(profilePicUrl).placeholder(R.drawable.user_blank).transform(new ImageLoadListener()).into(profileImage, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				try {
					// The "dpHint" preference makes the profile picture tip appear once: after the
					// first successful image load it is set to false. If the window is already
					// gone, BadTokenException skips the hint and the preference stays true.
					if (prefs.getBoolean("dpHint", true)) {
						DialogUtils.showHintDialog(ProfileDetailAct.this, HintType.TYPE_DP);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("dpHint", false);
						editor.commit();
					}
				} catch (WindowManager.BadTokenException ex) {
				}
			}

			@Override
			public void onError() {
			}
		});
		final ItemInfo info = profile.getUser();
		username = info.getUsername();
		getSupportActionBar().setTitle(username + "");
		fullNameView.setText(info.getFullName() + "");
		// A null or whitespace-only biography hides the bio view instead of leaving an empty line.
		if (info.getBiography() != null && info.getBiography().trim().length() > 0) {
			bioView.setTypeface(AppFonts.typeface);
			bioView.setText(info.getBiography() + "");
		} else
			bioView.setVisibility(View.GONE);
		postCountView.setText(AppFonts.formatCount(info.getMediaCount(), 0) + "");
		followersCountView.setText(AppFonts.formatCount(info.getFollowerCount(), 0) + "");
		followsCountView.setText(AppFonts.formatCount(info.getFollowingCount(), 0) + "");
		// The detail request is finished, so the top progress bar is hidden here; loadPosts shows
		// it again.
		progressBar.setVisibility(View.GONE);
		isLoading = false;
		loadingBar.setVisibility(View.GONE);

		// The refresh listener is attached only once the detail is bound, so before then a pull
		// has no listener to reload. Afterwards a pull reloads the first page and replaces items.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPosts();
			}
		});
		MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.followStatusUrl(userId)).get().build())).enqueue(new FollowStatusCallback());
		try {
			// The HD URL is read from the raw map that Gson produced for this field. A missing
			// key, a wrong type or a null field throws; the catch leaves hdProfilePicUrl as it
			// was, and while it is null the picture gets no click listener.
			hdProfilePicUrl = (String) ((com.google.gson.internal.LinkedTreeMap) info.getHdProfilePicInfo()).get("url");
		} catch (Exception ex) {
		}
		if (hdProfilePicUrl != null) {
			profileImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The saved file name gets a random suffix from 0 to 999, for example "u_417",
					// so repeated saves of the same user rarely share a name.
					saveProfilePic(info.getUsername() + "_" + new Random().nextInt(1000), hdProfilePicUrl);
				}
			});
		}

	}

	/**
	 * Loads the first page of posts. Both kinds of failure retry by calling loadPosts again after
	 * 1000 ms. The fourth consecutive failure hides the grid spinner and shows a toast, but unlike
	 * the profile callbacks it keeps the screen open.
	 */
	class PostsCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							postsRetryCount++;
							if (postsRetryCount < 4)
								loadPosts();
							else {
								if (loadingBar != null) {
									loadingBar.setVisibility(View.GONE);
									isLoading = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No feed data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
								}
							}
						}
					}, 1000);

				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			postsRetryCount = 0;
			FeedPage page = null;
			try {
				page = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
				postsRetries = 0;
			} catch (com.google.gson.JsonSyntaxException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								postsRetries++;
								if (postsRetries < 4)
									loadPosts();
								else {
									if (loadingBar != null) {
										loadingBar.setVisibility(View.GONE);
										isLoading = false;
										loadingMore = false;
										if (getApplicationContext() != null)
											Toast.makeText(getApplicationContext(), "No feed data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
									}
								}
							}
						}, 1000);

					}
				});
			}
			if (page != null) {
				final FeedPage pageObj = page;
				runOnUiThread(new PostsRunnable(pageObj));
			}
		}

		/**
		 * Carries the parsed first page onto the UI thread, where bindPosts uses it.
		 */
		class PostsRunnable implements Runnable {
			final FeedPage page;

			PostsRunnable(FeedPage feedPage) {
				page = feedPage;
			}

			@Override
			public void run() {
				try {
					if (false) {
						throw new IOException();
					}
					bindPosts(page);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the whole grid from a first page and replaces items; it serves both the initial
	 * load and pull to refresh. It also stores the page's next max id as the paging cursor, so a
	 * refresh restarts paging from the top.
	 */
	private void bindPosts(FeedPage page) {
		if (progressBar != null && loadingBar != null && gridAdapter != null) {
			try {
				maxId = page.getNextMaxId();
				ArrayList<DownloadRequest> tempItems = new ArrayList<>();
				List<MediaNode> sourceItems = new ArrayList<>();
				// Regular items come first, then ranked items. A null list or any other exception
				// inside this try skips the rebuild through the catch below, and items stay as
				// they were.
				sourceItems.addAll(page.getItems());
				sourceItems.addAll(page.getRankedItems());
				for (MediaNode node : sourceItems) {
					MediaCandidates candidates = node.getImageVersions();
					boolean isAlbum = false;
					List<Carousel> carousel = null;
					// For an album, the first slide's image versions supply the grid thumbnail,
					// and the flag later turns the request into type 8.
					if ((carousel = node.getCarouselMedia()) != null) {
						candidates = carousel.get(0).getImageVersions();
						isAlbum = true;
					}
					if (candidates != null) {
						// The first and last entries of the candidate list become the first two
						// URLs passed to DownloadRequest.
						MediaUrl lowestRes = candidates.getCandidates().get(0);
						MediaUrl highestRes = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
						DownloadRequest request;
						List<Frame> videoVersions = node.getVideoVersions();
						final int vVSize = videoVersions.size();
						// A post with at least one video version becomes a type 1 request built
						// from the first version's URL and size, and the size passes through
						// string concatenation before parseInt. Otherwise the post is a photo.
						// Example: post 42 by user u is named u_42.mp4 as a video and u_42.jpg as
						// a photo.
						if (vVSize > 0) {
							Frame frame = videoVersions.get(0);
							request = new DownloadRequest(lowestRes.getUrl(), highestRes.getUrl(), frame.getUrl());
							request.type = 1;
							request.fileName = node.getUser().getUsername() + "_" + node.getId() + ".mp4";
							request.width = Integer.parseInt(frame.getWidth() + "");
							request.height = Integer.parseInt(frame.getHeight() + "");
						} else {
							request = new DownloadRequest(lowestRes.getUrl(), highestRes.getUrl(), null);
							request.fileName = node.getUser().getUsername() + "_" + node.getId() + ".jpg";
						}
						Caption caption = node.getCaption();
						String captionText;

						if (caption != null)
							captionText = caption.getText();
						else captionText = "";


						request.caption = captionText;
						request.likeCount = node.getLikeCount() + "";
						request.shortCode = node.getCode();
						request.commentCount = node.getCommentCount() + "";
						request.fullName = node.getUser().getFullName();
						request.username = node.getUser().getUsername();
						request.profilePicUrl = node.getUser().getProfilePicUrl();
						request.userId = node.getUser().pk;
						request.takenAt = node.getTakenAt();
						request.liked = node.hasLiked();
						request.bookmarked = node.isBookmarked();
						request.isAlbum = isAlbum;
						// Albums override the type to 8, even when the post also had a video, and
						// get one AlbumPhoto per slide. The counter i starts at 1, so a third
						// slide of post 42 by u that is a video is named u_42_3.mp4; a slide
						// counts as video whenever its video version list is non-null.
						if (isAlbum) {
							request.type = 8;
							request.albumPhotos = new ArrayList<>();
							int i = 0;
							for (Carousel carouselItem : carousel) {
								//handle carousel
								i++;
								boolean video = carouselItem.getVideoVersions() != null;
								List<MediaUrl> urls = carouselItem.getImageVersions().getCandidates();
								AlbumPhoto albumPhoto = new AlbumPhoto(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), video, node.getUser().getUsername() + "_" + node.getId() + "_" + i + (video ? ".mp4" : ".jpg"));
								if (video) albumPhoto.videoUrl = carouselItem.getVideoVersions().get(0).getUrl();
								request.albumPhotos.add(albumPhoto);
							}
						}
						tempItems.add(request);
					}
				}
				// The freshly built list replaces items, so a refresh drops the pages that were
				// appended earlier.
				items = tempItems;
				gridAdapter.setItems(items);
				loadingMore = false;
			} catch (Exception ex) {

			}
			// These steps run even after an exception, so the spinners always stop and the empty
			// view reflects whatever items now holds.
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			loadingBar.setVisibility(View.GONE);
			updateEmptyView();
			if (swipeRefresh != null) {
				swipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * Requests the first page of posts. It does nothing until userId is known, or while the views
	 * or the HTTP client are missing, so retries and pull to refresh can call it at any time.
	 */
	private void loadPosts() {
		if (progressBar != null && loadingBar != null && MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null && userId != null) {
			progressBar.setVisibility(View.VISIBLE);
			isLoading = true;
			loadingBar.setVisibility(View.VISIBLE);
			MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.postsUrl(userId)).get().build())).enqueue(new PostsCallback());
		}
	}

	/**
	 * Shows "No Items" and hides the download button when items is empty; otherwise it hides the
	 * text and shows the button.
	 */
	private void updateEmptyView() {
		if (loadingText != null && downloadButton != null) {
			if (items.size() > 0) {
				loadingText.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
			} else {
				loadingText.setText("No Items");
				loadingText.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches the page after maxId for infinite scroll, and its retries rebuild the same URL from
	 * the current maxId. After the fourth consecutive failure paging stops with a toast and
	 * loadingMore is cleared. A later scroll to the end then sends one new request, which is
	 * retried again only after some reply has reset the counter.
	 */
	class PostsPageCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							postsPageRetryCount++;
							if (postsPageRetryCount < 4) {
								if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
									MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.postsUrl(userId + "?max_id=" + Api.ApiClient.encode(maxId))).get().build())).enqueue(new PostsPageCallback());
							} else {
								if (loadingBar != null) {
									loadingBar.setVisibility(View.GONE);
									isLoading = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
								}
							}
						}
					}, 1000);

				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			postsPageRetryCount = 0;
			FeedPage page = null;
			try {
				page = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
				postsPageRetries = 0;
			} catch (com.google.gson.JsonSyntaxException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								postsPageRetries++;
								if (postsPageRetries < 4)
									MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.postsUrl(userId + "?max_id=" + Api.ApiClient.encode(maxId))).get().build())).enqueue(new PostsPageCallback());
								else {
									if (loadingBar != null) {
										loadingBar.setVisibility(View.GONE);
										isLoading = false;
										loadingMore = false;
										if (getApplicationContext() != null)
											Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
									}
								}
							}
						}, 1000);

					}
				});
			}
			if (page != null) {
				final FeedPage pageObj = page;
				runOnUiThread(new PostsPageRunnable(pageObj));

			}
		}

		/**
		 * Carries a parsed follow-up page onto the UI thread, where appendPosts uses it.
		 */
		class PostsPageRunnable implements Runnable {
			final FeedPage page;

			PostsPageRunnable(FeedPage feedPage) {
				page = feedPage;
			}

			@Override
			public void run() {
				try {
					if (false) {
						throw new IOException();
					}
					appendPosts(page);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Builds entries exactly as bindPosts does, but adds them after the existing items and
	 * advances maxId, so a page without a next max id ends paging. It clears loadingMore and tells
	 * the adapter both that loading has finished and that the data changed.
	 */
	private void appendPosts(FeedPage page) {
		if (loadingBar != null && gridAdapter != null && items != null) {
			maxId = page.getNextMaxId();
			ArrayList<DownloadRequest> tempItems = new ArrayList<>();
			List<MediaNode> sourceItems = new ArrayList<>();
			sourceItems.addAll(page.getItems());
			sourceItems.addAll(page.getRankedItems());
			for (MediaNode node : sourceItems) {
				MediaCandidates candidates = node.getImageVersions();
				boolean isAlbum = false;
				List<Carousel> carousel = null;
				if ((carousel = node.getCarouselMedia()) != null) {
					candidates = carousel.get(0).getImageVersions();
					isAlbum = true;
				}
				if (candidates != null) {
					MediaUrl lowestRes = candidates.getCandidates().get(0);
					MediaUrl highestRes = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
					DownloadRequest request;
					List<Frame> videoVersions = node.getVideoVersions();
					final int vVSize = videoVersions.size();
					if (vVSize > 0) {
						Frame frame = videoVersions.get(0);
						request = new DownloadRequest(lowestRes.getUrl(), highestRes.getUrl(), frame.getUrl());
						request.type = 1;
						request.fileName = node.getUser().getUsername() + "_" + node.getId() + ".mp4";
						request.width = Integer.parseInt(frame.getWidth() + "");
						request.height = Integer.parseInt(frame.getHeight() + "");
					} else {
						request = new DownloadRequest(lowestRes.getUrl(), highestRes.getUrl(), null);
						request.fileName = node.getUser().getUsername() + "_" + node.getId() + ".jpg";
					}
					Caption caption = node.getCaption();
					String captionText;

					if (caption != null)
						captionText = caption.getText();
					else captionText = "";


					request.caption = captionText;
					request.likeCount = node.getLikeCount() + "";
					request.shortCode = node.getCode();
					request.commentCount = node.getCommentCount() + "";
					request.fullName = node.getUser().getFullName();
					request.username = node.getUser().getUsername();
					request.profilePicUrl = node.getUser().getProfilePicUrl();
					request.userId = node.getUser().pk;
					request.takenAt = node.getTakenAt();
					request.liked = node.hasLiked();
					request.bookmarked = node.isBookmarked();
					request.isAlbum = isAlbum;
					if (isAlbum) {
						request.type = 8;
						request.albumPhotos = new ArrayList<>();
						int i = 0;
						for (Carousel carouselItem : carousel) {
							//handle carousel
							i++;
							boolean video = carouselItem.getVideoVersions() != null;
							List<MediaUrl> urls = carouselItem.getImageVersions().getCandidates();
							AlbumPhoto albumPhoto = new AlbumPhoto(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), video, node.getUser().getUsername() + "_" + node.getId() + "_" + i + (video ? ".mp4" : ".jpg"));
							if (video) albumPhoto.videoUrl = carouselItem.getVideoVersions().get(0).getUrl();
							request.albumPhotos.add(albumPhoto);
						}
					}
					tempItems.add(request);
				}
			}
			items.addAll(tempItems);

			loadingMore = false;
			gridAdapter.setLoaded();
			gridAdapter.notifyDataSetChanged();
			loadingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the user's stories with the same 1000 ms retry scheme, retrying through loadStories.
	 * When the retries run out, the button becomes clickable again and a toast reports the
	 * failure.
	 */
	class StoryFetchCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							storiesRetryCount++;
							if (storiesRetryCount < 4)
								loadStories();
							else {
								if (storyLoadingBar != null && storiesButton != null) {
									storyLoadingBar.setVisibility(View.GONE);
									storiesButton.setClickable(true);
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "Unable to fetch stories", Toast.LENGTH_LONG).show();
								}
							}
						}
					}, 1000);

				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			storiesRetryCount = 0;
			FeedEntry data = null;
			try {
				data = new com.google.gson.Gson().fromJson(response.body().string(), FeedEntry.class);
				storiesRetries = 0;
			} catch (com.google.gson.JsonSyntaxException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								storiesRetries++;
								if (storiesRetries < 4)
									loadStories();
								else {
									storyLoadingBar.setVisibility(View.GONE);
									storiesButton.setClickable(true);
									Toast.makeText(getApplicationContext(), "error fetching stories", Toast.LENGTH_LONG).show();
								}
							}
						}, 1000);

					}
				});
			}
			if (data != null) {
				final FeedEntry finalData = data;
				runOnUiThread(new StoryFetchRunnable(finalData));

			}
		}

		/**
		 * Carries the parsed stories reply onto the UI thread; any exception from showStories is
		 * only printed.
		 */
		class StoryFetchRunnable implements Runnable {
			final FeedEntry entry;

			StoryFetchRunnable(FeedEntry feedEntry) {
				entry = feedEntry;
			}

			@Override
			public void run() {
				try {
					showStories(entry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The button is made unclickable while a fetch runs, so taps cannot start a second stories
	 * request. showStories or the give-up paths of StoryFetchCallback make it clickable again.
	 */
	private void loadStories() {
		if (userId == null) {
			Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
		} else {
			storiesButton.setClickable(false);
			storyLoadingBar.setVisibility(View.VISIBLE);
			MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(Api.ApiClient.storiesUrl(userId)).get().build())).enqueue(new StoryFetchCallback());
		}
	}

	private void showStories(FeedEntry entry) {
		if (storyLoadingBar == null || storiesButton == null) return;
		storyLoadingBar.setVisibility(View.GONE);
		storiesButton.setClickable(true);
		// A null or empty item list has already restored the button above; it then only shows a
		// toast and does not open the viewer.
		List<MediaNode> storiesList = entry.getItems();
		if (storiesList == null || storiesList.isEmpty()) {
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), "No Stories found from this user", Toast.LENGTH_LONG).show();
			return;
		}
		currentStories = entry;


		Intent intent = new Intent(getApplicationContext(), StoryViewAct.class);
		int[] location = new int[2];
		storiesButton.getLocationOnScreen(location);
		int orientation = getResources().getConfiguration().orientation;

		// The extras carry the button's position on screen and its size under the ANIM. prefix,
		// together with the orientation and a position of -1. overridePendingTransition(0, 0)
		// turns off the default window animation for this start.
		intent.putExtra(extraPrefix + ".orientation", orientation)
				.putExtra(extraPrefix + ".left", location[0])
				.putExtra(extraPrefix + ".top", location[1])
				.putExtra(extraPrefix + ".width", storiesButton.getWidth())
				.putExtra(extraPrefix + ".height", storiesButton.getHeight())
				.putExtra("position", -1);
		startActivity(intent);
		overridePendingTransition(0, 0);


	}

	@Override
	public void onItemClick(View view, int position) {
		// The tapped item reaches the detail screen through the static AppFonts.selectedRequest.
		DownloadRequest item = items.get(position);
		AppFonts.selectedRequest = item;
		Intent intent = new Intent();
		// Type 8 opens the album screen and type 0 the photo screen. Any other value, including
		// video type 1, opens the movie screen, and every opening counts toward the interstitial.
		if (item.type == 8) {
			intent.setClass(getApplicationContext(), AlbumDetailsAct.class);
		} else if (item.type == 0) {
			intent.setClass(getApplicationContext(), PhotoDetailsAct.class);
		} else {
			intent.setClass(getApplicationContext(), MovieDetailsAct.class);
		}
		startActivity(intent);
		countAdShown();
	}

	/**
	 * Opens a zoomable dialog whose view is screenWidth - 20 on each side. The regular picture
	 * loads first, and the HD one loads into the same view only after that succeeds, so a failed
	 * regular load also skips the HD load. hdPicLoaded is reset here and decides how Save works.
	 */
	private void saveProfilePic(final String fileName, final String url) {
		hdPicLoaded = false;
		final Dialog dialog = new Dialog(ProfileDetailAct.this, R.style.CustomDialogTheme);
		View dialogView = getLayoutInflater().inflate(R.layout.prof_pic_d, null);
		dialog.setContentView(dialogView);
		final PhotoView photoView = (PhotoView) dialogView.findViewById(R.id.ivHdProfilePic);
		final View progressWheel = dialogView.findViewById(R.id.progressWheel1);
		photoView.setLayoutParams(new FrameLayout.LayoutParams(AppFonts.screenWidth - 20, AppFonts.screenWidth - 20));
		// show the small picture first, then replace it with the HD one
		com.squareup.picasso.Picasso.with(getApplicationContext()).load(profilePicUrl).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				com.squareup.picasso.Picasso.with(getApplicationContext()).load(url).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						progressWheel.setVisibility(View.GONE);
						hdPicLoaded = true;
					}

					@Override
					public void onError() {
						progressWheel.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onError() {
				progressWheel.setVisibility(View.GONE);
			}
		});
		dialogView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With the HD image shown, the bitmap is fetched again through Picasso on a worker
				// thread, since its blocking get must not run on the main thread. It is written as
				// a quality-100 JPEG into the named folder under the public pictures directory,
				// and any exception falls back to downloadPhoto on the UI thread.
				if (hdPicLoaded) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String bufferPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.dirname);
								FileOutputStream out = new FileOutputStream(new File(bufferPath + "/" + fileName + ".jpg"));
								try {
									com.squareup.picasso.Picasso.with(getApplicationContext()).load(url).get().compress(Bitmap.CompressFormat.JPEG, 100, out);
								} finally {
									out.close();
								}
								AppFonts.addToMediaStore(getApplicationContext(), new File(bufferPath + "/" + fileName + ".jpg"), "image/*");
							} catch (Exception ex) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										downloadPhoto(fileName, url);
									}
								});
							}
						}
					}).start();
					// The dialog closes and the saved snackbar appears right away, before the
					// worker thread has written the file.
					dialog.dismiss();
					final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
					snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
							startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
						}
					});
					snackbar.setActionTextColor(Color.YELLOW);
					snackbar.show();
				} else {
					// Without the HD image, Save goes through downloadPhoto instead.
					dialog.dismiss();
					downloadPhoto(fileName, url);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Downloads one picture, either through ForegroundService when "hideDialog" is set or through
	 * a single-file DownloadManager that uses the shared download dialog. In both paths ".jpg" is
	 * appended to fileName.
	 */
	private void downloadPhoto(String fileName, String url) {
		if (prefs.getBoolean("hideDialog", false)) {
			Intent downloadIntent = new Intent(ProfileDetailAct.this, ForegroundService.class);
			downloadIntent.setAction("com.gallebex.foregroundservice.action.startforeground");
			ArrayList<DownloadItem> listDownload = new ArrayList<>();
			listDownload.add(new DownloadItem(url, fileName + ".jpg", false));
			downloadIntent.putExtra("listSources", listDownload);
			startService(downloadIntent);
			Toast.makeText(ProfileDetailAct.this, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
		} else {
			DownloadManager downloadManager = new DownloadManager(ProfileDetailAct.this, new DownloadManager.DownloadListener() {
				@Override
				public void onComplete() {
					final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
					snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
							startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
						}
					});
					snackbar.show();
				}

				@Override
				public void onError(boolean cancelled) {
					if (cancelled) {
						Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
					} else {
						Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onQueued() {
					Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
				}
			});
			DownloadRequest request = new DownloadRequest(url, null, null);
			request.fileName = fileName + ".jpg";
			ArrayList<DownloadRequest> list = new ArrayList<>();
			list.add(request);
			downloadManager.setSingleFile(true);
			downloadManager.startDownload(list, adsHidden, downloadDialog);
		}
	}

	@Override
	public void finish() {
		// Every finish, including those after retries run out, uses the slide animations.
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Shows the interstitial on every (adShowInterval + 1)-th call. With the default 1, the stored
	 * count goes 0 to 1 on the first call; the second call finds 1, which is not below 1, so it
	 * resets the count to 0 and shows the ad if one is loaded.
	 */
	public void countAdShown() {
		int count = prefs.getInt("adShowCount", 0);
		if (count < adShowInterval) {
			prefsEditor.putInt("adShowCount", count + 1);
			prefsEditor.commit();
		} else {
			prefsEditor.putInt("adShowCount", 0);
			prefsEditor.commit();
			if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
		}
	}

	/**
	 * Each call stores the previous count plus one, and a count above nativeAdInterval tries to
	 * show an ad; on success the count starts again from 1. With the default 3, the stored counts
	 * go 1, 2, 3, 4, and the fifth call reads 4 and shows an ad. nativeAdShown is reset first, so
	 * it reflects only this call.
	 */
	private void updateNativeAdCount() {
		if (adsHidden) return;
		nativeAdShown = false;
		int nativeAdCount = prefs.getInt("nativeAdCount", 0);
		if (nativeAdCount > nativeAdInterval) {
			if (showNativeAd()) nativeAdCount = 0;
		}
		prefsEditor.putInt("nativeAdCount", nativeAdCount + 1);
		prefsEditor.commit();
	}

	private boolean isActivityGone() {
		// isDestroyed exists from API 17; older versions fall back to isFinishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return isDestroyed();
		}
		return isFinishing();
	}

	/**
	 * Collapses the container to zero height, clears its background and removes the ad view, so a
	 * later showNativeAd must inflate it again.
	 */
	public void hideNativeAd() {
		adContainer.getLayoutParams().height = 0;
		adContainer.requestLayout();
		adContainer.setBackgroundResource(R.drawable.shape_transparent);
		adContainer.setVisibility(View.GONE);
		adContainer.removeAllViews();
	}

	/**
	 * Grows the container from zero to screenWidth minus the dialog_height_margin dimension over
	 * 100 ms. Example: with a screen width of 1080 and a margin of 200, it is 440 tall halfway
	 * through. Each step is skipped once the activity is gone.
	 */
	public void showNativeAdAnimated() {
		if (adContainer == null) return;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (!isActivityGone()) {
					adContainer.getLayoutParams().height = (int) ((AppFonts.screenWidth - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
					adContainer.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(100);
		adContainer.startAnimation(a);
		adContainer.setVisibility(View.VISIBLE);
	}


	@Override
	protected void onResume() {
		// An interstitial that has already been shown is no longer loaded, so a new one is
		// requested whenever none is loading or loaded.
		if (interstitialAd != null)
			if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
				AdRequest.Builder adRequest = new AdRequest.Builder();
				AdRequest request = adRequest.build();
				interstitialAd.loadAd(request);
			}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// An IllegalStateException from the default back handling is caught, and the activity is
		// finished instead.
		if (gridAdapter == null) {
			try {
				super.onBackPressed();
			} catch (IllegalStateException e) {
				finish();
			}
			return;
		}
		// Back leaves only when the adapter mode is normal; in any other mode it clears the selection
		// instead.
		if (gridAdapter.mode == FeedAdapter2.MODE_NORMAL) {
			try {
				super.onBackPressed();
			} catch (IllegalStateException e) {
				finish();
			}
		} else
			gridAdapter.clearSelection();
	}

	/**
	 * Fills adContainer with the next ad in rotation and returns whether it did. The wrap back to
	 * 0 is not written to "adCount": with three ads and index 2, the index becomes 0 while the
	 * stored value stays 2. The card itself is clickable only for button texts other than Read
	 * more, Visit or Sign up.
	 */
	private boolean showNativeAd() {
		boolean adShown = false;
		if (nativeAds != null && nativeAds.size() > 0) {
			adIndex++;
			if (adIndex >= nativeAds.size())
				adIndex = 0;
			else {
				prefsEditor.putInt("adCount", adIndex);
				prefsEditor.commit();
			}
			AdItem adItem = nativeAds.get(adIndex);
			String imageUrl = adItem.imageUrl;
			adLink = adItem.link;
			adContainer.setBackgroundColor(Color.TRANSPARENT);
			adContainer.removeAllViews();
			final View adView = LayoutInflater.from(this).inflate(R.layout.r_my_native, adContainer, false);
			adContainer.addView(adView);
			adView.findViewById(R.id.btnHide).setOnClickListener(this);
			ImageView adPhotoView = (ImageView) adView.findViewById(R.id.ivAd);
			ImageView adIconView = (ImageView) adView.findViewById(R.id.ivAdIcon);
			TextView titleView = (TextView) adView.findViewById(R.id.tvAppName);
			TextView descView = (TextView) adView.findViewById(R.id.tvDesc);
			titleView.setText(adItem.appName);
			descView.setText(adItem.description);
			ShineButton installButton = (ShineButton) adView.findViewById(R.id.btnInstall);
			installButton.setOnClickListener(this);
			titleView.setTypeface(AppFonts.typeface);
			descView.setTypeface(AppFonts.typeface);
			installButton.setText(adItem.buttonText);
			com.squareup.picasso.Picasso.with(getApplicationContext()).load(adItem.iconUrl).into(adIconView);
			com.squareup.picasso.Picasso.with(getApplicationContext()).load(imageUrl).into(adPhotoView);
			nativeAdShown = true;
			adShown = true;
			if (!(adItem.buttonText.equalsIgnoreCase("Read more") || adItem.buttonText.equalsIgnoreCase("Visit") || adItem.buttonText.equalsIgnoreCase("Sign up")))
				adContainer.setOnClickListener(this);
			else adContainer.setOnClickListener(null);
		}
		return adShown;
	}

	@Override
	public void onClick(View v) {
		// Handles the download dialog buttons and the native ad views, which all register this
		// activity as their click listener.
		switch (v.getId()) {
			case R.id.btnView:
				// View and Done both close the dialog and hide the ad. View then opens the
				// downloads screen, while Done hands over to the rate dialog.
				downloadDialog.dismiss();
				adContainer.setVisibility(View.GONE);
				startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
				break;
			case R.id.btnDone:
				downloadDialog.dismiss();
				adContainer.setVisibility(View.GONE);
				DialogUtils.showCustomRateDialog(ProfileDetailAct.this, prefs);
				break;
			case R.id.btnHide:
				// Only the ad card inside the dialog is collapsed; the dialog itself stays open.
				hideNativeAd();
				break;
			case R.id.btnInstall:
			case R.id.llAd:
				downloadDialog.dismiss();
				adContainer.setVisibility(View.GONE);
				// Button clicks labelled Read more, Visit or Sign up open adLink with a plain
				// ACTION_VIEW intent. Every other click, including one on the card, goes through
				// AppFonts.openAdLink. Both paths first close the download dialog.
				if (v instanceof Button) {
					String buttonText = ((Button) v).getText().toString();
					if (buttonText.equalsIgnoreCase("Read more") || buttonText.equalsIgnoreCase("Visit") || buttonText.equalsIgnoreCase("Sign up")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
						break;
					} else
						AppFonts.openAdLink(this, AppFonts.parseAdLink(adLink));
				} else
					AppFonts.openAdLink(this, AppFonts.parseAdLink(adLink));
				break;
			default:
		}
	}
}
