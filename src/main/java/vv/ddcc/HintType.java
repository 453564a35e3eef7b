/*
 * Names the kinds of one-time hint dialog.
 */
package vv.ddcc;

/**
 * The one-time hints that DialogUtils.showHintDialog shows.
 */
public enum HintType {
    TYPE_FEED, TYPE_DP, TYPE_USERNAME, TYPE_DOWNLOAD
}
