/*
 * Provides the form for one consignment: an amount, a sign chosen with two toggles, a note, and
 * the article shown by the host activity. The activity supplies the article or a bare id and
 * forwards button clicks. On save the fragment builds a ConsignmentItem and passes it to
 * ConsignmentEditActivity.submitConsignment, so it works only inside that activity. The article
 * image loads asynchronously into imageView, and the callback fades it in over the preview.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.consignment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentItem;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.Date;
import java.util.List;

public class ConsignmentEditFragment extends Fragment {

    private EditText mEditAmountView;
    private EditText mEditInfoView;
    private TextView articleNumber;
    private TextView articleName;
    private AsyncImageLoader.Callback mImageLoaderCallback;

    private int mArticleImageSize;

    private ImageView imageView;
    private ImageView previewView;

    private Button mSendButton;

    private ToggleButton mToggleNegative;
    private ToggleButton mTogglePositive;

    /**
     * Used only when no Article could be loaded. showArticleId sets it and clears selectedArticle
     * so that save falls back to the id.
     */
    private String selectedArticleId;

    private Article selectedArticle;

    /**
     * Multiplier applied to the amount on save: 1 by default and -1 after onNegativePressed.
     */
    private int amountSign = 1;
    /**
     * Image request options, built once in onCreateView and reused for every icon load.
     */
    private AsyncImageLoader.Params params;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.consignment_edit, container, false);

        mEditAmountView = (EditText) rootView.findViewById(R.id.editAmount);
        // The default amount of 1 matches the lower bound that updateAmount enforces.
        mEditAmountView.setText("1");

        mEditInfoView = (EditText) rootView.findViewById(R.id.editInfo);

        // Prefills the note with the note of the first stored consignment, if there is one, so a
        // repeated note need not be typed again.
        final List<ConsignmentItem> consignments = ConsignmentManager.getInstance().getConsignments();
        if(consignments.size() > 0) {
            mEditInfoView.setText(consignments.get(0).note);
        }

        articleNumber = (TextView) rootView.findViewById(R.id.articleNumber);
        articleName = (TextView) rootView.findViewById(R.id.articleName);

        imageView = (ImageView) rootView.findViewById(R.id.articleImage);
        previewView = (ImageView) rootView.findViewById(R.id.articleImagePreview);

        mToggleNegative = (ToggleButton) rootView.findViewById(R.id.buttonNegative);
        mTogglePositive = (ToggleButton) rootView.findViewById(R.id.buttonPositive);
        mSendButton = (Button) rootView.findViewById(R.id.buttonSubmit);


        // Loaded once here so the image callback can use them later without looking up the
        // context.
        final Drawable drawableError = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.error, null);
        final Animation fadein = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        final Animation fadeout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        // On failure the error drawable fills the image slot; on success the loaded bitmap does.
        // Either way the image fades in, and the preview fades out and is removed from the layout.
        mImageLoaderCallback = new AsyncImageLoader.Callback() {

            @Override
            public void onImageLoaded(AsyncImageLoader.Result result) {
                if(result.errorDuringLoading != null) {
                    imageView.setImageDrawable(drawableError);
                    imageView.startAnimation(fadein);
                    imageView.setVisibility(View.VISIBLE);
                    previewView.startAnimation(fadeout);
                    previewView.setVisibility(View.GONE);
                } else {
                    imageView.setImageBitmap(result.bitmap);
                    imageView.startAnimation(fadein);
                    imageView.setVisibility(View.VISIBLE);
                    previewView.startAnimation(fadeout);
                    previewView.setVisibility(View.GONE);
                }
            }

        };

        params = new AsyncImageLoader.Params();
        params.maxContentLength = AsyncImageLoader.Params.DEFAULT_MAX_CONTENT_LENGTH;
        params.loadUnknownContentLength = false;
        params.recycleBitmap = false;

        // Converts 48 to pixels for the current screen; the value serves as both width and height
        // of the requested icon.
        mArticleImageSize = Utils.pxValueOf(48,getContext());

        return rootView;
    }

    public void showArticleIcon(String icon, AsyncImageLoader imageLoader) {
        // Asks for the icon at the square size computed in onCreateView, so this must only be
        // called after onCreateView.
        String url = Settings.resolveURL(icon, mArticleImageSize, mArticleImageSize);
        imageLoader.loadImage(url, mImageLoaderCallback, imageView,params);
    }

    /**
     * Enables submission once an article is known. The icon arrives separately through
     * showArticleIcon.
     */
    public void showArticle(Article article,AsyncImageLoader imageLoader,RemoteDataLoader remoteDataLoader) {
        selectedArticle = article;
        articleNumber.setText(getResources().getString(R.string.art_nr_template, article.artId));
        articleName.setText(article.getTitle());
        mSendButton.setEnabled(true);
    }

    public void showArticleId(String articleId) {
        articleNumber.setText(getResources().getString(R.string.art_nr_template, articleId));
        selectedArticle = null;
        selectedArticleId = articleId;
        mSendButton.setEnabled(true);
    }

    public void onAddPressed(View v) {
        updateAmount(1);
    }

    public void onSubtractPressed(View v) {
        updateAmount(-1);
    }

    /**
     * Keeps the two toggles mutually exclusive, since each tap checks one and unchecks the other.
     */
    public void onPositivePressed(View v) {
        mTogglePositive.setChecked(true);
        mToggleNegative.setChecked(false);
        amountSign =  1;
    }

    public void onNegativePressed(View v) {
        mToggleNegative.setChecked(true);
        mTogglePositive.setChecked(false);
        amountSign = -1;
    }

    private void updateAmount(int amount) {
        // An empty field counts as 0; the result is clamped to at least 1.
        int value = (mEditAmountView.length() == 0 ? 0 : Integer.parseInt(mEditAmountView.getText().toString())) + amount;
        if(value < 1) value = 1;
        mEditAmountView.setText(String.valueOf(value));
    }

    public void onSavePressed(View v) {
        // Nothing is saved until an article or an id has been shown and an amount entered.
        if((selectedArticle==null&&selectedArticleId == null) || mEditAmountView.length() == 0) return;

        ConsignmentItem consignment = new ConsignmentItem();

        if(selectedArticle!=null) {
            consignment.articleId = selectedArticle.artId;
            consignment.articleName = selectedArticle.getTitle();
        } else {
            consignment.articleId = selectedArticleId;
        }

        // The amount is entered as a positive count and gets its sign here, so "5" with the
        // negative toggle becomes -5.
        consignment.amount = Integer.parseInt(mEditAmountView.getText().toString()) * amountSign;
        consignment.note = mEditInfoView.getText().toString();
        // The timestamp is taken at save time, not when the server accepts the item.
        consignment.timeStamp = new Date();

        // This cast ties the fragment to ConsignmentEditActivity as its host.
        ConsignmentEditActivity activity = (ConsignmentEditActivity) getActivity();
        activity.submitConsignment(consignment);
    }

}
