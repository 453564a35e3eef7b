/*
 * Keeps three lists (users, hashtags and places), each stored as one JSON array string under its
 * own key in a private preferences file. Every read parses the whole array with Gson, and every
 * add reads, edits and writes it back with a synchronous commit, so nothing is cached between
 * calls. add drops older entries with the same id before appending, so each id is kept once and
 * the most recently opened entry comes last.
 */
package vv.ddcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The users, hashtags and places opened from the search, oldest first, kept across launches as
 * JSON in shared preferences. Opening one again moves it to the end.
 */
public class SearchHistory {

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SearchHistory(Context context) {
        // One file holds all three lists, told apart by the keys users, hashTags and places.
        prefs = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
    }

    private <T> ArrayList<T> load(String key, Type type) {
        // A missing key reads as an empty JSON array, so an empty history is an empty list.
        return gson.fromJson(prefs.getString(key, "[]"), type);
    }

    /** Appends the entry, first dropping an earlier one with the same id. */
    private <T> void add(String key, Type type, T entry, String id, IdOf<T> idOf) {
        ArrayList<T> entries = load(key, type);
        // Walks backward so that a removal at i does not shift entries still to be checked; every
        // match is removed, not just the first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            // A null id matches nothing, so an entry without an id is appended every time.
            if (id != null && id.equals(idOf.id(entries.get(i)))) {
                entries.remove(i);
            }
        }
        // Appended last, so [a, b, c] with b added again becomes [a, c, b].
        entries.add(entry);
        // commit writes synchronously on the calling thread, and its result is ignored.
        prefs.edit().putString(key, gson.toJson(entries)).commit();
    }

    private interface IdOf<T> {
        String id(T entry);
    }

    private void clear(String key) {
        prefs.edit().remove(key).commit();
    }

    public ArrayList<ItemInfo> getUsers() {
        return load("users", new TypeToken<ArrayList<ItemInfo>>() {
        }.getType());
    }

    public ArrayList<HashTag> getHashTags() {
        return load("hashTags", new TypeToken<ArrayList<HashTag>>() {
        }.getType());
    }

    public ArrayList<Place> getPlaces() {
        return load("places", new TypeToken<ArrayList<Place>>() {
        }.getType());
    }

    public void addUser(ItemInfo user) {
        add("users", new TypeToken<ArrayList<ItemInfo>>() {
        }.getType(), user, user.pk, new IdOf<ItemInfo>() {
            @Override
            public String id(ItemInfo entry) {
                return entry.pk;
            }
        });
    }

    public void addHashTag(HashTag hashTag) {
        add("hashTags", new TypeToken<ArrayList<HashTag>>() {
        }.getType(), hashTag, hashTag.getName(), new IdOf<HashTag>() {
            @Override
            public String id(HashTag entry) {
                return entry.getName();
            }
        });
    }

    public void addPlace(Place place) {
        add("places", new TypeToken<ArrayList<Place>>() {
        }.getType(), place, place.getLocation().getLocId(), new IdOf<Place>() {
            @Override
            public String id(Place entry) {
                return entry.getLocation().getLocId();
            }
        });
    }

    public void clearUsers() {
        // Removes the key, so the next read falls back to an empty list.
        clear("users");
    }

    public void clearHashTags() {
        clear("hashTags");
    }

    public void clearPlaces() {
        clear("places");
    }
}
