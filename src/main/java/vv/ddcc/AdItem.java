/*
 * Plain data filled by Gson, so field names must match the keys in ads.json.
 */
package vv.ddcc;

/**
 * One in-house ad: its picture, icon, name, text, button label and link (an app's package name,
 * or a web address).
 */
public class AdItem {
    public String imageUrl;
    public String iconUrl;
    public String appName;
    public String description;
    public String buttonText;
    public String link;
}
