package vv.ddcc;

import android.preference.PreferenceManager;

import com.gallebex.MyApplication;
import com.gallebex.R;

/**
 * The photo service's addresses. One instance, made at start-up, is kept in {@link #ApiClient}.
 */
public class Api {

    /** Default preference that overrides the base address in R.string.api_base_url. */
    public static final String PREF_BASE_URL = "apiBaseUrl";

    public static Api ApiClient;

    public Api() {
        ApiClient = this;
    }

    /** The service's base address, ending in "/": the setting if present, else the default. */
    String baseAddress() {
        MyApplication app = MyApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getString(PREF_BASE_URL, app.getString(R.string.api_base_url));
    }
}
