/*
 * Stand-in for the android-viewbadger library: not served by any registry; written from the app's
 * calls. A small text badge (such as a count) shown over the top right corner of a target view:
 * the constructor puts the target and the badge into a FrameLayout in the target's place in its
 * parent, so the target must have a parent. The badge stays hidden until show().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_BACKGROUND_COLOR = Color.RED;

    private final GradientDrawable mBackground = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (5 * density);

        mBackground.setCornerRadius(8 * density);
        mBackground.setColor(DEFAULT_BACKGROUND_COLOR);
        setBackground(mBackground);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(padding, 0, padding, 0);
        setVisibility(GONE);

        attachTo(target, (int) (2 * density));
    }

    /** Puts a FrameLayout holding the target and this badge in the target's place. */
    private void attachTo(View target, int margin) {
        if (!(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout frame = new FrameLayout(getContext());
        parent.addView(frame, index, targetParams);
        frame.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        badgeParams.setMargins(margin, margin, margin, margin);
        frame.addView(this, badgeParams);
    }

    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void show(Animation animation) {
        setVisibility(VISIBLE);
        startAnimation(animation);
    }

    public void hide() {
        clearAnimation();
        setVisibility(GONE);
    }
}
