/*
 * Swipeable image pager that shows one asynchronously loaded image per URL. Each page is an
 * ImageFragment built on demand and cached by position. setImageURLs and setImageResources replace
 * the URL lists, clear that cache and make the adapter rebuild every page. A private page-change
 * listener, registered once in init, sets a sliding menu's touch mode and fades an optional zoom
 * control in and out. It then forwards each event to the single delegate that
 * addOnPageChangeListener stores. An optional page indicator follows the selected page and mirrors
 * the pager's visibility.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.welsaza.nv.enventa.mobile.shop.BaseActivity;
import com.welsaza.nv.enventa.mobile.shop.BaseApplication;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Resource;
import com.welsaza.nv.enventa.mobile.shop.utils.GalleryPageIndicator;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImageGallery extends ViewPager {

	/**
	 * One gallery page. Its arguments carry the image URL, a full-screen URL, its index and the
	 * page count, but onCreateView reads only the URL.
	 */
	public static class ImageFragment extends Fragment {
		
		private static final String EXTRA_URL = "extra.url";
		private static final String EXTRA_FULLSCREEN_URL = "extra.fullscreen.url";
		private static final String EXTRA_INDEX = "extra.index";
		private static final String EXTRA_ENTRY_COUNT = "extra.entry.count";
		
		public static ImageFragment newInstance(String url, String fullscreenUrl, int idx, int entryCount) {
			ImageFragment fragment = new ImageFragment();
			
			Bundle args = new Bundle(5);
			args.putString(EXTRA_URL, url);
			args.putString(EXTRA_FULLSCREEN_URL, fullscreenUrl);
			args.putInt(EXTRA_INDEX, idx);
			args.putInt(EXTRA_ENTRY_COUNT, entryCount);
			fragment.setArguments(args);
			
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			/*
			 * Inflate
			 */
			
			Bundle args = getArguments();
			String url = args.getString(EXTRA_URL);
			View root = inflater.inflate(R.layout.image_gallery_item, container, false);
			final ImageView image = (ImageView) root.findViewById(android.R.id.icon);
			final View progress = root.findViewById(android.R.id.progress);
			
			// The image stays hidden and the progress view fades in until the loader calls back.
			image.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			progress.startAnimation(anim);
			
			// No load is started for an activity that is already finishing.
			if (getActivity().isFinishing()) {
				return root;
			}
			
			/*
			 * Asynchronous image load
			 */
			
			AsyncImageLoader loader =  ((BaseApplication) inflater.getContext().getApplicationContext()).getImageLoader();
			AsyncImageLoader.Params imgParams = new AsyncImageLoader.Params();
			AsyncImageLoader.Callback success = new AsyncImageLoader.Callback() {

				@Override
				public void onImageLoaded(AsyncImageLoader.Result result) {
					// The callback can arrive after the fragment is detached or while the activity
					// is closing, when getActivity may be null, so such results are dropped.
					if ( getActivity() == null || getActivity().isFinishing()) {
						return;
					}

					image.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
					image.startAnimation(anim);
					image.setImageBitmap(result.bitmap);
					progress.setVisibility(View.GONE);
					
				}
				
			};
			imgParams.recycleBitmap = false;
			loader.loadImage(url, success, image, imgParams);
			
			return root;
		}
		
	}
	
	/**
	 * The one external listener. addOnPageChangeListener replaces it rather than adding to a list.
	 */
	private ViewPager.OnPageChangeListener mDelegate;
	private FragmentStatePagerAdapter mAdapter;
	private List<String> mImageURLs;
	private List<String> mFullScreenImageURLs;
	
	private View mZoomControl;
	private GalleryPageIndicator mPageIndicator;
	
	/**
	 * Maps each position to its fragment, so getItem returns the same instance for a page. It is
	 * cleared on new URLs and on detach.
	 */
	private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
	
	/**
	 * Delegates all invocations, but also notifies the fullscreen icon whether to hide or show.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			Context context = getContext();
			
			if (context instanceof SlidingActivityBase) {
				SlidingActivityBase slidingActivity = (SlidingActivityBase) context;
				
				// Full-screen touch mode on the first page only, margin mode on every other page.
				slidingActivity.getSlidingMenu().setTouchModeAbove(position == 0
						? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_MARGIN);
			}
			
			if (mDelegate != null) {
				mDelegate.onPageSelected(position);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mDelegate != null) {
				mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// The zoom control shows only when scrolling has come to rest and hides while the
			// pages are dragging or settling.
			setZoomControlVisibility(state == SCROLL_STATE_IDLE);

			if (mDelegate != null) {
				mDelegate.onPageScrollStateChanged(state);
			}
		}
		
	};
	
	public ImageGallery(Context context) {
		super(context);
		init();
	}
	
	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setZoomControlVisibility(boolean visible) {
		if (mZoomControl == null) {
			return;
		}
		
		// The target of 1 or 0 drives alpha and both scales, so the control shrinks to nothing
		// when hidden. Hiding waits 750 ms, showing starts at once, and both animate over 250 ms.
		final float toAlpha = visible ? 1f : 0f;
		
		ViewPropertyAnimator anim = mZoomControl.animate();
		anim.alpha(toAlpha).scaleX(toAlpha).scaleY(toAlpha).setDuration(250);
		anim.setStartDelay(visible ? 0 : 750);
	}
	
	private void init() {
		// In the layout editor nothing is set up, so mAdapter stays null there.
		if (isInEditMode()) {
			return;
		}
		
		// Registered through super, because this class's own addOnPageChangeListener only stores a
		// delegate.
		super.addOnPageChangeListener(mOnPageChangeListener);
		
		BaseActivity activity = getActivity();
		FragmentManager fm = activity.getSupportFragmentManager();
		
		mAdapter = new FragmentStatePagerAdapter(fm) {
			@Override
			public Fragment getItem(int position) {
				Fragment fragment = mFragments.get(position);
				
				if (fragment == null) {
					// The full-screen URL is read only when that list exists, and then it must be
					// at least as long as mImageURLs.
					fragment = ImageFragment.newInstance(mImageURLs.get(position),
							mFullScreenImageURLs == null ? null : mFullScreenImageURLs.get(position), position, mImageURLs.size());
					mFragments.append(position, fragment);
				}
				
				return fragment;
			}
			
			@Override
			public int getCount() {
				return mImageURLs == null ? 0 : mImageURLs.size();
			}
			
			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager drop and rebuild every page on
				// notifyDataSetChanged, which setImageURLs relies on after clearing the cache.
				return POSITION_NONE;
			}
		};
		setAdapter(mAdapter);
		
		// A margin of 16 converted by Utils.pxValueOf separates the pages and is painted white.
		int margin = Utils.pxValueOf(16, getContext());
		setPageMargin(margin);
		
		ColorDrawable marginDrawable = new ColorDrawable(Color.WHITE);
		
		// Any failure while setting the margin drawable is swallowed, and the pages are then shown
		// without it.
		try {
			setPageMarginDrawable(marginDrawable);
		} catch (Throwable t) {
			// ignore.
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Drop the cached fragments when this widget is detached from window.
		mFragments.clear();
	}
	
	@Override
	public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegate = listener;
	}
	
	public void setZoomControl(View view) {
		mZoomControl = view;
	}
	
	public void setPageIndicator(GalleryPageIndicator pageIndicator) {
		mPageIndicator = pageIndicator;
		// Sets the general active and inactive indicator drawables, with separate ones for the
		// first and last page.
		mPageIndicator.setIndicatorResIds(R.drawable.page_indicator_active, R.drawable.page_indicator_inactive);
		mPageIndicator.overrideFirstIndicatorResId(R.drawable.page_indicator_first_active, R.drawable.page_indicator_first_inactive);
		mPageIndicator.overrideLastIndicatorResId(R.drawable.page_indicator_last_active, R.drawable.page_indicator_last_inactive);
		
		// Goes through the overridden addOnPageChangeListener, so this listener takes the single
		// delegate slot and replaces any listener set before.
		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mPageIndicator.setCurrentPageIndex(position, mAdapter.getCount());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Guarded because mAdapter is null in edit mode. The indicator starts at page 0.
		if (mAdapter != null) {
			mPageIndicator.setCurrentPageIndex(0, mAdapter.getCount());
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// Keeps the indicator shown or hidden together with the pager.
		if (mPageIndicator != null) {
			mPageIndicator.setVisibility(visibility);
		}
	}
	
	private BaseActivity getActivity() {
		// Requires the view's context to be a BaseActivity. init needs its support fragment
		// manager.
		return (BaseActivity) getContext();
	}
	
	public void setImageResources(List<Resource> resources, int width, int height) {
		// A null resource list leaves both lists null, which empties the gallery.
		List<String> resourceURLs = null;
		List<String> fullScreenResourcesURLs = null;
		
		if (resources != null) {
			// Full-screen URLs are sized to the longest screen side.
			Activity parent = (Activity) getContext();
			WindowManager windowManager = parent.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			Point dimension = new Point();
			display.getSize(dimension);
			// On a 1080 x 1920 display both full-screen sizes are 1920, so full-screen requests
			// are square.
			int maxDimen = Math.max(dimension.x, dimension.y);

			resourceURLs = new ArrayList<String>();
			fullScreenResourcesURLs = new ArrayList<String>();

			// Each resource yields two URLs, one at the given width and height and one
			// full-screen, so both lists stay the same length.
			for (Resource r : resources) {
				resourceURLs.add(r.getIconUrl(width, height));
				fullScreenResourcesURLs.add(r.getIconUrl(maxDimen, maxDimen));
			}
		}
		
		setImageURLs(resourceURLs, fullScreenResourcesURLs);
	}
	
	/**
	 * True once a non-null URL list has been set, even an empty one.
	 */
	public boolean isImageResourcesSet() {
		return mImageURLs != null;
	}
	
	public void setImageURLs(List<String> urls) {
		setImageURLs(urls, null);
	}
	
	public void setImageURLs(List<String> urls, List<String> fullscreenUrls) {
		// The cache is cleared before the lists are swapped, so getItem cannot return a fragment
		// built from the old URLs.
		mFragments.clear();
		mImageURLs = urls;
		mFullScreenImageURLs = fullscreenUrls;
		mAdapter.notifyDataSetChanged();

		if (mPageIndicator != null) {
			mPageIndicator.setCurrentPageIndex(0, mAdapter.getCount());
		}
	}
	
	public String getFullscreenImageUrl(int currentItem) {
		if (mFullScreenImageURLs == null) {
			return null;
		}
		
		// An index past the end gives null, as does a missing full-screen list such as the
		// one-argument setImageURLs leaves.
		if (mFullScreenImageURLs.size() <= currentItem) {
			return null;
		}
		
		return mFullScreenImageURLs.get(currentItem);
	}
	
}
