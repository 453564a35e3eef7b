package com.cusomAdapters;

import android.view.View;

/**
 * The listeners of the app's lists.
 */
public class ClickListeners {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
