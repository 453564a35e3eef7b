package com.elvaren.a;

/**
 * A post fetched from a shared link. State 1 is the placeholder shown while the link loads, 0 a
 * fetched entry; an image has the video URL "Not Video".
 */
public class Post {

    private int state;
    private String username;
    private String displayUrl;
    private String videoUrl;
    private String caption;
    private String profilePicUrl;
    private String postUrl;
    private boolean isNew;

    public Post() {
    }

    public Post(int state) {
        this.state = state;
    }

    public boolean isPlaceholder() {
        return state == 1;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
