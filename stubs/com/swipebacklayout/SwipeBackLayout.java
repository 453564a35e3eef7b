/*
 * Stand-in for the swipe-back library's SwipeBackLayout (not served by the registries): wraps an
 * activity's content; a drag that starts at a tracked edge moves the content along, tells the
 * listeners, and past a threshold closes the activity.
 */
package com.swipebacklayout;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    private static final float THRESHOLD = 0.3f;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    private final Activity activity;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private int edgeFlags = EDGE_LEFT;
    private int draggedEdge;
    private float downX;
    private float percent;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    private int edgeAt(float x) {
        float edgeSize = 20 * getResources().getDisplayMetrics().density;
        if ((edgeFlags & EDGE_LEFT) != 0 && x <= edgeSize) return EDGE_LEFT;
        if ((edgeFlags & EDGE_RIGHT) != 0 && x >= getWidth() - edgeSize) return EDGE_RIGHT;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggedEdge = edgeAt(ev.getX());
            downX = ev.getX();
            percent = 0;
            if (draggedEdge != 0) {
                for (SwipeListener l : listeners) l.onEdgeTouch(draggedEdge);
            }
        }
        return draggedEdge != 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (draggedEdge == 0 || getWidth() == 0) {
            return super.onTouchEvent(ev);
        }
        View content = getChildAt(0);
        float dx = draggedEdge == EDGE_LEFT ? ev.getX() - downX : downX - ev.getX();
        float before = percent;
        percent = Math.max(0, Math.min(1, dx / getWidth()));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moves only the content, where the library also draws an edge shadow and dims
                // what lies behind.
                if (content != null) content.setTranslationX(draggedEdge == EDGE_LEFT ? dx : -dx);
                for (SwipeListener l : listeners) l.onScrollStateChange(STATE_DRAGGING, percent);
                if (before < THRESHOLD && percent >= THRESHOLD) {
                    for (SwipeListener l : listeners) l.onScrollOverThreshold();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedEdge = 0;
                for (SwipeListener l : listeners) l.onScrollStateChange(STATE_IDLE, percent);
                // Finishes or snaps back at once, where the library animates the content
                // off-screen or back while reporting a settling state, and also finishes on a fast
                // fling below the threshold.
                if (percent >= THRESHOLD && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    activity.finish();
                } else if (content != null) {
                    content.setTranslationX(0);
                }
                return true;
            default:
                return true;
        }
    }
}
