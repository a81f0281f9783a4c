/*
 * Shows the signed-in user's past orders in a paged list and lets them reopen order documents,
 * reorder articles and view shipment tracking. onCreate builds the list and two adapters over the
 * same order data: a history view and an order-again view. A radio group switches between them,
 * and mActiveAdapter records which one is shown so that click handling reads the right items.
 * Orders arrive through a web request for page mPageIndex, and a footer row requests the next
 * page. Document PDFs are downloaded once into the app's files directory, remembered by reference
 * in private preferences, and opened in an external viewer through a FileProvider URI.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.readystatesoftware.viewbadger.BadgeView;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.UnitMeasurementActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.UnitInfoValues;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Order;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.OrderArticle;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.OrderDocument;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.net.HttpErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetLastOrdersRequest;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OrdersActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "OrdersActivity";

    /**
     * Request code for the unit measurement screen; onActivityResult only applies results that
     * carry this code.
     */
    public static final int REQUEST_SHOW_UNIT_MEASUREMENT = 11;

    /**
     * Zero-based page requested from the server; only the footer click increments it.
     */
    private int mPageIndex = 0;

    /**
     * Private store named "order.documents" that maps a document's reference to the file name it
     * was saved under in the files directory.
     */
    private SharedPreferences mSharedPreferences;
    private OrdersListAdapter mAdapter;
    private OrdersListAdapter mExtraAdapter;
    /**
     * Points at whichever of the two adapters the list currently shows; onItemClick and
     * showShipmentTracking read items through it.
     */
    private OrdersListAdapter mActiveAdapter;
    private TextView mFooterView;
    private ListView mListView;
    /**
     * Created in downloadDocumentAsync and dismissed in that task's onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = getSharedPreferences("order.documents", MODE_PRIVATE);

        // initUI must run first because initData attaches adapters to the list view it creates.
        initUI();
        initData();

        // The cart button is added only when the cart module is enabled in resources;
        // updateBadgeView checks the same flag before reading this custom view.
        if(getResources().getBoolean(R.bool.module_cart_enabled)) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup cartButton = (ViewGroup) inflater.inflate(R.layout.actionbar_orders, null);
            ImageButton button = (ImageButton) cartButton.findViewById(R.id.button);
            button.setImageResource(R.drawable.ic_action_cart);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users without stored credentials are sent to the login navigation item
                    // instead of the cart.
                    if(LoginManager.getInstance().hasUserCredentials()) {
                        Intent intent = new Intent(OrdersActivity.this, CartActivity.class);
                        startActivity(intent);
                    }
                    else {
                        onNavigationItemSelected(R.id.nav_item_login_and_step_back);
                    }
                }
            });
            BadgeView badgeView = new BadgeView(this, button);
            badgeView.setBadgeBackgroundColor(0xDDFFFFFF);
            badgeView.setTextColor(Utils.getColorFromAttribute(R.attr.colorPrimary, this));
            // The badge is kept as the button's tag so updateBadgeView can find it later through
            // the action bar's custom view.
            button.setTag(badgeView);
            actionBar.setCustomView(cartButton);
        }
    }

    private void initUI() {
        setNavigationItemId(R.id.nav_item_orders);
        setContentView(R.layout.order_list);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        // Lets focusable views inside rows take focus while the list still delivers item clicks.
        mListView.setItemsCanFocus(true);

        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupOrders);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching the tab swaps the adapter and updates mActiveAdapter together, so
                // positions in onItemClick match the visible rows.
                if(R.id.radioHistory == checkedId) {
                    mListView.setAdapter(mAdapter);
                    mActiveAdapter = mAdapter;
                }
                else if(R.id.radioOrderAgain == checkedId) {
                    mListView.setAdapter(mExtraAdapter);
                    mActiveAdapter = mExtraAdapter;
                }
            }
        });

        // The footer starts with empty text; updateFooterView either fills in the next-page label
        // or removes the footer.
        mFooterView = (TextView)getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
        mFooterView.setTextColor(Color.BLACK);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setText(null);
        // Added as selectable, so tapping the footer reaches onItemClick, where it is recognised
        // by view identity.
        mListView.addFooterView(mFooterView, null, true);
    }

    private void initData() {
        AsyncImageLoader imageLoader = getImageLoader();

        // The history adapter is the only one given a shipment tracking loader; the order-again
        // adapter, created with true, gets only the article loader.
        mAdapter = new OrdersListAdapter(this, imageLoader, false);
        mAdapter.setArticleLoader(getAsyncArticleLoader());
        mAdapter.setShipmentTrackingLoader(getAsyncShipmentTrackingLoader());

        mExtraAdapter = new OrdersListAdapter(this, imageLoader, true);
        mExtraAdapter.setArticleLoader(getAsyncArticleLoader());

        // History is the tab shown at start.
        mActiveAdapter = mAdapter;
        mListView.setAdapter(mActiveAdapter);

        loadOrdersFromWeb();
    }

    private void loadOrdersFromWeb() {
        // Requests the page given by mPageIndex; on success handleOnResult fills both adapters.
        GetLastOrdersRequest request = new GetLastOrdersRequest(mPageIndex);
        execute(new WebLoader(getRemoteDataLoader()) {

            @Override
            public void onResult(Response response) {
                handleOnResult(response);
            }

            @Override
            public void onError(Throwable cause, RemoteDataLoader.Request... requests) {

                // A 404 from the server is treated as an empty result, not an error, so no error
                // dialog appears.
                if(cause instanceof HttpErrorResponse) {
                    HttpErrorResponse error = (HttpErrorResponse)cause;
                    if(error.getResponseCode() == 404) { // "404" means no orders were found
                        handleNoOrders();
                        return;
                    }
                }

                // Any other failure shows the shared error dialog built from the cause and the
                // failed requests.
                handleServerError(cause, requests);
            }
        }, request);
    }

    /**
     * Shows the history adapter and passes zero to updateFooterView, which removes the next-page
     * footer.
     */
    private void handleNoOrders() {
        if (mAdapter == null) {
            mListView.setAdapter(null);
        } else {
            mListView.setAdapter(mAdapter);
            updateFooterView(0);
        }
    }

    private void handleServerError(final Throwable cause, final RemoteDataLoader.Request... requests) {
        BasicErrorHandler handler = new BasicErrorHandler(this);
        handler.setCause(cause);
        handler.setRequests(requests);
        Dialog dialog = handler.prepareDialog().create();
        dialog.show();
    }

    private void handleOnResult(Response response) {
        // A response without an orders array leaves the list and footer as they were.
        if(response.orders == null) {
            return;
        }

        List<Order> orders = Arrays.asList(response.orders);

        // Both adapters receive the same order list; each presents it in its own mode.
        if (mAdapter != null) {
            mAdapter.setOrders(orders);
        }

        if (mExtraAdapter != null) {
            mExtraAdapter.setOrders(orders);
        }

        if (mActiveAdapter != null) {
            // Setting the adapter again makes the list rebuild from the new data for the tab
            // currently selected.
            mListView.setAdapter(mActiveAdapter);
        }

        // The count of the page just loaded decides whether another page is offered.
        updateFooterView(orders.size());
    }

    private void updateFooterView(int orders) {

        // At least 5 orders: expect more and show the next page button
        if(orders >= GetLastOrdersRequest.PAGE_SIZE) {
            // The label shows the one-based number of the next page: with mPageIndex 0 the current
            // page is 1, so it reads page 2.
            String textGoto = getString(R.string.goto_page_x, mPageIndex + 2);
            mFooterView.setText(textGoto);
        }
        else { // Hide "goto page x" button
            // Once the footer is removed it is not added back, so fewer orders than a page ends
            // paging for this screen.
            try { mListView.removeFooterView(mFooterView); }
            catch (NullPointerException e) { }
        }
    }

    private String getDocumentsDirPath() {
        return getApplicationContext().getFilesDir().getPath();
    }

    /**
     * Opens a stored copy when one exists and downloads otherwise; a remembered name whose file is
     * gone from disk also leads to a new download.
     */
    private void requestDocument(OrderDocument doc) {
        File localFile = null;
        boolean hasLocalFile = false;

        // check, if the file was downloaded in previous sessions
        String fileName = mSharedPreferences.getString(doc.reference, null);
        if(fileName != null) {
            // Stored names are bare file names, so the path is rebuilt from the current files
            // directory.
            localFile = new File(getDocumentsDirPath() + "/" + fileName);
            hasLocalFile = localFile.exists();
        }

        if(hasLocalFile) {
            showFile(localFile);
        } else {
            downloadDocumentAsync(doc);
        }
    }

    /*
     * Asynchronous download task of a pdf file
     */
    private void downloadDocumentAsync(final OrderDocument doc) {

        // The network and file work run in doInBackground off the UI thread; onPostExecute returns
        // to the UI thread to open or report the result.
        final AsyncTask<OrderDocument, Void, File> task = new AsyncTask<OrderDocument, Void, File>() {
            @Override
            protected File doInBackground(OrderDocument... documents) {
                try {
                    // Only the first document passed to execute is used; the caller always passes
                    // exactly one.
                    String pdfDownloadUrl = documents[0].getOrderDocumentURI();
                    URL url = new URL(pdfDownloadUrl);

                    // Authentication --------
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return LoginManager.getInstance().getAuthentication();
                        }
                    });

                    HttpURLConnection httpUrlRequest = (HttpURLConnection) url.openConnection();
                    httpUrlRequest.setRequestProperty("Content-Type", "application/pdf");
                    httpUrlRequest.setRequestMethod("GET");
                    httpUrlRequest.setUseCaches(false);
                    httpUrlRequest.connect();

                    // Try to get the file name from the response header
                    String fileName;
                    // Example: a header value of attachment; filename="R-1001.pdf" splits at the
                    // first "=" into "R-1001.pdf" with quotes, and removing the quotes gives
                    // R-1001.pdf.
                    String contentDisposition = httpUrlRequest.getHeaderField("Content-Disposition");

                    if(contentDisposition != null && contentDisposition.contains("=")) {
                        // Index 1 is the text between the first and second "=" sign, so any later
                        // "=" cuts the name short.
                        fileName = contentDisposition.split("=")[1];
                        // keep only the last path segment so the file stays in the documents directory
                        fileName = new File(fileName.replace("\"", "")).getName();
                    }
                    else { // Fallback to reference and ".pdf"
                        // Without a usable header the name is built from the document reference,
                        // e.g. reference 4711 gives 4711.pdf.
                        fileName = documents[0].reference + ".pdf";
                    }

                    // ////////////////////////////////////////////////////////////////////
                    // Actual downloading of the file to permanent document directory
                    // ////////////////////////////////////////////////////////////////////

                    /*
                     * Creating folder and file
                     */
                    File localFile = new File(getDocumentsDirPath(), fileName);
                    // The parent is the files directory; mkdirs runs only when that directory does
                    // not yet exist.
                    if (localFile.exists() == false) {
                        if(localFile.getParentFile().exists() == false) {
                            localFile.getParentFile().mkdirs();
                        }
                        localFile.createNewFile();
                    }

                    /*
                     * Download file...
                     */
                    // Both streams are closed when the copy ends or fails, which also releases the
                    // connection.
                    try (FileOutputStream fileOutput = new FileOutputStream(localFile);
                         InputStream inputStream = httpUrlRequest.getInputStream()) {
                        int bufferLength = 0;
                        byte[] buffer = new byte[1024];

                        // Copies in 1024-byte chunks until read reports end of stream with -1.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    }

                    // Save to SharedPreferences for future use
                    mSharedPreferences.edit()
                            .putString(doc.reference, fileName)
                            .apply();

                    return localFile;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, from a bad URL to an I/O error during the copy, ends up as a
                    // null result, which onPostExecute reports with the generic error dialog.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // Runs on the UI thread after the background work. The dialog is dismissed even when
                // the download failed and returned null; then no viewer opens and the error shows.
                mProgressDialog.dismiss();
                if (file != null) {
                    showFile(file);
                } else {
                    showSimpleInfoDialog(R.string.general_error_title, R.string.error_unknown);
                }
            }
        };
        // The task starts before the progress dialog exists; onPostExecute is posted to the UI
        // thread and so runs only after this method has returned and mProgressDialog is set.
        task.execute(doc);

        // Allow cancelling and respond by cancelling the executed AsyncTask
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog, for example with the back key, also cancels the task and
                // interrupts its thread, since cancel is called with true.
                onCurrentTaskCanceled();
                if( ! task.isCancelled()) { task.cancel(true); }
            }
        };
        mProgressDialog = new ProgressDialog(this, R.style.Theme_Base_ProgressDialog);
        mProgressDialog.setOnCancelListener(cancelListener);
        // Touches outside the dialog do not cancel it; only an explicit cancel reaches the
        // listener above.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        // The content view is replaced after show, so the dialog displays the fullscreen progress
        // layout instead of the default progress view.
        mProgressDialog.setContentView(R.layout.fullscreen_progress);
    }

    private void showFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // A content URI from the FileProvider is needed because other apps cannot open a file in
        // this app's private files directory directly.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.example.shop.provider", file);

        Log.d(TAG, "uri: " + uri.toString());

        intent.setDataAndType(uri, "application/pdf");
        // Putting the URI into the clip data as well lets the grant flags below apply to it for
        // the viewer app.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The viewer is not kept in the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The footer is checked by view identity first because its position lies beyond the
        // adapter's items.
        if(view == mFooterView) {
            mPageIndex++;
            loadOrdersFromWeb();
        }
        else if(mActiveAdapter.getItemViewType(position) == OrdersListAdapter.TYPE_ARTICLE) {
            final OrderArticle artOrder = (OrderArticle) mActiveAdapter.getItem(position);

            if(id == OrdersListAdapter.ACTION_ID_ORDER) {
                addToCart(artOrder);
            }
            else if(id == OrdersListAdapter.ACTION_ID_SHIPMENT) {
                showShipmentTracking(artOrder.deliveryNoteId);
            }
            else if(id == OrdersListAdapter.ACTION_UNIT_MEASUREMENT) {
                // Seeds the measurement values from the article's unit info and its item text,
                // then passes the list position so the result can be written back to the same row.
                UnitInfoValues values = new UnitInfoValues(artOrder.unitInfo);
                values.setValuesFromInfoText(artOrder.itemText);
                Intent intent = new Intent(this, UnitMeasurementActivity.class);
                intent.putExtra(UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES, values);
                intent.putExtra(UnitMeasurementActivity.EXTRA_LIST_POSITION, position);
                startActivityForResult(intent, REQUEST_SHOW_UNIT_MEASUREMENT);
            }
            else if (artOrder.hasParent()) {
                String parentId = artOrder.getParentId();

                CatalogLoader loader = new CatalogLoader(this);
                Article article = new Article();
                article.artId = artOrder.artId;
                article.path = artOrder.path;
                loader.loadCatalogEntryOfArticle(parentId, article);
            }

        }
        else if(mActiveAdapter.getItemViewType(position) == OrdersListAdapter.TYPE_ORDER) {
            // Reads through the list view's adapter, which handleOnResult and the radio group keep
            // equal to mActiveAdapter.
            Order order = (Order) mListView.getAdapter().getItem(position);
            OrderDocument[] documents = order.documents;

            // With more than one document the user chooses from a list; otherwise the first
            // document is requested straight away.
            if(documents.length > 1) {
                showDocumentsPopup(documents);
            }
            else {
                requestDocument(order.documents[0]);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are used only when the request code matches, the user confirmed, and both the
        // values and the list position came back.
        if (requestCode == REQUEST_SHOW_UNIT_MEASUREMENT && RESULT_OK == resultCode
                && data.hasExtra(UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES)
                && data.hasExtra(UnitMeasurementActivity.EXTRA_LIST_POSITION)) {
            Toast.makeText(OrdersActivity.this, "Did recieve measurement result", Toast.LENGTH_SHORT).show();
            UnitInfoValues values = data.getParcelableExtra(UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES);
            int position = data.getIntExtra(UnitMeasurementActivity.EXTRA_LIST_POSITION, -1);
            // The result is written into the order-again adapter at the returned position; a
            // position of -1 means the extra was unreadable and nothing changes.
            if (null != mExtraAdapter && position >= 0) {
                OrderArticle artOrder = (OrderArticle) mExtraAdapter.getItem(position);
                // The article's cart quantity becomes the product of the measured values, and its
                // memo text is replaced by the full text built from them.
                artOrder.cartCount = values.getProduct();
                artOrder.itemText = values.getFullMemoText();
                // Invalidating makes the list redraw the changed row with its new count and text.
                mExtraAdapter.notifyDataSetInvalidated();
            }
        }
    }

    private void addToCart(OrderArticle article) {
        // Locale.US keeps a dot as decimal separator whatever the device locale, so a count of 3.5
        // is sent as "3.50".
        final String count = String.format(Locale.US, "%.2f", article.cartCount);

        getCartManager().addToCart(this, new WebLoader(getRemoteDataLoader()) {

            @Override
            public void onResult(Response response) {
                // An optional server message, resolved from a resource id, is appended to the
                // standard confirmation text.
                String message = Utils.getStringResource(response.messageResId, OrdersActivity.this);
                String text = getString(R.string.article_added_to_cart);

                if(message != null)
                    text = text + " " +  message;

                Toast.makeText(OrdersActivity.this, text, Toast.LENGTH_LONG).show();
                // The badge is refreshed with an animation so the new cart size stands out.
                updateBadgeView(true);
            }

            @Override
            public void onError(Throwable cause, RemoteDataLoader.Request... requests) {
                BasicErrorHandler handler = new BasicErrorHandler(OrdersActivity.this);
                handler.setCause(cause);
                handler.setRequests(requests);
                Dialog dialog = handler.prepareDialog().create();
                dialog.show();
            }
        }, article.artId, count, article.itemText);
    }


    /**
     * Shows the cart's position count on the badge created in onCreate, or hides the badge when
     * the cart is empty.
     */
    private void updateBadgeView(boolean animated) {
        if(getResources().getBoolean(R.bool.module_cart_enabled)) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                ViewGroup cartButton = (ViewGroup) actionBar.getCustomView();
                ImageButton button = (ImageButton) cartButton.findViewById(R.id.button);
                // Relies on the tag set in onCreate; both places depend on the same cart module
                // flag.
                BadgeView badgeView = (BadgeView) button.getTag();
                int positions = getCartManager().getCartInfo().getPositions();
                if (positions > 0) {
                    badgeView.setText(String.valueOf(positions));
                    if (animated) {
                        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_in);
                        badgeView.show(animation);
                    } else {
                        badgeView.show();
                    }
                } else {
                    badgeView.setText("0");
                    badgeView.hide();
                }
            }
        }
    }

    private void showDocumentsPopup(final OrderDocument[] documents) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Descriptions are added in array order, so the position clicked in the dialog is also the
        // index into documents.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

        for (int i = 0; i < documents.length; i++) {
            arrayAdapter.add(documents[i].description);
        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int position) {
                requestDocument(documents[position]);
            }
        });
        builder.show();
    }

    private void showShipmentTracking(String deliveryNoteId) {
        // Looks up the shipments for the delivery note through the active adapter; when none are
        // found nothing happens.
        Shipment[] shipments = mActiveAdapter.getShipmentsByReference(deliveryNoteId);
        if(shipments != null && shipments.length > 0) {
            Log.w(TAG, "ShipmentInfoBuilder  start ------");
            // The tracking details are rendered to an HTML string and shown in the generic web
            // view screen, grouped under the orders navigation item with an empty title.
            ShipmentInfoBuilder infoBuilder = new ShipmentInfoBuilder(shipments, this);
            Log.w(TAG, "ShipmentInfoBuilder  ready!!!------");

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_HTML_STRING, infoBuilder.getHtml());
            intent.putExtra(EXTRA_NAVIGATION_CATEGORY, R.id.nav_item_orders);
            intent.putExtra(EXTRA_TITLE, "");
            startActivity(intent);
        }
    }
}
