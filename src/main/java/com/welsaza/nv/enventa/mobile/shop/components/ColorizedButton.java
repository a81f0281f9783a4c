/*
 * Builds a button background from a primary color and a corner radius read from the
 * ColorizedButton styled attributes. All four layers are rounded rectangles filled and stroked
 * with the same radius. While the button is enabled and pressed or focused, it shows a black
 * overlay layer under a slightly translucent copy of the color. While it is only enabled, it shows
 * the solid color with padding. In every other state, which means disabled, it shows the color at
 * half opacity.
 */
package com.welsaza.nv.enventa.mobile.shop.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.Button;

import com.welsaza.nv.enventa.mobile.shop.R;

/**
 * A button whose background is drawn from a primary color and a corner radius.
 */
public final class ColorizedButton extends Button {

    /**
     * These are used when the layout leaves out the corner radius or primary color, giving square
     * gray corners.
     */
    private final float defaultRadius = 0.0f;
    private int defaultPrimaryColor = Color.GRAY;

    public ColorizedButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ColorizedButton);
        final int primaryColor = ta.getColor(R.styleable.ColorizedButton_buttonPrimaryColor, defaultPrimaryColor);
        final float radius = ta.getDimension(R.styleable.ColorizedButton_buttonCornerRadius, defaultRadius);

        final ShapeDrawable colorFilter = new ShapeDrawable(new RectShape());
        // This keeps the color's RGB and sets its alpha to 0xdf (223 of 255); for example
        // 0xff3366cc becomes 0xdf3366cc, so the black layer below shows through a little.
        colorFilter.getPaint().setColor(primaryColor & ~0xff000000 | 0xdf000000);
        colorFilter.getPaint().setPathEffect(new CornerPathEffect(radius));
        colorFilter.getPaint().setAntiAlias(true);
        colorFilter.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        colorFilter.getPaint().setStrokeWidth(1.0f);

        final ShapeDrawable multiplier = new ShapeDrawable(new RectShape());
        multiplier.getPaint().setColor(0xff000000);
        multiplier.getPaint().setPathEffect(new CornerPathEffect(radius));
        multiplier.getPaint().setAntiAlias(true);
        // The black layer is painted with OVERLAY blending, and the translucent color layer drawn
        // on top of it makes the pressed look.
        multiplier.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        multiplier.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        multiplier.getPaint().setStrokeWidth(1.0f);

        final ShapeDrawable enabledDrawable = new ShapeDrawable(new RectShape());
        // Only the enabled drawable is given padding: 16 left and right, 14 top and bottom, in
        // pixels.
        enabledDrawable.setPadding(16, 14, 16, 14);
        enabledDrawable.getPaint().setAntiAlias(true);
        enabledDrawable.getPaint().setColor(primaryColor);
        enabledDrawable.getPaint().setPathEffect(new CornerPathEffect(radius));
        enabledDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        enabledDrawable.getPaint().setStrokeWidth(1.0f);

        final ShapeDrawable disabledDrawable = new ShapeDrawable(new RectShape());
        disabledDrawable.getPaint().setAntiAlias(true);
        disabledDrawable.getPaint().setColor(primaryColor);
        disabledDrawable.getPaint().setPathEffect(new CornerPathEffect(radius));
        disabledDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        disabledDrawable.getPaint().setStrokeWidth(1.0f);
        // setAlpha replaces the color's own alpha with 128, so the disabled button is drawn at
        // about half opacity.
        disabledDrawable.getPaint().setAlpha(128);

        // LayerDrawable draws the array in order, so the black overlay lies under the tinted color
        // layer.
        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { multiplier, colorFilter });

        final StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the pressed and focused
        // entries must come before the plain enabled one. The empty set, last, then matches
        // whatever is left: disabled buttons.
        states.addState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_pressed

        }, layerDrawable);
        states.addState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_focused

        }, layerDrawable);
        states.addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
        states.addState(new int[] { }, disabledDrawable);

        // Changing state cross-fades between backgrounds over 200 ms.
        states.setEnterFadeDuration(200);
        states.setExitFadeDuration(200);

        setBackground(states);
        // The TypedArray is recycled only after every attribute has been read.
        ta.recycle();
    }

    public ColorizedButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorizedButton(final Context context) {
        this(context, null);
    }

}
