/*
 * Lets child views or parents take sideways swipes: the list keeps summing per-axis movement from
 * the last down event, and it steps aside only while the horizontal sum is ahead.
 */
package com.welsaza.nv.enventa.mobile.shop.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that does not intercept a touch gesture while its accumulated horizontal
 * movement exceeds its accumulated vertical movement.
 */

public class VerticalScrollingListView extends ListView {
    public VerticalScrollingListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private float lastX;
    private float lastY;
    private float xDistance;
    private float yDistance;

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every new gesture resets both sums and the anchor point.
                xDistance = yDistance = 0f;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = event.getX();
                final float curY = event.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // The sums add absolute steps, so back-and-forth motion counts: moves of (5,2)
                // then (-4,3) give x 9 and y 5, so the list does not intercept. On a tie, ListView
                // decides.
                if (xDistance > yDistance) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
