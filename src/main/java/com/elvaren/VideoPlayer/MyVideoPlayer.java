package com.elvaren.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a local video with the platform's playback controls, keeping the screen on while it plays.
 */
public class MyVideoPlayer extends VideoView {

    private Window window;

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /**
     * Starts the video at path from startPosition milliseconds; title and thumbnailUrl are not shown.
     */
    public void setVideo(String path, String title, Activity activity, int startPosition, String thumbnailUrl) {
        MediaController controller = new MediaController(activity);
        controller.setAnchorView(this);
        setMediaController(controller);
        setVideoPath(path);
        seekTo(startPosition);
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        start();
    }
}
