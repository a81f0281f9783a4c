/*
 * Draws a row of page indicator bitmaps, one per gallery page, centred over an optional stretched
 * background, with the current page shown active. Callers supply bitmaps through the resource
 * setters, which also fix the preferred height. They then report the position with
 * setCurrentPageIndex, which stores the state and schedules a redraw. onMeasure sizes the view
 * from a preferred width of 100 dp and that height, and onDraw paints the background first and the
 * indicators over it.
 */
package com.welsaza.nv.enventa.mobile.shop.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GalleryPageIndicator extends View {

    private static final int DIP_BETWEEN_INDICATORS = 8;
    /**
     * Preferred width in pixels, 100 dp converted once per instance.
     */
    private final int minimalWidth;
    /**
     * Preferred height; it stays 0 until indicator bitmaps are set, so before that the view
     * measures to no height under AT_MOST or UNSPECIFIED.
     */
    private int minimalHeight = 0;

    private int currentPageIndex;
    private int pageNumber;

    private Paint _paint = new Paint();

    private Bitmap background;
    private Bitmap indicatorActive;
    private Bitmap indicatorActiveLeft;
    private Bitmap indicatorActiveRight;
    private Bitmap indicatorInactive;
    private Bitmap indicatorInactiveLeft;
    private Bitmap indicatorInactiveRight;

    public GalleryPageIndicator(Context context) {
        super(context);

        minimalWidth = dipToPx(100, context);
    }


    public GalleryPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        minimalWidth = dipToPx(100, context);
    }


    public GalleryPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        minimalWidth = dipToPx(100, context);
    }

    /**
     * Calls recalculateHeight, which reads the active indicator, so setIndicatorResIds must run
     * first.
     */
    public void setBackgroundImageResId(int resId) {
        background = BitmapFactory.decodeResource(getResources(), resId);
        recalculateHeight();
    }


    /**
     * Points the first and last variants at the same bitmaps, so any earlier overrides are
     * discarded; call the override methods after this one.
     */
    public void setIndicatorResIds(int active, int passive) {

        final Resources resources = getResources();

        indicatorActive = BitmapFactory.decodeResource(resources, active);
        indicatorActiveLeft = indicatorActive;
        indicatorActiveRight = indicatorActive;

        indicatorInactive = BitmapFactory.decodeResource(resources, passive);
        indicatorInactiveLeft = indicatorInactive;
        indicatorInactiveRight = indicatorInactive;

        recalculateHeight();
        requestLayout();
    }

    /**
     * Neither override requests a layout or a redraw; the new bitmaps appear on the next draw.
     */
    public void overrideFirstIndicatorResId(int active, int passive) {
        final Resources resources = getResources();

        indicatorActiveLeft = BitmapFactory.decodeResource(resources, active);
        indicatorInactiveLeft = BitmapFactory.decodeResource(resources, passive);
    }

    public void overrideLastIndicatorResId(int active, int passive) {
        final Resources resources = getResources();

        indicatorActiveRight = BitmapFactory.decodeResource(resources, active);
        indicatorInactiveRight = BitmapFactory.decodeResource(resources, passive);
    }


    /**
     * The height is the active indicator's height plus 10 dp.
     */
    private void recalculateHeight() {
        int padding = dipToPx(10, getContext());
        minimalHeight = indicatorActive.getHeight() + padding;
    }

    /**
     * postInvalidate schedules the redraw and may be called off the UI thread; a count of 0 or 1
     * hides the view but keeps its layout space.
     */
    public void setCurrentPageIndex(int currentPageIndex, int pageNumber) {
        this.currentPageIndex = currentPageIndex;
        this.pageNumber = pageNumber;

        // If there is only one item in gallery switch off the indicator
        setVisibility(pageNumber > 1 ? VISIBLE : INVISIBLE);

        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredHeight = measureHeight(heightMeasureSpec);
        int desiredWidth = measureWidth(widthMeasureSpec);

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_paint == null) {
            _paint = new Paint();
            _paint.setAntiAlias(true);
        }

        drawBackground(_paint, canvas);
        drawPages(_paint, canvas);
    }

    /**
     * Stretches the whole bitmap to the view bounds, ignoring its aspect ratio.
     */
    private void drawBackground(Paint p, Canvas c) {
        if (background == null)
            return;

        Rect src = new Rect(0, 0, background.getWidth(), background.getHeight());
        Rect target = new Rect(0, 0, getWidth(), getHeight());

        c.drawBitmap(background, src, target, p);
    }

    private void drawPages(Paint p, Canvas c) {
        if (indicatorActive == null || indicatorInactive == null)
            return;

        int width = getWidth();

        int indicatorSize = indicatorActive.getWidth();

        int between = dipToPx(DIP_BETWEEN_INDICATORS, getContext());
        // Example: 3 pages, 20 px indicators and 8 dp = 16 px at density 2 give a total of 60 + 32
        // = 92 px. In a 300 px view alignLeft is 104, and the second indicator starts at 104 + 20
        // + 16 = 140.
        int indicatorsWidth = indicatorSize * pageNumber + (pageNumber - 1) * between;

        int alignLeft = (width - indicatorsWidth) / 2;

        int top = (getHeight() - indicatorActive.getHeight()) / 2;

        for (int i = 0; i < pageNumber; i++) {
            boolean isSelected = currentPageIndex == i;

            Bitmap indicator;

            // The first-position checks come before the last-position ones, so with a single page
            // index 0 uses the left variants.
            if (i == 0 && isSelected) {
                indicator = indicatorActiveLeft;
            } else if (i == 0 && !isSelected) {
                indicator = indicatorInactiveLeft;
            } else if (i == pageNumber - 1 && isSelected) {
                indicator = indicatorActiveRight;
            } else if (i == pageNumber - 1 && !isSelected) {
                indicator = indicatorInactiveRight;
            } else if (isSelected) {
                indicator = indicatorActive;
            } else {
                indicator = indicatorInactive;
            }

            float x = alignLeft + indicatorSize * i + between * i;
            c.drawBitmap(indicator, x, top, p);
        }
    }


    private int measureWidth(int measureSpec) {
        return getMeasurement(measureSpec, minimalWidth);
    }

    private int measureHeight(int measureSpec) {
        return getMeasurement(measureSpec, minimalHeight);
    }

    /**
     * Any mode other than EXACTLY or AT_MOST, i.e. UNSPECIFIED, yields the preferred size.
     * Example: AT_MOST 150 px against a preferred 200 px gives 150.
     */
    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // This means the size of this view has been given.
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the preferred size and what
                // we were told to be.
                measurement = Math.min(preferred, specSize);
                break;
            default:
                measurement = preferred;
                break;
        }

        return measurement;
    }

    /**
     * Scales by display density and truncates toward zero; e.g. 10 dp at density 1.5 gives 15 px,
     * and 8 dp at 1.33 gives 10.
     */
    private static int dipToPx(int dip, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
