/*
 * Checks that clicking each settings checkbox writes its preference key, and that pressing the pro
 * button does not write hideAd.
 */
package com.gallebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetActTest {

    @Test
    public void switchesWriteTheirPreferencesButNeverHideAd() {
        SetAct act = Robolectric.buildActivity(SetAct.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        CheckBox copyCaption = act.findViewById(R.id.cbCopyCaption);
        // copyCaption starts checked, so one click stores false. Each assert uses the opposite of
        // the expected value as its default, so a missing key fails.
        assertTrue(copyCaption.isChecked());
        copyCaption.performClick();
        ((CheckBox) act.findViewById(R.id.cbHideDialog)).performClick();
        ((CheckBox) act.findViewById(R.id.cbShowCaptionDialog)).performClick();
        assertFalse(prefs.getBoolean("copyCaption", true));
        assertTrue(prefs.getBoolean("hideDialog", false));
        assertFalse(prefs.getBoolean("ShowCaptionDialog", true));
        act.findViewById(R.id.btnPro).performClick();
        // contains is used rather than getBoolean, so even a stored false would fail.
        assertFalse(prefs.contains("hideAd"));
    }
}
