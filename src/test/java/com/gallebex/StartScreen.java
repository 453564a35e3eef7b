/*
 * Renders the main IAct screen with native graphics and a phone-sized qualifier, using RealTabHost
 * shadows for the tab host. It then saves a bitmap of the decor view and walks the view tree for
 * visible text. The base URL, version URL and signed-in user are committed to preferences before
 * the activity is built, so its first requests go to the stub.
 */
package com.gallebex;

import static com.gallebex.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvinix.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import vv.ddcc.Api;

/**
 * The start (README): launches the main screen against the stub server at the system property
 * "stub.url", as the sample data's account, then writes target/screen.png and prints the texts
 * the screen shows. Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreen {

    @Test
    public void showTheMainScreen() throws Exception {
        // The stub URL should end with a slash, since the version URL is built by appending
        // "app/version" directly.
        String server = System.getProperty("stub.url");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Api.PREF_BASE_URL, server).putString(Api.PREF_VERSION_URL, server + "app/version")
                .putString("userId", "101").putString("username", "alice").commit();
        final IAct act = Robolectric.buildActivity(IAct.class).setup().visible().get();
        final TextView posts = act.findViewById(R.id.tvPostCount);
        // A post count other than "0" shows the profile reply has been applied.
        waitFor(() -> !"0".equals(posts.getText().toString()));
        // Two seconds for the post images to arrive, with the main looper running meanwhile.
        for (int i = 0; i < 100; i++) {
            // idleFor runs main-thread tasks due within 20 ms, and the sleep gives background
            // image loads real time; 100 rounds of 20 ms make the two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View screen = act.getWindow().getDecorView();
        // Measuring at exactly 1080×1920 matches the xxhdpi qualifier: 411×731 dp at 2.625 is
        // about 1079×1919 px.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG ignores the quality value; the target directory must already exist or the stream
            // fails to open.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen texts: title \"" + act.getSupportActionBar().getTitle() + "\"");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed, depth first; a TextView is not a ViewGroup,
        // so the recursion stops there.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
