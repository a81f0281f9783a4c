/*
 * Presents a swipeable list of pages, one per URL passed to setImages, each built lazily as an
 * ImageFragment that shows its URL string in a TextView. setImages uses the support fragment
 * manager of the hosting activity, so the pager's context must be a FragmentActivity.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ProductViewPager extends ViewPager {

	public ProductViewPager(Context context) {
		super(context);
		init(context);
	}

	public ProductViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	public void setImages(final String... imageUrls) {
		// Throws ClassCastException when the view's context is not itself a FragmentActivity.
		final FragmentActivity activity = (FragmentActivity) getContext();
		final FragmentManager fragmentManager = activity.getSupportFragmentManager();
		final FragmentPagerAdapter adapter = new FragmentPagerAdapter(fragmentManager) {

			@Override
			public Fragment getItem(int position) {
				// The page index maps straight to the array index; the adapter asks for a fragment
				// only when none exists yet for that position.
				return ImageFragment.create(imageUrls[position]);
			}

			@Override
			public int getCount() {
				return imageUrls.length;
			}
		};

		setAdapter(adapter);
	}

	public static class ImageFragment extends Fragment {

		public static ImageFragment create(String url) {
			final ImageFragment fragment = new ImageFragment();
			Bundle data = new Bundle();
			// The URL travels in the fragment arguments, so it is still there if the system
			// recreates the fragment.
			data.putString("extra.url", url);
			fragment.setArguments(data);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Bundle data = getArguments();
			final String url = data.getString("extra.url");
			final TextView textView = new TextView(getActivity());
			textView.setText(url);
			return textView;
		}

	}
}
