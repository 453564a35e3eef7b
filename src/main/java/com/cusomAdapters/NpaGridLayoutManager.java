package com.cusomAdapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid without predictive item animations, which fail when a list is replaced under them.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
