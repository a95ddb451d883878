/*
 * A check box preference that formats its summary through a cached span builder and shows a lock
 * icon on keys in the locked-features set. For those keys, a click opens the upgrade view instead
 * of toggling the box.
 */
package com.symelio.mypill.generic.prefcontrols;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.settings.SettingsActivity;

public class CustomCheckBoxPreference extends CheckBoxPreference {
    /**
     * Reformats only when the superclass returns a different summary instance.
     */
    SpannableResultHolder spannableHolder = new SpannableResultHolder();

	public CustomCheckBoxPreference(Context ctxt) {
		this(ctxt, null);
	}

    public CustomCheckBoxPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
    }

    public CharSequence getSummary() {
        return spannableHolder.getValue(super.getSummary());
    }

    @Override
    protected void onBindView(View view) {
        //show locker
        ImageView lockIcon = (ImageView)view.findViewById(R.id.lock_icon);
        if(lockIcon != null) {
            lockIcon.setVisibility(isUnpurchased() ? View.VISIBLE : View.INVISIBLE);
        }

        //change checkbox visibility
        CheckBox checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);
        // Visibility is forced before super.onBindView binds the checked state. The lock icon,
        // like the check box, is optional in the row layout.
        if(checkBox != null) {
            //set checkbox visible always
            checkBox.setVisibility(View.VISIBLE);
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
    protected void onClick() {
        // A locked key leaves the checked value and the stored preference untouched.
        if (isLocked())
            UpgradeService.getInstance().showUpgradeView(getContext());
        else
            super.onClick();
    }
}
