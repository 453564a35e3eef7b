package com.elvaren.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvaren.a.Post;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the new posts and the history across launches, as JSON in shared preferences. Entries are
 * keyed by their display URL; a new post marked saved leaves the new list.
 */
public class PostStorage {

    private static final String NEW = "newPosts";
    private static final String HISTORY = "historyPosts";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PostStorage", Context.MODE_PRIVATE);
    }

    private static ArrayList<Post> load(Context context, String key) {
        return new Gson().fromJson(prefs(context).getString(key, "[]"), new TypeToken<ArrayList<Post>>() {
        }.getType());
    }

    private static void store(Context context, String key, ArrayList<Post> posts) {
        prefs(context).edit().putString(key, new Gson().toJson(posts)).commit();
    }

    /** The stored posts of key, less the one with this display URL. */
    private static ArrayList<Post> without(Context context, String key, String displayUrl) {
        ArrayList<Post> posts = load(context, key);
        for (Iterator<Post> it = posts.iterator(); it.hasNext(); ) {
            if (it.next().getDisplayUrl().equals(displayUrl)) {
                it.remove();
            }
        }
        return posts;
    }

    /** Puts the post first, in place of an earlier one with its display URL. */
    private static void addFirst(Context context, String key, Post post) {
        ArrayList<Post> posts = without(context, key, post.getDisplayUrl());
        posts.add(0, post);
        store(context, key, posts);
    }

    /** The posts still new, newest first. */
    public ArrayList<Post> getNewPosts(Context context) {
        ArrayList<Post> posts = load(context, NEW);
        for (Iterator<Post> it = posts.iterator(); it.hasNext(); ) {
            if (!it.next().isNew()) {
                it.remove();
            }
        }
        return posts;
    }

    /** The saved posts, newest first. */
    public ArrayList<Post> getHistoryPosts(Context context) {
        return load(context, HISTORY);
    }

    public void addNewPost(Context context, Post post) {
        addFirst(context, NEW, post);
    }

    public void addHistoryPost(Context context, Post post) {
        addFirst(context, HISTORY, post);
    }

    public void removeNewPost(Context context, String displayUrl) {
        store(context, NEW, without(context, NEW, displayUrl));
    }

    public void removeHistoryPost(Context context, String displayUrl) {
        store(context, HISTORY, without(context, HISTORY, displayUrl));
    }

    public void clearNewPosts(Context context) {
        store(context, NEW, new ArrayList<Post>());
    }

    public void clearHistory(Context context) {
        store(context, HISTORY, new ArrayList<Post>());
    }

    public void markAsSaved(Context context, String displayUrl) {
        ArrayList<Post> posts = load(context, NEW);
        for (Post post : posts) {
            if (post.getDisplayUrl().equals(displayUrl)) {
                post.setIsNew(false);
            }
        }
        store(context, NEW, posts);
    }
}
