/*
 * Lists the followers or the followed users of the user in the "userId" extra, depending on the
 * boolean "fromFollowers" extra, where false means following. onCreate wires a RecyclerView to the
 * users list shared with UsersAdapter, then enqueues one signed GET through the app's shared HTTP
 * client. The reply is parsed on OkHttp's background thread and handed to show, which moves to the
 * UI thread before touching views or the list. Tapping a row opens ProfileDetailAct with that
 * user's pk.
 */
package com.gallebex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cusomAdapters.ClickListeners;
import com.cusomAdapters.UsersAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import vv.ddcc.Api;
import vv.ddcc.ItemInfo;
import vv.ddcc.UsersResponse;

/**
 * The followers ("fromFollowers") or the following ("fromFollowing") of the user "userId"; a row
 * opens that user's profile.
 */
public class ViewLikesAct extends AppCompatActivity implements ClickListeners.ItemClickListener {

    /**
     * The same list instance is given to UsersAdapter. It is changed only on the UI thread in
     * show, followed by adapter.refresh.
     */
    final ArrayList<ItemInfo> users = new ArrayList<>();
    UsersAdapter adapter;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_users);
        status = findViewById(R.id.tvLoading);
        boolean followers = getIntent().getBooleanExtra("fromFollowers", false);
        ((TextView) findViewById(R.id.tvTitle)).setText(followers ? "Followers" : "Following");
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UsersAdapter(this, users);
        adapter.setOnItemClickListener(this);
        list.setAdapter(adapter);
        String userId = getIntent().getStringExtra("userId");
        // The title and the address come from the same flag, so they always agree.
        String url = followers ? Api.ApiClient.followersUrl(userId) : Api.ApiClient.followingUrl(userId);
        // enqueue returns at once, and onCreate ends before any data arrives.
        MyApplication.getInstance().getHttpClient().newCall(Api.ApiClient.sign(new Request.Builder().url(url).get().build())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported the same way as an unreadable reply.
                show(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                UsersResponse reply = null;
                try {
                    // A body that is not valid JSON for UsersResponse throws JsonSyntaxException,
                    // which leaves reply null.
                    reply = new Gson().fromJson(response.body().string(), UsersResponse.class);
                } catch (JsonSyntaxException e) {
                    // Shown as a failure below.
                }
                show(reply);
            }
        });
    }

    private void show(final UsersResponse reply) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null reply or a reply without a users field keeps the list unchanged and shows
                // the error text.
                if (reply == null || reply.getUsers() == null) {
                    status.setText("No data retrieved. Please check internet and try again");
                    return;
                }
                users.addAll(reply.getUsers());
                adapter.refresh();
                // The text is always reset, but it stays visible only when the list is still
                // empty: with zero users, "No Users" shows; with any, the label is hidden.
                status.setText("No Users");
                status.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes users, the same list the adapter draws, so the row and the user
        // match.
        startActivity(new Intent(this, ProfileDetailAct.class).putExtra("userId", users.get(position).pk));
    }
}
