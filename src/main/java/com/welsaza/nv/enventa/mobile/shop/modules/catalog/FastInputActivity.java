/*
 * Lets the user type or scan an article code and a quantity, looks the article up on the server
 * and returns it to the calling activity. onAddArticlePressed checks the article field, then a
 * GetArticleByEANRequest runs through a WebLoader; a found article with an id ends the activity
 * with RESULT_OK and the id and quantity as extras, while every other outcome shows a not-found
 * dialog and keeps the screen open. The result is preset to RESULT_CANCELED, so leaving any other
 * way reports cancellation. Scanning is reached through the navigation item and comes back in
 * onActivityResult, which only fills the article field.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ServerErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetArticleByEANRequest;
import com.welsaza.nv.enventa.mobile.shop.tracking.Flurry;

public class FastInputActivity extends AbstractNavigationActivity implements View.OnFocusChangeListener {
    
    /**
     * A string extra that stores an article's database id.
     */
    public static final String EXTRA_ARTICLE_ID = "extra.article.id";
    
    /**
     * A string extra that stores a quantity value.
     */
    public static final String EXTRA_QUANTITY = "extra.quantity";
    
    /**
     * Each input's tag holds its header view, set in initUserInterface and read by onFocusChange
     * and onAddArticlePressed.
     */
    private EditText mArticleInput;
    private EditText mQuantityInput;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUserInterface();
        
        // Set after the UI is built, so a back press or any exit without a found article reports
        // RESULT_CANCELED; handleOnSingleArticleFound overrides it.
        setResult(RESULT_CANCELED);
    }
    
    private void initUserInterface() {
        setNavigationItemId(R.id.nav_item_cart);
        setContentView(R.layout.fast_input);
        
        mArticleInput = (EditText) findViewById(R.id.articleName);
        // The header view is kept as the tag, so focus changes can highlight it without another
        // lookup.
        mArticleInput.setTag(findViewById(R.id.articleNameHeader));
        mArticleInput.setOnFocusChangeListener(this);
        
        mQuantityInput = (EditText) findViewById(R.id.quantity);
        mQuantityInput.setTag(findViewById(R.id.quantityHeader));
        mQuantityInput.setOnFocusChangeListener(this);
    }
    
    /**
     * {@inheritDoc}
     * 
     * Highlights the associated tool header.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The tag is cast to TextView, so every EditText using this listener must carry a TextView
        // header as its tag.
        if (v != null && v instanceof EditText) {
            TextView header = (TextView) v.getTag();
            header.setEnabled(hasFocus);
        }
    }
    
    public void onAddArticlePressed(View v) {
        // Only the article field is required; the quantity may be left empty and is passed on as
        // raw text.
        EditText[] inputs = { mArticleInput };
        
        for (EditText i : inputs) {
            Editable text = i.getText();
            
            if (TextUtils.isEmpty(text)) {
                // An empty field shakes itself and its header, takes focus and stops the submit;
                // the first empty field found wins.
                i.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                
                if (i.getTag() instanceof View) {
                    ((View) i.getTag()).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                }
                
                i.requestFocus();
                return;
            }
        }
        
        // The text is sent unchanged as the EAN to search for.
        String input = String.valueOf(mArticleInput.getText());
        doExecuteSearchByUserInput(input);
    }
    
    private void doExecuteSearchByUserInput(String input) {
        GetArticleByEANRequest request = new GetArticleByEANRequest(input);
        doExecuteSearchByRequest(request, input);
    }
    
    private void doExecuteSearchByRequest(RemoteDataLoader.Request request, final String userInput) {
        execute(new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response response) {
                Article article = response.article;
                // A response without an article counts as not found.
                if (article == null) {
                    handleOnNoArticlesFound(userInput);
                    return;
                }
                
                handleOnSingleArticleFound(article, userInput);
            }
            
            @Override
            public void onError(Throwable t, RemoteDataLoader.Request... requests) {
                // Only server error responses are logged as a failed fast input; other errors just
                // show the not-found dialog.
                if (t instanceof ServerErrorResponse) {
                    Flurry.Parameter input = new Flurry.Parameter(Flurry.Key.input, userInput);
                    Flurry.Parameter result = new Flurry.Parameter(Flurry.Key.result, false);
                    Flurry.logEvent(Flurry.Event.Cart_InvokedFastInput, input, result);
                }
                
                handleOnNoArticlesFound(userInput);
            }
        }, request);
    }
    
    private void handleOnSingleArticleFound(Article article, String userInput) {
        // An article without an id cannot be returned, so it is treated as not found and no
        // success is logged.
        if (!TextUtils.isEmpty(article.artId)) {
            
            Flurry.Parameter input = new Flurry.Parameter(Flurry.Key.input, userInput);
            Flurry.Parameter result = new Flurry.Parameter(Flurry.Key.result, true);
            Flurry.logEvent(Flurry.Event.Cart_InvokedFastInput, input, result);
            
            String articleId = article.artId;
            // The quantity is passed as the field's text, not parsed; an empty field yields an
            // empty string.
            String quantity = String.valueOf(mQuantityInput.getText());
            
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ARTICLE_ID, articleId);
            intent.putExtra(EXTRA_QUANTITY, quantity);
            // Replaces the RESULT_CANCELED set in onCreate and closes the screen.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            handleOnNoArticlesFound(userInput);
        }
    }
    
    private void handleOnNoArticlesFound(@SuppressWarnings("unused") String userInput) {
        // The dialog is built from BasicErrorHandler's prepared dialog with the not-found message;
        // the activity stays open for another try.
        AlertDialog.Builder dialogBuilder = new BasicErrorHandler(this).prepareDialog();
        dialogBuilder.setMessage(R.string.article_not_found);
        
        dialogBuilder.show();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_fast_input, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        int id = item.getItemId();
        if (R.id.menu_scan_barcode == id) {
            // The scan menu item reuses the navigation handler for the scan item instead of
            // starting a scan itself.
            onNavigationItemSelected(R.id.nav_item_scan_barcode);
            
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes go to the superclass untouched.
        if (requestCode != IntentIntegrator.REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        
        if (RESULT_OK == resultCode) {
            // A cancelled scan or a missing result leaves the fields unchanged; a scanned code
            // fills the article field and moves focus to the quantity without starting the search.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                String barcode = scanResult.getContents();
                
                mArticleInput.setText(barcode);
                mQuantityInput.requestFocus();
            }
        }
    }
    
}
