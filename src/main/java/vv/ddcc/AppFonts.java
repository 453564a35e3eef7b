/*
 * Keeps static values that several screens set and read: the typeface, the screen size and the
 * post tapped in a grid. It also holds helpers for short count labels, media store scans, handing
 * a saved file on for reposting, and opening ad links. None of the helpers keeps state between
 * calls.
 */
package vv.ddcc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * App-wide state shared by the screens (the typeface, the screen size in pixels, the tapped
 * post), short counts, the media store registration of saved files, reposting them, and opening
 * ad links.
 */
public class AppFonts {

    public static Typeface typeface;

    /**
     * Read once from the system display metrics when the class loads, so it keeps that moment's
     * size unless something assigns it again.
     */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    /**
     * Index 0 is ones, then thousands, millions and billions; formatCount never climbs past the
     * last one.
     */
    private static final String[] UNITS = {"", "k", "m", "b"};

    /** The post tapped in a grid, for the details screen it opens. */
    public static DownloadRequest selectedRequest;

    /**
     * A count in short form, such as 950, 12.3k or 1.2m; start is the unit that count is in
     * (0 for ones).
     */
    public static String formatCount(long count, int start) {
        // Below 1000, or already at billions, the count prints as it is, so 5000 at index 3 reads
        // 5000b.
        if (count < 1000 || start >= UNITS.length - 1) {
            return count + UNITS[start];
        }
        // From 1000 to 99999 one decimal is kept by cutting, not rounding: 12345 gives 123 tenths,
        // so 12.3k; 5000 gives 50 tenths, and the zero decimal is dropped, so 5k.
        if (count < 100000) {
            long tenths = count / 100;
            return tenths / 10 + (tenths % 10 == 0 ? "" : "." + tenths % 10) + UNITS[start + 1];
        }
        // From 100000 up, three digits are dropped and the unit rises: 1234567 becomes 1234 at k,
        // which then prints as 1.2m.
        return formatCount(count / 1000, start + 1);
    }

    /** Tells the media store about a file just written or deleted, so that the gallery shows it or drops it. */
    public static void addToMediaStore(Context context, File file, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
    }

    /** Hands a saved file to the photo service's app to post it; without that app, to any app that takes it. */
    public static void openFile(Activity activity, String mime, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // The first try is aimed at one app's package. When that app is missing, startActivity
        // throws and the catch clears the package so a chooser can list any app that takes the
        // mime type.
        intent.setPackage("com.instagram.android");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            activity.startActivity(Intent.createChooser(intent, "Repost using"));
        }
    }

    /** An ad's link as an intent: a package name opens its store page, anything else the address. */
    public static Intent parseAdLink(String link) {
        // A link without a scheme separator is taken as a package id, so com.example.app becomes a
        // market details link with id=com.example.app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "market://details?id=" + link));
    }

    /** Starts an ad link; a store page that no store app takes opens on the web. */
    public static void openAdLink(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri uri = intent.getData();
            // Only market links get a web fallback, which reuses the query (id=<package>) on the
            // web store page; other links that no app takes end here.
            if ("market".equals(uri.getScheme())) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?" + uri.getQuery())));
            }
        }
    }
}
