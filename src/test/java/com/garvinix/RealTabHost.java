/*
 * Registered as shadows in MainScreenTest's @Config; having no methods of their own, they let
 * every TabHost and TabSpec call reach the framework's code.
 */
package com.garvinix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost code run, in place of Robolectric's default TabHost and TabSpec
 * shadows, which keep the tabs apart from the view and find no TabWidget before it is attached.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
