/*
 * Builds a fold-out breadcrumb panel for a catalog entry, with a "where am I" bar fixed to the
 * frame and a content group that lists the entry's path. setCatalogEntry fills the content with
 * one row per path item plus a close row. show slides the content in and then hides the top bar,
 * and hide does the reverse on timers. Tapping a path row hides the panel and passes that row's
 * path item to the TreeNavigationCallback, and tapping close reports a dismissal. The callback is
 * optional and is checked for null before each use.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;

public class TreeNavigationView extends FrameLayout implements OnClickListener {

	public interface TreeNavigationCallback {
		public void onJumpBackToCategoryPressed(String categoryId);
		public void onTreeNavigationDismissed();
	}

	private TreeNavigationCallback mCallback;
	private LayoutInflater mLayoutInflater;
	private CatalogEntry mCategory;
	private ViewGroup mContent;
	private View mTopView;

	public TreeNavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI();
	}

	public TreeNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public TreeNavigationView(Context context) {
		super(context);
		initUI();
	}

	private void initUI() {
		// In the layout editor only a placeholder label is drawn, so mLayoutInflater, mContent and
		// mTopView stay unset and only the device path initializes them.
		if (isInEditMode()) {
			initUiForEclipse();
		} else {
			initUiForDevice();
		}
	}

	private void initUiForEclipse() {
		TextView view = new TextView(getContext());
		view.setText("<TreeNavigationView>");
		view.setPadding(16, 16, 16, 16);
		view.setTextColor(0xffffffff);
		this.addView(view);
		this.setBackgroundColor(0xffaaaaaa);
	}

	private void initUiForDevice() {
		mLayoutInflater = LayoutInflater.from(getContext());
		// The content layout is attached straight to this frame, so mContent can be found on the
		// view right after inflation.
		mLayoutInflater.inflate(R.layout.tree_navigation_content, this);

		mContent =  findViewById(R.id.tree_navigation_content);
		// The top bar is added to the frame itself, not to mContent, so the removeAllViews in
		// fillLayoutFromPath never removes it.
		mTopView = addTopView();

		useHardwareAcceleration();
	}

	private void useHardwareAcceleration() {
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	public TreeNavigationCallback getTreeNavigationCallback() {
		return mCallback;
	}

	public void setTreeNavigationCallback(TreeNavigationCallback callback) {
		this.mCallback = callback;
	}

	/**
	 * A null entry is stored but leaves the current rows as they are, and mCategory must be set
	 * before the fill because addCategories reads its labels.
	 */
	public void setCatalogEntry(CatalogEntry item) {
		mCategory = item;

		if (item != null) {
			fillLayoutFromPath(item.getPath());
		}
	}

	private void fillLayoutFromPath(String[] path) {
		// Clearing first means repeated calls replace the rows; for a path {"A", "B"} mContent
		// ends with rows A and B followed by the close row.
		mContent.removeAllViews();
		addCategories(path);
		addBottomView();
	}

	private View addTopView() {
		View row = addRow(this);
		row.findViewById(R.id.itemSeperator).setVisibility(View.GONE);
		row.findViewById(R.id.background).setBackgroundResource(R.drawable.bg_tree_navigation);

		Button btn = (Button) row.findViewById(R.id.button);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_dark_down, 0);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		btn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		btn.setText(R.string.where_am_i);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Showing is delayed by 150 ms after the tap on the bar.
				mContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						show();						
					}
				}, 150);
			}
		});

		return row;
	}

	private void addCategories(String[] path) {
		boolean hideSeparator = true;

		// Only the first path row hides its separator, so no line is drawn above the top of the
		// list.
		for (String item : path) {
			View row = addRow(mContent);
			if (hideSeparator) {
				row.findViewById(R.id.itemSeperator).setVisibility(View.GONE);
				hideSeparator = false;
			}

			Button btn = (Button) row.findViewById(R.id.button);
			btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_dark_right, 0);
			btn.setOnClickListener(this);
			// The button text is the label mapped to the path item, and the raw item goes into the
			// tag, which onClick later reads back as a String.
			btn.setText(mCategory.labels.get(item));
			btn.setTag(item);
		}
	}

	private void addBottomView() {
		View row = addRow(mContent);
		row.findViewById(R.id.background).setBackgroundResource(R.drawable.bg_tree_navigation);

		Button btn = (Button) row.findViewById(R.id.button);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_dark_up, 0);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		btn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		btn.setText(R.string.close);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
				if (mCallback != null) {
					mCallback.onTreeNavigationDismissed();
				}
			}
		});
	}

	private View addRow(ViewGroup container) {
		// Rows use the container's layout params and are appended in call order, which sets the
		// order of top, categories and close.
		View view = mLayoutInflater.inflate(R.layout.tree_navigation_item, container, false);
		container.addView(view);
		return view;
	}

	/**
	 * The content becomes visible right away while it animates in, and the top bar disappears 200
	 * ms later.
	 */
	public void show() {
		Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
		mContent.startAnimation(slideIn);
		mContent.setVisibility(View.VISIBLE);
		mTopView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mTopView.setVisibility(View.GONE);
			}
		}, 200);
	}

	/**
	 * Only mContent's visibility counts, so the panel reports as shown as soon as show() starts
	 * and until 500 ms after hide().
	 */
	public boolean isNavigationShown() {
		return mContent.getVisibility() == View.VISIBLE;
	}

	/**
	 * Content is set GONE 500 ms after the slide-out starts, so the animation stays visible, and
	 * the top bar comes back after 200 ms.
	 */
	public void hide() {
		Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
		mContent.startAnimation(slideOut);
		mContent.postDelayed(new Runnable() {

			@Override
			public void run() {
				mContent.setVisibility(View.GONE);
			}
		}, 500);
		mTopView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mTopView.setVisibility(View.VISIBLE);
			}

		}, 200);
	}

	@Override
	public void onClick(final View v) {
		// The panel closes on every category tap, even when no callback is set.
		hide();
		if (mCallback != null) {
			String code = (String)v.getTag();
			mCallback.onJumpBackToCategoryPressed(code);
		}
	}
}
