/*
 * Holds the text of a post's caption as read from the feed JSON.
 */
package vv.ddcc;

/**
 * A post's caption.
 */
public class Caption {

    String text;

    public String getText() {
        return text;
    }
}
