package com.elvaren.d;

/**
 * Downloads the post of a row.
 */
public interface OnPostClickListener {
    void downloadNewItem(int position);

    void downloadHistoryItem(int position);
}
