/*
 * Lets the user type a search term in an action bar field and shows the stored search history
 * while the field is empty, or server suggestions fetched as they type. Each non-empty text change
 * cancels the still-running LiveSearchLoadingTask and starts a new one, whose result replaces the
 * list adapter on the UI thread. Picking a history line or a suggestion, the search menu item and
 * an editor action all go through doSearchFor. doSearchFor records the term in SearchHistory and
 * opens ProductSearchActivity with it. mListView holds either the history adapter or a
 * LiveSearchResultsAdapter, and handlers check which one is current.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;
import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.ErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetLiveSearchRequest;

import java.io.IOException;

/**
 * Activity that shows available search terms/ as a dropdown when a users types in a search term.
 *
 */
public class LiveSearchActivity extends AbstractNavigationActivity implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private static final String TAG = "LiveSearchActivity";
    private EditText mSearchInput;
    private ListView mListView;
    private View mProgressIndicator;
    /**
     * Shared by the history adapter and doSearchFor, so terms searched from here appear in the
     * history list once that adapter is refreshed.
     */
    private SearchHistory mSearchHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initUserInterface because the history adapter set at the end of it reads
        // from this instance.
        mSearchHistory = new SearchHistory(this);
        initUserInterface();
    }

    private void initUserInterface() {
        setNavigationItemId(R.id.nav_item_search_article);
        setContentView(R.layout.list);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        // The list must be able to take focus so that focus can move away from the search field.
        mListView.setFocusable(true);
        mListView.setFocusableInTouchMode(true);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down while the list lacks focus hides the keyboard and moves focus
                // to the list; once the list has focus, touches pass straight through. Returning
                // false leaves scrolling and item clicks to the list itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !mListView.hasFocus()) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                    mListView.requestFocus();
                }
                return false;
            }
        });

        // The search field and progress indicator live in this custom action bar view, so
        // mSearchInput and mProgressIndicator are only valid after it is inflated.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.collapsible_edittext);
        View customActionBarView = actionBar.getCustomView();

        mSearchInput = customActionBarView.findViewById(R.id.searchInput);
        mProgressIndicator = customActionBarView.findViewById(android.R.id.progress);

        mSearchInput.addTextChangedListener(this);
        mSearchInput.setOnEditorActionListener(this);

        // Focus is requested through the message queue so it happens after the action bar view set
        // up above is in place, not in the middle of onCreate.
        mSearchInput.post(new Runnable() {

            public void run() {
                mSearchInput.requestFocus();
            }
        });

        // Starts with the history, the same list that comes back whenever the field is emptied.
        setSearchHistoryListAdapter();
    }

    private void setSearchHistoryListAdapter() {
        SearchHistoryListAdapter adapter = new SearchHistoryListAdapter(mSearchHistory);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // Refreshes whichever adapter is current, e.g. the history after returning from a search
        // that added an entry.
        super.onResume();
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the field so later text changes start no new loading tasks,
        // and cancels the one still running.
        mSearchInput.removeTextChangedListener(this);
        if (mOngoingTask != null) mOngoingTask.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_livesearch, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_search_product == item.getItemId()) {
            doSearchFor(mSearchInput.getText().toString());
            return true;
        } else if (android.R.id.home == item.getItemId()) {
            // The home button acts like tapping the list: it hides the keyboard and focuses the
            // list, then still falls through to the superclass handling.
            if (!mListView.hasFocus()) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                mListView.requestFocus();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    
    public void afterTextChanged(Editable s) {
        if (s == null || s.length() == 0) {
            setSearchHistoryListAdapter();
        } else {
            doRefreshSearchSuggestions(s.toString());
        }
    }

    /**
     * The single suggestion task allowed to run; replaced on every non-empty text change.
     */
    private LiveSearchLoadingTask mOngoingTask;

    private void doRefreshSearchSuggestions(String query) {
        if (mOngoingTask != null) {
            // cancel(true) may interrupt the background load, and a canceled task ends in
            // onCancelled instead of onPostExecute, so its stale suggestions never reach the list.
            mOngoingTask.cancel(true);
            mOngoingTask = null;
        }
        mOngoingTask = new LiveSearchLoadingTask();
        mOngoingTask.execute(query);
    }

    private class LiveSearchLoadingTask extends AsyncTask<String, Object, LiveSearchEntry[]> {

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected LiveSearchEntry[] doInBackground(String... params) {
            String query = params[0];
            GetLiveSearchRequest request = new GetLiveSearchRequest(query);
            RemoteDataLoader dataLoader = getRemoteDataLoader();
            try {
                // Network, contract and server errors all turn into null, which onPostExecute
                // treats as keeping the current list.
                return dataLoader.load(request).liveSearch;
            } catch (IOException | DataContractException | ErrorResponse e) {
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }

        @Override
        protected void onPostExecute(LiveSearchEntry[] result) {
            showProgress(false);
            // Null results and tasks canceled late leave the list as it is.
            if (!isCancelled() && result != null) {
                setListData(result);
                // If the field was cleared while the request ran, the history adapter set by
                // afterTextChanged stays instead of being replaced with outdated suggestions.
                if (mSearchInput.getText().length() > 0) {
                    LiveSearchResultsAdapter adapter = new LiveSearchResultsAdapter();
                    adapter.setEntries(result);
                    mListView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Changes the entries only when the suggestion adapter is already showing; with the history
     * adapter it does nothing.
     */
    private void setListData(LiveSearchEntry[] liveSearch) {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof LiveSearchResultsAdapter) {
            ((LiveSearchResultsAdapter) adapter).setEntries(liveSearch);
        }
    }

    private void showProgress(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mProgressIndicator.setVisibility(visibility);
    }

    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = mListView.getAdapter();
        // The item type depends on the current adapter. A String is used as the term directly, and
        // a LiveSearchEntry contributes its query. Anything else gives null, which doSearchFor
        // ignores.
        Object selectedItem = adapter.getItem(position);
        String query;
        if (selectedItem instanceof String) {
            query = (String) selectedItem;
        } else if (selectedItem instanceof LiveSearchEntry) {
            query = ((LiveSearchEntry) selectedItem).query;
        } else {
            query = null;
        }
        doSearchFor(query);
    }

    private void doSearchFor(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // The term is stored before the results screen opens, so the history shows it after
        // returning here, via onResume.
        mSearchHistory.addEntry(query);
        Intent searchIntent = new Intent(this, ProductSearchActivity.class);
        searchIntent.putExtra(ProductSearchActivity.EXTRA_SEARCH_TERM, query);
        startActivity(searchIntent);
    }

    
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action runs the search with the current text and is reported as handled;
        // of a key's down and up events only the up runs it, so one Enter searches once.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) doSearchFor(mSearchInput.getText().toString());
        return true;
    }
}
