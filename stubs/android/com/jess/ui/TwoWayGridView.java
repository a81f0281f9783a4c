/*
 * Stand-in for the TwoWayGridView library: not served by any registry; written from the app's
 * calls. A horizontal grid: it lays the adapter's items out in numRows rows of rowHeight (rows
 * shrink to share the view's height if they do not fit), filling columns left to right, scrolls
 * horizontally, rebuilds itself when the adapter's data change and hands a click on a cell to the
 * item click listener.
 */
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a view for every adapter item at once and scrolls them all inside a HorizontalScrollView,
 * unlike the library's TwoWayGridView, which creates and recycles views only for the cells in
 * sight.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private final HorizontalScrollView mScroller;
    private final Cells mCells;
    private ListAdapter mAdapter;
    private int mNumRows = 1;
    /** The height of a row; 0 means the rows share the view's height. */
    private int mRowHeight;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillCells();
        }

        @Override
        public void onInvalidated() {
            mCells.removeAllViews();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCells = new Cells(context);
        mScroller = new HorizontalScrollView(context);
        mScroller.addView(mCells, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        fillCells();
        mScroller.scrollTo(0, 0);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setNumRows(int numRows) {
        mNumRows = Math.max(1, numRows);
        mCells.requestLayout();
    }

    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
        mCells.requestLayout();
    }

    /** Replaces the cells by the adapter's current item views. */
    private void fillCells() {
        List<View> oldViews = new ArrayList<>();
        for (int i = 0; i < mCells.getChildCount(); i++) {
            oldViews.add(mCells.getChildAt(i));
        }
        mCells.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        boolean reusable = mAdapter.getViewTypeCount() == 1;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View convertView = reusable && i < oldViews.size() ? oldViews.get(i) : null;
            View cell = mAdapter.getView(i, convertView, mCells);
            final int position = i;
            if (mAdapter.isEnabled(i)) {
                cell.setOnClickListener(view -> performItemClick(view, position, mAdapter.getItemId(position)));
            } else {
                cell.setOnClickListener(null);
            }
            mCells.addView(cell);
        }
    }

    /** The cells, column after column, each column numRows cells high. */
    private class Cells extends ViewGroup {

        private int mCellHeight;

        Cells(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int available = MeasureSpec.getSize(heightMeasureSpec);
            boolean heightKnown = heightMode != MeasureSpec.UNSPECIFIED && available > 0;
            if (mRowHeight > 0) {
                mCellHeight = heightKnown ? Math.min(mRowHeight, available / mNumRows) : mRowHeight;
            } else {
                mCellHeight = heightKnown ? available / mNumRows : 0;
            }

            int width = 0;
            int columnWidth = 0;
            int tallest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View cell = getChildAt(i);
                cell.measure(cellWidthSpec(cell), mCellHeight > 0
                        ? MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                columnWidth = Math.max(columnWidth, cell.getMeasuredWidth());
                tallest = Math.max(tallest, cell.getMeasuredHeight());
                if (i % mNumRows == mNumRows - 1 || i == getChildCount() - 1) {
                    width += columnWidth;
                    columnWidth = 0;
                }
            }
            if (mCellHeight <= 0) {
                mCellHeight = tallest;
            }
            setMeasuredDimension(width, resolveSize(mCellHeight * mNumRows, heightMeasureSpec));
        }

        private int cellWidthSpec(View cell) {
            int width = cell.getLayoutParams().width;
            return width >= 0
                    ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = 0;
            int columnWidth = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View cell = getChildAt(i);
                int row = i % mNumRows;
                int y = row * mCellHeight;
                cell.layout(x, y, x + cell.getMeasuredWidth(), y + cell.getMeasuredHeight());
                columnWidth = Math.max(columnWidth, cell.getMeasuredWidth());
                if (row == mNumRows - 1) {
                    x += columnWidth;
                    columnWidth = 0;
                }
            }
        }
    }
}
