package vv.ddcc;

import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * App-wide state shared by the screens: the typeface and the screen size in pixels.
 */
public class AppFonts {

    public static Typeface typeface;

    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
}
