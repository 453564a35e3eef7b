/*
 * getInstance reads the ads.json asset into a list of AdItem and falls back to an empty list when
 * the asset cannot be opened or read. getAds filters that list against installed packages on every
 * call, so an app installed since the last call drops out.
 */
package vv.ddcc;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.gallebex.DialogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-house ad service: the ads are those listed in the app's asset ads.json.
 */
public class AdHelper {

    private final List<AdItem> ads;

    private AdHelper(List<AdItem> ads) {
        this.ads = ads;
    }

    public static AdHelper getInstance(Activity activity) {
        // try-with-resources closes the reader on success and on failure.
        try (Reader reader = new InputStreamReader(activity.getAssets().open("ads.json"), "UTF-8")) {
            // The TypeToken keeps the generic List<AdItem> type, which Gson could not get from a
            // plain class.
            List<AdItem> ads = new Gson().fromJson(reader, new TypeToken<List<AdItem>>() {
            }.getType());
            return new AdHelper(ads);
        } catch (IOException e) {
            return new AdHelper(new ArrayList<AdItem>());
        }
    }

    /** The ads, leaving out those for apps that are already installed. */
    public List<AdItem> getAds(PackageManager packageManager) {
        ArrayList<AdItem> shown = new ArrayList<>();
        for (AdItem ad : ads) {
            // A link with "://" is a web address and is always kept. Any other link is a package
            // name and is kept only while that package is not installed, so an installed "com.x.y"
            // is left out.
            if (ad.link.contains("://") || !DialogUtils.isPackageInstalled(ad.link, packageManager)) {
                shown.add(ad);
            }
        }
        return shown;
    }
}
