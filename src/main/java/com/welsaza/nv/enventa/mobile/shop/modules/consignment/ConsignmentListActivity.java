/*
 * Lists stored consignments and starts new ones from a barcode scan. A scan button in the action
 * bar launches the ZXing scanner, and a returned code opens ConsignmentEditActivity with the EAN.
 * When that screen finishes, the list is reloaded from ConsignmentManager.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.consignment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentManager;

public class ConsignmentListActivity extends AbstractNavigationActivity {

    private ConsignmentListAdapter mAdapter;
    private ListView mListView;


    /**
     * Request code for the edit screen. Any return under this code reloads the list, whatever the
     * result code.
     */
    public static final int REQUEST_LIST_REFRESH = 100;

    private static final String TAG = "ConsignmentActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        setNavigationItemId(R.id.nav_item_consignment);

        // Creates the shared ConsignmentManager before initUI, because the adapter reads from it
        // in its constructor.
        ConsignmentManager.createInstance(this);

        initUI();


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);

        // Custom action bar view that holds the scan button.
        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_consignment, null);

        Button scanView = (Button) v.findViewById(R.id.buttonScan);
        scanView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestScan();
            }

        });

        actionBar.setCustomView(v);

    }

    private void requestScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // These texts feed the dialog the integrator shows when no scanner app is available.
        integrator.setTitleByID(R.string.install_barcode_scanner_title);
        integrator.setMessageByID(R.string.install_barcode_scanner_message);
        integrator.setButtonYesByID(R.string.yes);
        integrator.setButtonNoByID(R.string.no);
        integrator.initiateScan();
    }

    private void initUI() {
        setContentView(R.layout.consignment_list);

        mListView = (ListView) findViewById(android.R.id.list);
        mAdapter = new ConsignmentListAdapter(this);
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Context context = getApplicationContext();

        // Scanner results are handled here and return early, so they never reach super. A
        // cancelled scan or a null result does nothing.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {

                    String ean = result.getContents();
                    startConsignmentEdit(ean);
                }
            }
            return;

        } else if(requestCode == REQUEST_LIST_REFRESH) {
            Toast.makeText(context, "Refreshing list", Toast.LENGTH_SHORT).show();
            // The reload picks up items that the edit screen added to ConsignmentManager.
            mAdapter.reloadData();
        }

        super.onActivityResult(requestCode, resultCode, intent);

    }


    private void startConsignmentEdit(String ean) {
        Intent intent = new Intent(ConsignmentListActivity.this, ConsignmentEditActivity.class);
        intent.putExtra(ConsignmentEditActivity.EXTRA_ARTICLE_EAN, ean);
        // Starting for a result means that returning triggers the REQUEST_LIST_REFRESH branch in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_LIST_REFRESH);
    }

}
