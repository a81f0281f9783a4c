/*
 * Flattens a list of orders into one scrolling list in which each order row is followed by rows
 * for its articles, and binds both row layouts through holders stored in the view tags. The mode
 * is fixed at construction. Order-again mode shows availability, an order button, and an editable
 * quantity and note. History mode shows status, documents, delivery tracking and historical
 * prices. Article details and shipment tracking come from loaders that must be set before such
 * rows are bound; their callbacks cache the results and repaint every row view mapped to the same
 * article number or delivery note. Clicks are forwarded to the ListView's item click listener with
 * an action id naming the control.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.AsyncArticleLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.helper.ArticleHelper;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Order;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.OrderArticle;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrdersListAdapter extends BaseAdapter implements View.OnClickListener, AsyncArticleLoader.Callback,
                                                              AsyncShipmentTrackingLoader.Callback {
    private static final String TAG = "OrdersListAdapter";
    /**
     * These view types must stay within 0 to getViewTypeCount() - 1, so that ListView recycles
     * order rows and article rows separately.
     */
    static final int TYPE_ORDER = 0;
    static final int TYPE_ARTICLE = 1;

    /**
     * These are passed as the id argument of onItemClick so the listener can tell which control
     * fired. Row clicks and document clicks pass 0 instead.
     */
    static final long ACTION_ID_ORDER = 1;
    static final long ACTION_ID_SHIPMENT = 2;
    static final long ACTION_UNIT_MEASUREMENT = 3;

    /**
     * Maps each bound article row view to the article number it shows, which may be null or empty.
     * Entries are overwritten on rebind and never removed, so a details result repaints whatever
     * row the view currently shows.
     */
    private final Map<View, String> mapArticleId = new HashMap<>();
    /**
     * Article details keyed by article number, filled by onArticleDetailsLoaded and read when a
     * row whose extras are already loaded is rebound.
     */
    private final Map<String, Article> articlesMap = new HashMap<>();
    /**
     * Shipments keyed by delivery note number; only non-empty results are stored.
     */
    private final Map<String, Shipment[]> shipmentsMap = new HashMap<>();
    /**
     * Maps a recycled row view to the delivery note id it shows. A view rebound to an article
     * without a note id is removed, so late tracking results never reach it.
     */
    private final Map<View, String> mapDelivery = new HashMap<>();
    /**
     * Default-locale format set up in the constructor for at most two fraction digits.
     */
    private final NumberFormat nf = NumberFormat.getInstance();

    private final Context mContext;
    private final Resources res;
    private final LayoutInflater mLayoutInflater;
    private final AsyncImageLoader imageLoader;
    /**
     * Chooses the mode for every row for the adapter's whole lifetime: true for reordering, false
     * for order history.
     */
    private final boolean mOrderAgain;

    /**
     * One set of image request settings shared by every icon load.
     */
    private final AsyncImageLoader.Params params;
    /**
     * The value Utils.pxValueOf returns for 48, used as both width and height when asking an
     * article for its icon URL.
     */
    private final int mArticleImageSize; // pixels
    private final Drawable mDrawableError;
    /**
     * Edge length of the square status icon drawn to the right of the delivery message.
     */
    private final int deliveryIconSize;
    private AsyncArticleLoader mArticleLoader;
    private AsyncShipmentTrackingLoader mShipmentTrackingLoader;
    /**
     * Flattened rows: each Order followed by clones of its articles, replaced as a whole by
     * setOrders.
     */
    private List<Object> mObjects;

    public OrdersListAdapter(Context context, AsyncImageLoader imageLoader, boolean orderAgain) {
        // With at most two and at least zero fraction digits, 3.0 formats as 3 and 1.256 as 1.26,
        // using the default locale's decimal separator.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(0);

        mContext = context;
        res = context.getResources();
        mLayoutInflater = LayoutInflater.from(context);
        mObjects = new ArrayList<>();
        this.imageLoader = imageLoader;
        mOrderAgain = orderAgain;

        params = new AsyncImageLoader.Params();
        params.maxContentLength = 1024 * 1024 * 4; // 4MiB
        params.loadUnknownContentLength = false;
        params.recycleBitmap = true;

        mArticleImageSize = Utils.pxValueOf(48, context);
        // Shown when an article has no icon URL and, through the holder's callback, when loading
        // fails.
        mDrawableError = ResourcesCompat.getDrawable(context.getResources(), R.drawable.error, null);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 20 dp to whole pixels, rounding to the nearest.
        deliveryIconSize = (int) (density * 20 + 0.5f);
    }

    /**
     * getView calls this loader in order-again mode for each article that has a number but no
     * loaded extras, so it must be set before those rows bind.
     */
    public void setArticleLoader(AsyncArticleLoader loader) {
        mArticleLoader = loader;
    }

    /**
     * Clears the loader's own map on attach, so the argument must not be null. getView uses it for
     * history rows that carry a delivery note id.
     */
    public void setShipmentTrackingLoader(AsyncShipmentTrackingLoader loader) {
        mShipmentTrackingLoader = loader;
        mShipmentTrackingLoader.clearMap();
    }

    /**
     * Returns null for unknown notes and also for notes whose tracking came back empty, since
     * those are never cached.
     */
    public Shipment[] getShipmentsByReference(final String reference) {
        return  (shipmentsMap != null && shipmentsMap.containsKey(reference))
                ? shipmentsMap.get(reference)
                : null;
    }

    /**
     * Reuses convertView with its tagged holder; ListView only passes a view of the same type,
     * because getItemViewType and getViewTypeCount agree.
     */
    @Override
    @SuppressWarnings("UnnecessaryLocalVariable")
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        switch (type) {
            case TYPE_ORDER: {
                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.order_listitem, parent, false);
                    // The holder is created once per inflated view, so every bind below must reset
                    // each field it may have changed before, or recycled rows keep the old order's
                    // state.
                    view.setTag(OrderViewHolder.fromView(view));
                }

                Order order = (Order) getItem(position);
                OrderViewHolder holder = (OrderViewHolder) view.getTag();

                // The date is shown in dd.MM.yyyy form when it starts with a parsable yyyy-MM-dd,
                // otherwise as given.
                String text = mContext.getString(R.string.order_title_date, order.orderId, convertStringDate(order.date));
                holder.orderInfo.setText(text);

                if (mOrderAgain) {
                    holder.orderStatus.setText("");
                }
                else {
                    holder.orderStatus.setText(order.status);
                }
                holder.orderText.setText(order.orderText);

                // Documents are offered only in history mode with at least one document, and two
                // or more show the plural icon. Otherwise the button is disabled, its listener
                // removed and its image cleared.
                if (!mOrderAgain && order.documents != null && order.documents.length > 0) {
                    holder.orderDocuments.setEnabled(true);
                    holder.orderDocuments.setOnClickListener(this);

                    holder.orderDocuments.setImageResource(order.documents.length > 1
                            ? R.drawable.ic_documents
                            : R.drawable.ic_document);
                }
                else {
                    holder.orderDocuments.setEnabled(false);
                    holder.orderDocuments.setOnClickListener(null);

                    holder.orderDocuments.setImageResource(android.R.color.transparent);
                }

                // The click handlers read this back to turn a row view into its adapter position.
                holder.position = position;
                break;
            }
            case TYPE_ARTICLE: {
                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.order_article_listitem, parent, false);
                    view.setTag(ArticleViewHolder.fromView(view, mDrawableError, mContext));
                }

                OrderArticle art = (OrderArticle) getItem(position);
                ArticleViewHolder holder = (ArticleViewHolder) view.getTag();

                // Order-again mode shows the title and history mode the article name; a null or
                // empty value falls back to the not-available text.
                String name = mOrderAgain ? art.title : art.articleName;
                String title;
                if (TextUtils.isEmpty(name)) {
                    title = res.getString(R.string.not_available);
                }
                else {
                    title = name;
                }
                if (holder.articleName != null) {
                    holder.articleName.setText(title);
                }

                boolean hasArtId = !TextUtils.isEmpty(art.artId);
                String artId = hasArtId ? art.artId : res.getString(R.string.not_available);
                if (holder.articleNumber != null) {
                    String text = res.getString(R.string.art_nr_template, artId);
                    holder.articleNumber.setText(text);
                    // The raw number is stored, even when null, so that a later details result for
                    // this article can find the view.
                    mapArticleId.put(view, art.artId);
                }

                // If extras are not loaded, the loader is asked for them and displaysExtras is
                // cleared, so the availability icon later fades in from gray. If they are loaded,
                // cached details are applied at once without animation.
                if (mOrderAgain) {
                    holder.availability.setVisibility(View.VISIBLE);
                    if (hasArtId && !art.isExtraInfoLoaded()) {
                        mArticleLoader.loadArticle(art.artId, this, false);
                        holder.displaysExtras = false;
                    }
                    else {
                        holder.displaysExtras = true;
                        Article article = articlesMap.get(art.artId);
                        if (article != null) {
                            setArticleDetailedInformationTo(view, article, art);
                        }
                    }

                    holder.deliveryDetails.setOnClickListener(null);
                    holder.deliveryDetails.setVisibility(View.INVISIBLE);

                    // Only existing articles can be reordered or have their quantity and note
                    // edited.
                    if (art.articleExists) {
                        holder.orderButton.setVisibility(View.VISIBLE);
                        holder.orderButton.setOnClickListener(this);

                        holder.articleAmount.setOnClickListener(this);
                        holder.itemText.setOnClickListener(this);
                    } else {
                        holder.orderButton.setVisibility(View.INVISIBLE);
                        holder.orderButton.setOnClickListener(null);

                        holder.articleAmount.setOnClickListener(null);
                        holder.itemText.setOnClickListener(null);
                    }
                }
                else {
                    // In history mode the delivery details open on click only when the note id has
                    // more than one character.
                    holder.availability.setVisibility(View.GONE);
                    holder.articleAmount.setOnClickListener(null);

                    holder.deliveryDetails.setVisibility(View.VISIBLE);
                    if (art.deliveryNoteId != null && art.deliveryNoteId.length() > 1) {
                        holder.deliveryDetails.setOnClickListener(this);
                    } else {
                        holder.deliveryDetails.setOnClickListener(null);
                    }

                    holder.orderButton.setVisibility(View.INVISIBLE);
                    holder.orderButton.setOnClickListener(null);
                    holder.itemText.setOnClickListener(null);
                }

                // A null count, or any failure while formatting it, leaves the quantity button
                // empty.
                String count = "";
                try {
                    if (art.cartCount != null) {
                        count = nf.format(art.cartCount);
                    }
                }
                catch (Throwable e) {
                }
                holder.articleAmount.setText(count);

                // This is the price stored in the order; setArticleDetailedInformationTo may
                // replace it with the article's current price.
                showPrice(holder.articlePrice, art.price);
                holder.itemText.setText(art.itemText);
                holder.position = position;

                // Delivery text and icon are cleared first because the row may be recycled; they
                // are filled again from the cache or from a later tracking result.
                if (!mOrderAgain) {
                    holder.deliveryDate.setText("");
                    holder.deliveryMsg.setText("");
                    holder.deliveryMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    if (!TextUtils.isEmpty(art.deliveryNoteId)) {
                        // Registers the view so onShipmentTrackingLoaded can find it when this
                        // note's tracking arrives.
                        mapDelivery.put(view, art.deliveryNoteId);
                        holder.deliveryNoteId.setText(art.deliveryNoteId);

                        // Notes whose tracking came back empty are never cached, so they are
                        // passed to the loader again on every bind; it fetches each note once.
                        if (shipmentsMap.get(art.deliveryNoteId) == null) {
                            //noinspection ConstantConditions
                            mShipmentTrackingLoader.loadShipmentTracking(art, this);
                        } else if (shipmentsMap.get(art.deliveryNoteId) != null) {
                            setShipmentInfo(view, shipmentsMap.get(art.deliveryNoteId));
                        }
                    } else {
                        // Leaves the cached result, if any, at setShipmentInfo, which does nothing
                        // for an empty array.
                        mapDelivery.remove(view);
                        holder.deliveryNoteId.setText("");
                    }
                }

                // image
                int size = mArticleImageSize;
                String iconUrl = art.getIconURL(size, size);
                // The callback was created once in ArticleViewHolder.fromView and is reused for
                // every load into this view.
                AsyncImageLoader.Callback callback = (AsyncImageLoader.Callback) holder.imageView.getTag();
                // Without a URL the error image shows at once, and a load still pending for the
                // row's previous article is dropped.
                if (TextUtils.isEmpty(iconUrl)) {
                    holder.imageView.setImageDrawable(mDrawableError);
                    holder.imageView.setVisibility(View.VISIBLE);
                    imageLoader.cancel(holder.imageView);
                    holder.previewView.setVisibility(View.GONE);
                }
                else {
                    // Hides the old image and shows the preview until the callback fades in the
                    // loaded image.
                    holder.imageView.setImageDrawable(null);
                    holder.imageView.setVisibility(View.GONE);

                    // Stops a fade still running from the previous bind, so it does not play over
                    // the new article.
                    Animation animation = holder.imageView.getAnimation();
                    if (animation != null) {
                        animation.cancel();
                    }

                    holder.previewView.setVisibility(View.VISIBLE);

                    animation = holder.imageView.getAnimation();
                    if (animation != null) {
                        animation.cancel();
                    }

                    imageLoader.loadImage(iconUrl, callback, holder.imageView, params);
                }

                // onClick treats this whole-row click as a plain item click because the row root's
                // id is R.id.row.
                if (art.articleExists) {
                    view.setOnClickListener(this);
                }
                else {
                    view.setOnClickListener(null);
                }
                break;
            }
            default: {
                // Never reached, since getItemViewType only returns the two handled types.
                throw new IllegalArgumentException("Illegal view type: " + type);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two types TYPE_ORDER and TYPE_ARTICLE.
        return 2;
    }

    /**
     * Returns the input unchanged when it is null, shorter than ten characters or unparsable.
     * SimpleDateFormat.parse reads only the leading date, so trailing text such as a time is
     * dropped.
     */
    private String convertStringDate(String date){
        SimpleDateFormat sDateFormat;
        String dDate = date;

        if(date == null || date.length() < 10) {
            return dDate;
        }
        else {
            sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date parsedDate = sDateFormat.parse(date);
                sDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                dDate = sDateFormat.format(parsedDate);
            }
            catch (ParseException e) {
                return dDate;
            }
        }
        return dDate;
    }

    /**
     * Articles are cloned, so quantity and note edits made in the dialogs change only the copies
     * held here. An order whose article list is null adds only its header row. No change
     * notification is sent from here.
     */
    public void setOrders(List<Order> orders) {
        mObjects = new ArrayList<>();
        for (Order order : orders) {
            mObjects.add(order);
            if (order.articles == null) {
                continue;
            }
            for (OrderArticle art : order.articles) {
                mObjects.add(art.clone());
            }
        }
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; onListItemClicked passes its action id in this slot
        // instead.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mObjects.get(position) instanceof Order ? TYPE_ORDER : TYPE_ARTICLE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Order header rows cannot be selected; only article rows can.
        return getItemViewType(position) == TYPE_ARTICLE;
    }

    /**
     * Dispatches on the view id. The parent steps follow the layouts: the documents button sits
     * directly in its row, while the order button and delivery details are two levels down.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.orderDocuments) {
            View parentView = (View) v.getParent();
            onListItemClicked(parentView, 0);
        }
        else if (id == R.id.row) {
            onListItemClicked(v, 0);
        }
        else if (id == R.id.articleAmount) {
            onChangeAmountPressed(v);
        }
        else if (id == R.id.itemText) {
            onChangeItemTextPressed(v);
        }
        else if (id == R.id.orderButton) { // Article/status included in an Order
            View parentView = (View) v.getParent().getParent();
            onListItemClicked(parentView, ACTION_ID_ORDER);
        }
        else if (id == R.id.deliveryDetails) {
            // Status !
            View parentView = (View) v.getParent().getParent();
            onListItemClicked(parentView, ACTION_ID_SHIPMENT);
        }
    }

    /**
     * Expects the row root holding a holder tag, and its parent must be the ListView. Nothing
     * happens when no item click listener is set.
     */
    private void onListItemClicked(View v, long actionId) {
        ListView listView =  (ListView) v.getParent();
        if (listView != null) {
            final AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
            if (listener != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                listener.onItemClick(listView, v, holder.position, actionId);
            }
        }
    }

    /**
     * Articles with unit info are passed to the listener with ACTION_UNIT_MEASUREMENT. Others open
     * a numeric dialog prefilled with the formatted count, or empty when there is no count or it
     * fails to format.
     */
    private void onChangeAmountPressed(View v) {
        Button button = (Button) v;
        View parentView = (View) v.getParent().getParent();

        ArticleViewHolder holder = (ArticleViewHolder) parentView.getTag();
        int itemViewType = getItemViewType(holder.position);
        if (itemViewType == TYPE_ARTICLE) {
            OrderArticle art = (OrderArticle) getItem(holder.position);
            if (art.unitInfo != null) {
                onListItemClicked(parentView, ACTION_UNIT_MEASUREMENT);
            }
            else {
                String s;
                try {
                    s = art.cartCount != null ? nf.format(art.cartCount) : "";
                }
                catch (Throwable e) {
                    s = "";
                }
                showTextEditDialog(art, s, button, true);
            }
        }
    }

    /**
     * Articles with unit info get no note dialog at all.
     */
    private void onChangeItemTextPressed(View v) {
        Button button = (Button) v;
        View parentView = (View) v.getParent().getParent();

        ArticleViewHolder holder = (ArticleViewHolder) parentView.getTag();
        int itemViewType = getItemViewType(holder.position);
        if (itemViewType == TYPE_ARTICLE) {
            OrderArticle art = (OrderArticle) getItem(holder.position);
            String s = art.itemText != null ? art.itemText : "";
            if (art.unitInfo == null) {
                showTextEditDialog(art, s, button, false);
            }
        }
    }

    /**
     * On OK the text is written back to the article and to the button. If Float.parseFloat rejects
     * a quantity, for example "abc" or "2,5", it throws before setText, so both article and button
     * stay unchanged.
     */
    private void showTextEditDialog(final OrderArticle article, final String editText, final Button btn, final boolean numeric) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, R.style.Theme_Dialog);
        LayoutInflater inflater = LayoutInflater.from(ctw);
        View view = inflater.inflate(numeric ? R.layout.dialog_number_text : R.layout.dialog_memo_text, null);
        final EditText input = view.findViewById(R.id.input);
        input.setText(editText);
        // Selects all prefilled text so that typing replaces it.
        input.setSelection(0, editText.length());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = String.valueOf(input.getText());
                try {
                    if (numeric) {
                        article.cartCount = Float.parseFloat(text);
                    } else {
                        article.itemText = text;
                    }
                    btn.setText(text);
                } catch (Throwable error) {
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(numeric ? R.string.quantity : R.string.action_annotate);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Caches the details, sets the extras on every row item with the same number, and then
     * repaints every view last bound to that number.
     */
    @Override
    public void onArticleDetailsLoaded(Article article) {
        String artId = article.artId;
        articlesMap.put(artId, article);
        // reset article information for articles in order
        for (Object item : mObjects) {
            if (item instanceof OrderArticle) {
                OrderArticle art = (OrderArticle) item;
                // Compared from the loaded id, so an article without an artId is just skipped.
                if (artId.equals(art.artId)) {
                    art.setExtras(article);
                }
            }
        }

        // set availability status for all article views with the same art number
        for (Iterator<View> iterator = mapArticleId.keySet().iterator(); iterator.hasNext();) {
            View view = iterator.next();
            if (artId.equals(mapArticleId.get(view))) {
                // With no order article passed, availability is computed for a quantity of 1.
                setArticleDetailedInformationTo(view, article ,null);
            }
        }
    }

    @Override
    public void onArticleDetailsLoadingFailed(String articleId, Exception error) {
        error.printStackTrace();
    }

    /**
     * Replaces the shown price with the article's current price and chooses the availability icon
     * for the cart count rounded to whole units, for example 2.6 becomes 3. When there is no item
     * or no count, 1 is used.
     */
    private void setArticleDetailedInformationTo(View view, Article article, OrderArticle art) {
        ArticleViewHolder holder = (ArticleViewHolder) view.getTag();

        // Price value ..
        showPrice(holder.articlePrice, article.getFloatPrice());

        // Availability status ..
        if (holder.availability != null) {
            int drawableImage = art != null && art.cartCount != null ? ArticleHelper.getDrawableResIdFor(article, Math.round(art.cartCount)) : ArticleHelper.getDrawableResIdFor(article, 1);
            // The icon is set directly once extras are shown; the first time it fades in from a
            // gray circle.
            if (holder.displaysExtras) {
                holder.availability.setImageResource(drawableImage);
            }
            else {
                Drawable img1 = ResourcesCompat.getDrawable(mContext.getResources(), drawableImage, null);
                Drawable img2 = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.circle_gray, null);
                Utils.playTransition(holder.availability, img2, img1);
            }
        }

        holder.displaysExtras = true;
    }

    private void showPrice(TextView tv, Float lPrice) {
        // A null price clears the text, which is needed for recycled views.
        if (lPrice == null) {
            tv.setText("");
        }
        else if (mOrderAgain) {
            // Only history mode (below) wraps the price in the historical price label.
            tv.setText(Utils.formatPrice(lPrice, "\u20AC"));
        }
        else {
            String price = Utils.formatPrice(lPrice, "\u20AC");
            tv.setText(mContext.getString(R.string.historical_price, price));
        }
    }

    @Override
    public void onShipmentTrackingLoaded(OrderArticle article, String delNoteNumber, Shipment[] shipments) {
        if (shipments.length > 0) {
            // do the map containing delivery notes id and shipments
            shipmentsMap.put(delNoteNumber, shipments);
        }

        String deliveryNoteId = article.deliveryNoteId;

        for (Iterator<View> iterator = mapDelivery.keySet().iterator(); iterator.hasNext();) {
            View view = iterator.next();
            // Values are never null, because only non-empty note ids are put into mapDelivery.
            if (mapDelivery.get(view).equals(deliveryNoteId)) {
                setShipmentInfo(view, shipments);
            }
        }
    }

    @Override
    public void onShipmentTrackingLoadingFailed(String delNoteNumber, Exception e) {

    }

    // set shipment information for articles corresponding to delivery note id
    private void setShipmentInfo (View view, Shipment[] shipments) {
        // Only the first shipment's status is shown.
        if (shipments.length > 0) {
            ArticleViewHolder holder = (ArticleViewHolder) view.getTag();

            // date of delivery
            holder.deliveryDate.setText(shipments[0].shipmentTrackingStatus.statusDate.toDateString());

            // set delivery msg
            String statusCode = shipments[0].shipmentTrackingStatus.statusCode;
            String msg = ShipmentInfoBuilder.translateShipmentStatus(statusCode, mContext);
            holder.deliveryMsg.setText(msg);

            // set status image
            String filename = String.format("img/ic_%s.png", statusCode);
            // Stays null when no asset exists for the status code, which removes the right-hand
            // drawable.
            Drawable image = null;
            // The stream is closed by the try-with-resources block even if decoding fails.
            try (InputStream icon = mContext.getAssets().open(filename)) {
                Bitmap bitmap = ((BitmapDrawable)BitmapDrawable.createFromStream(
                        icon,
                        null
                )).getBitmap();
                // Scaled to deliveryIconSize on both sides, whatever the asset's own size.
                image = new BitmapDrawable(
                        mContext.getResources(),
                        Bitmap.createScaledBitmap(bitmap, deliveryIconSize, deliveryIconSize, true)
                );
            }
            catch (IOException ignored) {
            }
            holder.deliveryMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
        }
    }

    /**
     * The position is -1 until the first bind sets it.
     */
    private static class ViewHolder {
        int position = -1;
    }

    /**
     * Holds the article row's views; displaysExtras records whether loaded details were already
     * shown, which decides between setting the icon directly and fading it in.
     */
    private static final class ArticleViewHolder extends ViewHolder {
        TextView articleName;
        TextView articleNumber;
        TextView articlePrice;
        TextView deliveryDate;
        TextView deliveryMsg;
        ImageButton availability;
        ImageButton orderButton;
        Button articleAmount;
        Button deliveryNoteId;
        Button itemText;
        ImageView imageView;
        ImageView previewView;
        LinearLayout deliveryDetails;
        boolean displaysExtras;

        private ArticleViewHolder() {
            super();
        }

        /**
         * Builds the holder and stores an image callback in the image view's tag. On success it
         * fades in the bitmap, and on error it fades in the given error icon; either way the
         * preview fades out.
         */
        static ArticleViewHolder fromView(View view, final Drawable errIcon, Context context) {
            ArticleViewHolder holder = new ArticleViewHolder();
            holder.articleName = (TextView) view.findViewById(R.id.articleName);
            holder.articleNumber = (TextView) view.findViewById(R.id.articleNumber);
            holder.articleAmount = (Button) view.findViewById(R.id.articleAmount);
            holder.articlePrice = (TextView) view.findViewById(R.id.articlePrice);
            holder.itemText = (Button) view.findViewById(R.id.itemText);
            holder.deliveryDate = (TextView) view.findViewById(R.id.deliveryDate);
            holder.deliveryMsg = (TextView) view.findViewById(R.id.deliveryMsg);
            holder.deliveryNoteId = (Button) view.findViewById(R.id.deliveryNoteId);
            holder.availability = (ImageButton) view.findViewById(R.id.articleAvailability);
            holder.orderButton = (ImageButton) view.findViewById(R.id.orderButton);
            holder.deliveryDetails = (LinearLayout) view.findViewById(R.id.deliveryDetails);
            final ImageView imageView = (ImageView) view.findViewById(R.id.articleImage);
            final ImageView previewView = (ImageView) view.findViewById(R.id.articleImagePreview);
            final Animation fadeInAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            final Animation fadeoutAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            imageView.setTag(new AsyncImageLoader.Callback() {
                @Override
                public void onImageLoaded(AsyncImageLoader.Result result) {
                    if (result.errorDuringLoading != null) {
                        imageView.setImageDrawable(errIcon);
                        imageView.startAnimation(fadeInAnim);
                        imageView.setVisibility(View.VISIBLE);

                        previewView.startAnimation(fadeoutAnim);
                        previewView.setVisibility(View.GONE);
                    }
                    else {
                        imageView.setImageBitmap(result.bitmap);
                        imageView.startAnimation(fadeInAnim);
                        imageView.setVisibility(View.VISIBLE);

                        previewView.startAnimation(fadeoutAnim);
                        previewView.setVisibility(View.GONE);
                    }
                }
            });
            holder.imageView = imageView;
            holder.previewView = previewView;
            return holder;
        }
    }

    /**
     * Holds the order header row's views.
     */
    private static final class OrderViewHolder extends ViewHolder {
        TextView orderInfo;
        TextView orderStatus;
        TextView orderText;
        ImageView orderDocuments;

        private OrderViewHolder() {
            super();
        }

        static OrderViewHolder fromView(View view) {
            OrderViewHolder holder = new OrderViewHolder();
            holder.orderInfo = (TextView) view.findViewById(R.id.orderInfo);
            holder.orderStatus = (TextView) view.findViewById(R.id.orderStatus);
            holder.orderText = (TextView) view.findViewById(R.id.orderText);
            holder.orderDocuments = (ImageView) view.findViewById(R.id.orderDocuments);
            return holder;
        }
    }
}
