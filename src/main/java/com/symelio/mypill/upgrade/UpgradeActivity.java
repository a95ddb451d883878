/*
 * Hosts the upgrade screen. It starts ServiceManager services, builds an UpgradeViewController
 * from the activity's own inflater, and fills the layout's list with the controller's ListAdapter
 * rows. The controller's delegate finishes the activity when it calls close. Resume events and
 * activity results are passed on to ServiceManager.
 */
package com.symelio.mypill.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.symelio.mypill.R;
import com.symelio.mypill.logic.ServiceManager;
import com.bravomex.Utils;

/**
 * An activity that hosts an upgrade view...
 * 
 *
 */
public class UpgradeActivity extends Activity {
	
	private UpgradeViewController vc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);
		// With a null parent, inflate returns the inflated layout root itself, which then becomes
		// the whole content view.
		vc = new UpgradeViewController(this, getLayoutInflater(), null, new UpgradeViewControllerDelegate());
		setContentView(vc.rootView);
		
		// A failure while building the adapter, such as reading the review file, is only logged,
		// so the screen still opens with its buttons but without the list.
		try {
			ListView listView = (ListView)vc.rootView.findViewById(R.id.listview);
			if (listView != null) {
				ListAdapter adapter = new UpgradeViewController.ListAdapter(getLayoutInflater(), getResources(), this);
				listView.setAdapter(adapter);
			}
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ServiceManager.getInstance().activityResumed(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
	
	private class UpgradeViewControllerDelegate implements UpgradeViewController.Delegate {
		@Override
		public void close() {
			
			finish();
		}		
	}
}
