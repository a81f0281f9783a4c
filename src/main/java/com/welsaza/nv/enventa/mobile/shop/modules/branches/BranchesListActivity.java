/*
 * Lists branches fetched from the server, with an empty-state text until data arrives. onCreate
 * builds the list and then starts a GetBranchesRequest. A result fills an ArrayAdapter whose rows
 * show each branch's toString. An error is handed to BasicErrorHandler, which shows a dialog.
 * Tapping a row opens the details screen, and the menu opens the map with all loaded branches.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.branches;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetBranchesRequest;

public class BranchesListActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "BranchesListActivity";

    private ListView mListView;

    private ArrayAdapter<Branch> mListAdapter;

    /**
     * Stays null until a successful result arrives; the map action then passes an empty list.
     */
    private Branch[] mBranches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUserInterface();
        loadBranchesFromWeb();
    }

    private void initUserInterface() {
        setNavigationItemId(R.id.nav_item_branchfinder);
        setContentView(R.layout.list_inverse);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        final TextView empty = ((TextView) findViewById(android.R.id.empty));
        empty.setText(R.string.empty_branches_list);
        mListView.setEmptyView(empty);
    }


    private void loadBranchesFromWeb() {
        GetBranchesRequest request = new GetBranchesRequest();
        // The anonymous loader routes a success to handleOnResult and a failure to the error
        // dialog.
        execute(new WebLoader(getRemoteDataLoader()) {

            @Override
            public void onResult(Response result) {
                handleOnResult(result);
            }

            @Override
            public void onError(Throwable cause, RemoteDataLoader.Request... requests) {
                final BasicErrorHandler errorHandler = new BasicErrorHandler(BranchesListActivity.this);
                errorHandler.setUseCase(R.string.usecase_get_banches);
                errorHandler.setCause(cause);
                errorHandler.setRequests(requests);

                errorHandler.prepareDialogAndRetryAndFinish(this, BranchesListActivity.this).show();
            }

        }, request);
    }

    private void handleOnResult(Response result) {
        // A response without branches leaves the list as it was, so the empty view stays visible.
        if (result.branches == null)
            return;

        mBranches = result.branches;
        updateList();
    }

    private void updateList() {
        // A new adapter is built over the array each time; rows show text1 from Branch.toString,
        // which is the city.
        mListAdapter = new ArrayAdapter<Branch>(this, R.layout.listitem_inverse_single_line, android.R.id.text1, mBranches);

        mListView.setAdapter(mListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_branch_list, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_show_map) {
            onShopMapPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onShopMapPressed() {
        final Intent intent = new Intent(this, BranchesMapActivity.class);
        // Converted because the map screen reads the extra as a parcelable ArrayList; a null array
        // becomes an empty list.
        intent.putExtra(BranchesMapActivity.EXTRA_BRANCHES, Branch.toArrayList(mBranches));
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This list has no header, so the position indexes the adapter directly.
        final Branch branch = mListAdapter.getItem(position);
        final Intent intent = new Intent(this, BranchesDetailsActivity.class);
        intent.putExtra(BranchesDetailsActivity.EXTRA_BRANCH, branch);
        startActivity(intent);
    }
}
