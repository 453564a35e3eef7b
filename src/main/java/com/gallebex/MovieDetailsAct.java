/*
 * Plays a tapped video with the same owner, counts and caption as a photo post. It swaps the photo
 * for a video view that starts at once and is stopped when the screen stops.
 */
package com.gallebex;

import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A video tapped in a grid: the details of a photo, with the video playing.
 */
public class MovieDetailsAct extends PhotoDetailsAct {

    VideoView video;

    @Override
    protected void showMedia(LinearLayout media) {
        video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(item.videoUrl);
        // The height is the screen width in pixels, so the video gets a box as tall as the display
        // is wide.
        media.addView(video, LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels);
        video.start();
    }

    @Override
    protected void onStop() {
        // Stopping before super.onStop ends playback whenever the screen leaves view, not only
        // when it is destroyed.
        video.stopPlayback();
        super.onStop();
    }
}
