/*
 * Shows one branch passed in the intent as a list, with an image header above rows from
 * BranchesDetailsAdapter. The first image URL is loaded asynchronously. When a bitmap arrives, it
 * is scaled to the display width on a background task and faded into the header. Row taps are
 * translated from list positions to the adapter's position constants and open a maps route, the
 * dialer or a mail chooser.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.branches;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

/**
 * Shows a branch image and the branch's contact details.
 *
 */
public class BranchesDetailsActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {

    /**
     * Key under which the list and map screens put a Parcelable Branch for this activity.
     */
    public static final String EXTRA_BRANCH = "extra.branch";

    private ListView mListView;
    private Branch mBranch;
    private ImageView header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The branch must be present because initUserInterface reads its fields directly.
        mBranch = getIntent().getParcelableExtra(EXTRA_BRANCH);
        initUserInterface();
    }

    private void initUserInterface() {
        setTitle(mBranch.city);
        setNavigationItemId(R.id.nav_item_branchfinder);
        setContentView(R.layout.branches_details);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        // Inflated without a parent because it is attached later as a list header, not as a child
        // of a layout.
        final View imageHeader = LayoutInflater.from(this).inflate(R.layout.branches_details_image_header, null);
        final View progress = imageHeader.findViewById(R.id.progressBar);
        header = (ImageView) imageHeader.findViewById(R.id.imageView);

        AsyncImageLoader.Params params = new AsyncImageLoader.Params();
        params.loadUnknownContentLength = true;

        final String resolvedURL;
        {
            // Only the first image is used, and a null or empty image array leaves the URL null.
            final String raw = (mBranch.images == null || mBranch.images.length == 0) ? null : mBranch.images[0];
            resolvedURL = raw == null ? null : Settings.resolveURL(raw, 0, 0);
        }

        // The callback always hides the spinner, but it scales a bitmap only if one was loaded and
        // the activity is not closing.
        getImageLoader().loadImage(resolvedURL, new AsyncImageLoader.Callback() {
            @Override
            public void onImageLoaded(AsyncImageLoader.Result result) {
                progress.setVisibility(View.GONE);
                if(result.bitmap != null) {
                    if (!isFinishing()) {
                        scaleAndSetImageBitmap(result.bitmap);
                    }
                }
            }
        }, imageHeader, params);

        // With no URL there is nothing to wait for, so the spinner is hidden at once.
        if (resolvedURL == null) {
            progress.setVisibility(View.GONE);
        }

        // Added as a non-selectable header, which shifts every adapter row down by one list
        // position; onItemClick undoes that shift.
        mListView.addHeaderView(imageHeader, null, false);

        BranchesDetailsAdapter listAdapter = new BranchesDetailsAdapter(this, mBranch);
        mListView.setAdapter(listAdapter);
    }
    /**
     * Scales the bitmap to the display width while keeping its aspect ratio, off the UI thread.
     */
    private void scaleAndSetImageBitmap(final Bitmap bitmap){
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                final DisplayMetrics dispMetrics = getResources().getDisplayMetrics();

                Bitmap result = bitmap;

                final int bitmapWidth = result.getWidth();
                if(bitmapWidth > 0) {
                    // The scale maps bitmap width to display width and applies it to both sides.
                    // Example: a display 1080 wide and a 540x300 bitmap give scale 2.0 and
                    // 1080x600. A zero-width bitmap skips scaling so there is no division by zero.
                    final float scale = ((float)dispMetrics.widthPixels) / (float)bitmapWidth;
                    final int scaledWidth = (int)(bitmap.getWidth() * scale);
                    final int scaledHeight = (int)(bitmap.getHeight() * scale);

                    result = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                }
                return result;
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                // The task can finish after the user has left, so the header is only touched while
                // the activity is not finishing.
                if (!isFinishing()) {
                    header.setImageBitmap(result);

                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                    header.startAnimation(animation);
                }
            }
        }.execute((Void) null);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting one removes the header offset, so list position 1 is POSITION_ADDRESS. The
        // header, at -1, and opening times fall through with no action.
        switch (position - 1) {
            case BranchesDetailsAdapter.POSITION_ADDRESS:
                // Uses the address without the name and turns line breaks into commas, so "High St
                // 5\n12345 Town" becomes "High St 5, 12345 Town". It is then URL-encoded as the
                // route destination.
                final String address = String.valueOf(mBranch.getAddress(false)).replace("\n", ", ");
                final String uri = "http://maps.google.com/maps?&daddr=" + Uri.encode(address);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                break;

            case BranchesDetailsAdapter.POSITION_PHONE:
                openDialActivity(mBranch.phone);
                break;

            case BranchesDetailsAdapter.POSITION_FAX:
                openDialActivity(mBranch.fax);
                break;
            case BranchesDetailsAdapter.POSITION_MAIL:
                openMailActivity(mBranch.mail);
                break;
        }
    }
    private void openMailActivity(final String mailTo) {
        // A null or empty address does nothing, even though the mail row is always enabled.
        if (!TextUtils.isEmpty(mailTo)) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + mailTo));
            startActivity(Intent.createChooser(emailIntent, null));
        }
    }
    private void openDialActivity(String phoneOrFax) {
        // Any exception from parsing or starting the dialer is swallowed, so the tap simply has no
        // effect.
        try {
            Uri uri = Uri.parse("tel:" + phoneOrFax);
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } catch (Throwable t) {
        }
    }
}
