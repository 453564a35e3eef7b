package com.elvaren.d;

/**
 * Saves and reposts the post of a row.
 */
public interface OnPostActionListener {
    void saveNewItem(int position);

    void saveHistoryItem(int position);
}
