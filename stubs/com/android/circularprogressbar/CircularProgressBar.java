/*
 * Stand-in for the CircularProgressBar widget (not served by the registries): an indeterminate
 * round ProgressBar.
 */
package com.android.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircularProgressBar extends ProgressBar {

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
