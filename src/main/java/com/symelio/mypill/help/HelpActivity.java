/*
 * Shows the app's help screen as a list built from a data provider that reads a raw resource,
 * under a navigation bar. Services are set up with this activity before the layout is used, and
 * they are told when it resumes and when another activity returns a result. A click on a list
 * entry is passed to the row object held in the clicked view's tag. The activity listens for
 * purchases between onResume and onStop and rebuilds the whole list when a purchase finishes.
 */
package com.symelio.mypill.help;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.generic.PurchaseListener;
import com.symelio.mypill.generic.controls.NavigationBar;
import com.symelio.mypill.logic.ServiceManager;
import com.bravomex.Bravomex;
import com.bravomex.info.DataProvider;

public class HelpActivity extends ListActivity implements AdapterView.OnItemClickListener, PurchaseListener {
    @SuppressWarnings("unused")
    private static final String TAG = HelpActivity.class.getSimpleName();

    private NavigationBar navigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        ServiceManager.getInstance().initServices(this);
        ViewGroup root = (ViewGroup) findViewById(R.id.help_root);
        navigationBar = new NavigationBar(this, root, R.string.Help);
        loadListAdapter();
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceManager.getInstance().activityResumed(this);
        // Paired with the unregister call in onStop, so purchase callbacks only reach this
        // activity while it is between resume and stop.
        UpgradeService.getInstance().registerPurchaseListener(this);
    }

    @Override
    protected void onStop() {
        UpgradeService.getInstance().unregisterPurchaseListener(this);

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only views built by ListRow carry a ListRow.ViewHolder tag; header views carry
        // ListHeader's holder and fail the instanceof check, so clicks on section titles do
        // nothing.
        if (view.getTag() != null && view.getTag() instanceof ListRow.ViewHolder) {
            ListRow.ViewHolder holder = (ListRow.ViewHolder) view.getTag();
            holder.row.onClick();
        }
    }

    private void loadListAdapter() {
        // The list content is read from the raw resource through the data provider, and
        // ListAdapter.createAdapter turns it into list items.
        DataProvider dataProvider = Bravomex.getInstance().createInfoDataProvider(this, R.raw.olinappinfo);
        ListAdapter listAdapter = ListAdapter.createAdapter(this, dataProvider);
        setListAdapter(listAdapter);
    }

    @Override
    public void billingPurchaseCompleted(boolean success) {
        // The list is rebuilt whether or not the purchase succeeded.
        loadListAdapter();
    }
}
