package com.symelio.mypill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;

/**
 * The launcher. With a password set it asks for it and opens the pack screen only on the right
 * one; without a password it opens the pack screen at once.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	private EditText passwordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);

		// The same test as ReminderLogic.getOpenAppClass: an empty password means no protection.
		if (TextUtils.isEmpty(SettingsAttribute.Password.getString(this))) {
			openPacks();
			return;
		}

		setContentView(R.layout.main_password);
		passwordText = (EditText) findViewById(R.id.main_password_text);
		findViewById(R.id.main_password_button).setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		String entered = passwordText.getText().toString();
		if (entered.equals(SettingsAttribute.Password.getString(this))) {
			openPacks();
		} else {
			Log.d(Utils.getLogTag(this), "Wrong password entered");
			passwordText.setText("");
			Toast.makeText(this, R.string.main_password_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	private void openPacks() {
		startActivity(new Intent(this, PackActivity.class));
		finish();
	}
}
