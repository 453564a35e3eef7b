package com.elvaren.b;

import android.content.Context;

import com.elvaren.a.Post;

import java.util.ArrayList;

/**
 * The saved posts: the same rows as the new posts, whose actions act on the history.
 */
public class HistoryAdapter extends NewPostAdapter {

    public HistoryAdapter(Context context, ArrayList<Post> posts) {
        super(context, posts, true);
    }
}
