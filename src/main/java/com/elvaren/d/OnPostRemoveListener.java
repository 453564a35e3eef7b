package com.elvaren.d;

/**
 * Removes a row of the new list or of the history.
 */
public interface OnPostRemoveListener {
    void removeNewItem(int position);

    void removeHistoryItem(int position);
}
