/*
 * Stand-in for the animated ShineButton widget (not served by the registries): a plain Button.
 */
package com.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * No shine animation or checked state, unlike the real widget.
 */
public class ShineButton extends Button {

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
