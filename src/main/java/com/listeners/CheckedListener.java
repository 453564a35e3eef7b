/*
 * Implementers get one flag after each change, not which cells changed.
 */
package com.listeners;

/**
 * Told whether any cell of a grid is checked.
 */
public interface CheckedListener {
    void onCheckedChanged(boolean isAnyChecked);
}
