/*
 * Stand-in for the SlidingMenu library: not served by any registry; written from the app's calls.
 * A menu view that slides in behind the content: showing the menu slides the content aside to
 * uncover the menu, a horizontal swipe (as the touch mode allows) opens or closes it, a tap on the
 * uncovered content strip closes it, and the open and closed listeners hear of it once the slide
 * has ended.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

    /** Swipes open the menu only from the left margin of the content. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Swipes open the menu from anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int SLIDE_DURATION_MS = 250;
    private static final int MARGIN_DP = 48;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View mMenu;
    private View mContent;
    private boolean mMenuShowing;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    /** The width the menu takes and the content slides by; 0 means the menu's own width. */
    private int mBehindWidth;
    private Drawable mShadow;
    private int mShadowWidth;
    private float mFadeDegree;
    private OnOpenListener mOnOpenListener;
    private OnClosedListener mOnClosedListener;

    private final int mTouchSlop;
    private final int mMarginWidth;
    private float mDownX;
    private float mDownY;
    /** True while the current gesture may become a swipe that opens or closes the menu. */
    private boolean mTracking;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the view shown behind the content when the menu is open. */
    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        detachFromParent(menu);
        int width = mBehindWidth > 0 ? mBehindWidth : LayoutParams.MATCH_PARENT;
        addView(menu, 0, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        menu.setVisibility(mMenuShowing ? VISIBLE : GONE);
        updateFade();
    }

    /** Sets the view shown above the menu, the screen's own content. */
    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        detachFromParent(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.setTranslationX(mMenuShowing ? menuOffset() : 0);
    }

    public void showMenu() {
        slide(true, true);
    }

    public void showContent(boolean animate) {
        slide(false, animate);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /** How far the menu fades out when closed: 0 not at all, 1 fully. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        updateFade();
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        if (mMenu != null) {
            ViewGroup.LayoutParams lp = mMenu.getLayoutParams();
            lp.width = width;
            mMenu.setLayoutParams(lp);
        }
        if (mMenuShowing && mContent != null) {
            mContent.setTranslationX(menuOffset());
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /**
     * Slides the content to uncover (open) or cover (!open) the menu. The listeners are asked for
     * when the slide ends, so one set right after the call still hears of it.
     */
    private void slide(final boolean open, boolean animate) {
        if (open == mMenuShowing) {
            return;
        }
        mMenuShowing = open;
        if (mMenu != null && open) {
            mMenu.setVisibility(VISIBLE);
        }
        if (mContent == null) {
            slideEnded(open);
            return;
        }
        mContent.animate().cancel();
        mContent.animate()
                .translationX(open ? menuOffset() : 0)
                .setDuration(animate ? SLIDE_DURATION_MS : 0)
                .setUpdateListener(animation -> {
                    updateFade();
                    invalidate();
                })
                .withEndAction(() -> slideEnded(open))
                .start();
    }

    private void slideEnded(boolean open) {
        if (mMenu != null && !open) {
            mMenu.setVisibility(GONE);
        }
        updateFade();
        invalidate();
        if (open && mOnOpenListener != null) {
            mOnOpenListener.onOpen();
        } else if (!open && mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    private int menuOffset() {
        if (mBehindWidth > 0) {
            return mBehindWidth;
        }
        return mMenu != null ? mMenu.getWidth() : 0;
    }

    /** How far the menu is uncovered, from 0 (closed) to 1 (open). */
    private float openFraction() {
        int offset = menuOffset();
        if (mContent == null || offset <= 0) {
            return mMenuShowing ? 1f : 0f;
        }
        return Math.max(0f, Math.min(1f, mContent.getTranslationX() / offset));
    }

    private void updateFade() {
        if (mMenu != null) {
            mMenu.setAlpha(1f - mFadeDegree * (1f - openFraction()));
        }
    }

    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow lies on the menu, along the content's left edge.
        if (mShadow != null && mShadowWidth > 0 && mContent != null && mContent.getTranslationX() > 0) {
            int edge = (int) (mContent.getLeft() + mContent.getTranslationX());
            mShadow.setBounds(edge - mShadowWidth, mContent.getTop(), edge, mContent.getBottom());
            mShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                // While the menu is open, a touch on the content strip belongs to the menu.
                return mMenuShowing && onContentStrip(mDownX);
            case MotionEvent.ACTION_MOVE:
                return mTracking && isSwipe(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return mTracking;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    float dx = event.getX() - mDownX;
                    if (isSwipe(event)) {
                        slide(dx > 0, true);
                    } else if (mMenuShowing && onContentStrip(mDownX)) {
                        showContent(true);
                    }
                }
                mTracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                return true;
            default:
                return mTracking;
        }
    }

    private void startGesture(MotionEvent down) {
        mDownX = down.getX();
        mDownY = down.getY();
        mTracking = mMenuShowing || swipeMayStartAt(mDownX);
    }

    private boolean swipeMayStartAt(float x) {
        switch (mTouchModeAbove) {
            case TOUCHMODE_FULLSCREEN:
                return true;
            case TOUCHMODE_MARGIN:
                return x <= mMarginWidth;
            default:
                return false;
        }
    }

    private boolean onContentStrip(float x) {
        return mContent != null && x >= mContent.getLeft() + mContent.getTranslationX();
    }

    /** A horizontal move past the touch slop, rightwards to open or leftwards to close. */
    private boolean isSwipe(MotionEvent event) {
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        boolean horizontal = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
        return horizontal && (mMenuShowing ? dx < 0 : dx > 0);
    }
}
