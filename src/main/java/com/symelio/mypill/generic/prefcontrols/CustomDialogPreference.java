/*
 * An abstract dialog preference base that adds lock handling. Rows bound for keys in the
 * locked-features set show a lock icon, and opening the dialog for such a key shows the upgrade
 * view instead.
 */
package com.symelio.mypill.generic.prefcontrols;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.settings.SettingsActivity;

public abstract class CustomDialogPreference extends DialogPreference {

    protected CustomDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected CustomDialogPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        ImageView lockIcon = (ImageView)view.findViewById(R.id.lock_icon);
        // Layouts without a lock_icon view skip this step.
        if(lockIcon != null) {
            lockIcon.setVisibility(isUnpurchased() ? View.VISIBLE : View.INVISIBLE);
        }
        super.onBindView(view);
    }

    protected boolean isLocked()
    {
        // A preference with no key is never locked, because hasKey is tested first.
        return hasKey() &&  SettingsActivity.LOCKED_FEATURES_KEYS.contains(getKey());
    }

    protected boolean isUnpurchased()
    {
        return hasKey() &&  SettingsActivity.LOCKED_FEATURES_KEYS.contains(getKey());
    }

    @Override
    protected void showDialog(Bundle paramBundle) {
        // ColorPreference overrides this method with the same check before delegating here.
        if (isLocked())
            UpgradeService.getInstance().showUpgradeView(getContext());
        else
            super.showDialog(paramBundle);
    }
}
