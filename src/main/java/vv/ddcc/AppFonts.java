package vv.ddcc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * App-wide state shared by the screens (the typeface, the screen size in pixels) and the media
 * store registration of saved files.
 */
public class AppFonts {

    public static Typeface typeface;

    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    /** Tells the media store about a file just written or deleted, so that the gallery shows it or drops it. */
    public static void addToMediaStore(Context context, File file, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
    }
}
