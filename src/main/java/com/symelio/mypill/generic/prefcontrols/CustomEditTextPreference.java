/*
 * An edit-text preference whose summary passes through a cached span builder and whose row shows a
 * lock icon for keys in the locked-features set. For those keys, opening the edit dialog shows the
 * upgrade view instead.
 */
package com.symelio.mypill.generic.prefcontrols;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.settings.SettingsActivity;

public class CustomEditTextPreference extends EditTextPreference {
    /**
     * Keeps the last summary instance and its formatted result, so repeated getSummary calls with
     * an unchanged summary reuse it.
     */
    SpannableResultHolder spannableHolder = new SpannableResultHolder();

	public CustomEditTextPreference(Context ctxt) {
		this(ctxt, null);
	}

    public CustomEditTextPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
    }

    public CharSequence getSummary() {
        return spannableHolder.getValue(super.getSummary());
    }

    @Override
    protected void onBindView(View view) {
        ImageView lockIcon = (ImageView)view.findViewById(R.id.lock_icon);
        // The icon is optional; rows without it skip this step.
        if(lockIcon != null) {
            lockIcon.setVisibility(isUnpurchased() ? View.VISIBLE : View.INVISIBLE);
        }
        super.onBindView(view);
    }

    protected boolean isLocked()
    {
        return hasKey() && SettingsActivity.LOCKED_FEATURES_KEYS.contains(getKey());
    }

    protected boolean isUnpurchased()
    {
        return hasKey() && SettingsActivity.LOCKED_FEATURES_KEYS.contains(getKey());
    }

    @Override
    protected void showDialog(Bundle paramBundle) {
        // The edit field is never shown for a locked key, so its stored text cannot change there.
        if (isLocked())
            UpgradeService.getInstance().showUpgradeView(getContext());
        else
            super.showDialog(paramBundle);
    }
}
