package com.obmenia.lenzofleet.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tracks how far each touch gesture has travelled and, once the movement is mainly
 * horizontal, calls a CloseLeftMenu callback once per gesture and stops handling the event.
 * onInterceptTouchEvent and onTouchEvent share the same distance, last-position and enable fields,
 * and each resets them on ACTION_DOWN, so whichever method receives a gesture's events keeps the
 * running totals.
 */
public class ListViewScrolls extends ListView {
    /**
     * Total absolute travel on each axis since the last ACTION_DOWN, plus the pointer position at
     * the previous event.
     */
    private float xDistance, yDistance, lastX = 0f, lastY = 0f;
    private CloseLeftMenu closeLeftMenu;
    private GestureDetector gestureDetector;
    /**
     * Set on ACTION_DOWN and cleared after close() fires, so the callback runs at most once per
     * gesture.
     */
    private boolean enable = false;


    public ListViewScrolls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewScrolls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewScrolls(Context context) {
        super(context);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {

            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                enable = true;
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Distances add up per move: moves of (80,10), (70,5) and (60,5) give x 210 and y
                // 20, so the third move passes both tests. Returning false here keeps the list
                // from intercepting the gesture, leaving it with the child view.
                if (xDistance > yDistance && xDistance > 200.0f) {
                    if (closeLeftMenu != null) {
                        if (enable) {
                            closeLeftMenu.close();
                            enable = false;

                        }
                    }
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                enable = true;
                break;

            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Horizontal swipe: do not consume the event
                if (xDistance > yDistance && xDistance > 200.0f) {
                    if (closeLeftMenu != null) {
                        if (enable) {
                            closeLeftMenu.close();
                            enable = false;

                        }
                    }
                    // While x still leads y and exceeds 200, each later move in the gesture also
                    // returns false, without calling close() again.
                    return false;
                }
        }
        return super.onTouchEvent(ev);
    }


    public void setCloseLeftMenu(CloseLeftMenu closeLeftMenu) {
        this.closeLeftMenu = closeLeftMenu;
    }

    public interface CloseLeftMenu {
        void close();
    }
}
