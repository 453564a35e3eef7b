/*
 * Reads the stored account id and username from the default preferences on every call, so values
 * saved elsewhere are seen without making a new helper.
 */
package vv.ddcc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in account, as the default preferences "userId" and "username" hold it. Signing in
 * is not part of this app's code; both are null until an account is stored.
 */
public class AccountHelper {

    private final SharedPreferences prefs;

    public AccountHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }
}
