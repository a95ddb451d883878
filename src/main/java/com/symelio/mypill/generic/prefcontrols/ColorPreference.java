/*
 * Lets the user pick a color in a dialog and stores it as the decimal string of its int value, so
 * opaque red (0xFFFF0000) is stored and shown as "-65536". onSetInitialValue loads the int into
 * value, and onCreateDialogView inflates the dialog and finds the picker. onBindDialogView then
 * seeds the picker from value, and onDialogClosed copies the picked color back and persists it.
 * The framework creates the dialog view before binding it, so picker is set by the time the later
 * callbacks use it. Keys in the locked-features set open the upgrade view instead of the dialog.
 */
package com.symelio.mypill.generic.prefcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.settings.SettingsActivity;
import com.larswerkman.holocolorpicker.ColorPicker;

public class ColorPreference extends CustomDialogPreference {
    /**
     * Assigned in onCreateDialogView and null until a dialog has been built.
     */
    private ColorPicker picker = null;
    /**
     * Current color as an int; both the row swatch and the summary read it.
     */
    private int value = 0;

	public ColorPreference(Context ctxt) {
		this(ctxt, null);
	}

	public ColorPreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

    /**
     * Resource id of the optional label text; 0 means no usable desc attribute was found.
     */
    private int descText = 0;

	public ColorPreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);

        //extracting desc attribute from xml
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            if("desc".equalsIgnoreCase(attr))
            {
                descText = attrs.getAttributeResourceValue(i, 0);
            }
        }

        //set button texts
        setPositiveButtonText(R.string.OK);
		setNegativeButtonText(R.string.Cancel);
	}

    @SuppressLint("InflateParams")
	@Override
	protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pref_color_dialog, null);
        picker = (ColorPicker)view.findViewById(R.id.color_picker);

        if(descText != 0)
        {
            TextView label = (TextView)view.findViewById(R.id.text_label);
            label.setText(descText);
        }
        return view;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setColor(value);
        picker.setOldCenterColor(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			value = picker.getColor();
			// value and summary already hold the new color even when the change listener rejects
			// it; only persisting and notifying depend on the listener's answer.
			setSummary(getSummary());
			if (callChangeListener(value)) {
				persistString(String.valueOf(value));
                notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		return (typedArray.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With restoreValue, the persisted string wins and the default serves only as its
		// fallback. With no default, the led_default color resource is used. A persisted or
		// default string that is not a decimal integer makes parseInt throw NumberFormatException.
		if (restoreValue) {
			if (defaultValue==null) {
                int intVal = getContext().getResources().getColor(R.color.led_default);
				value = Integer.parseInt(getPersistedString(String.valueOf(intVal)));
			} else {
				value = Integer.parseInt(getPersistedString((String) defaultValue));
			}
		} else { 
			if (defaultValue==null) {
                value = getContext().getResources().getColor(R.color.led_default);
			} else {
				value = Integer.parseInt((String)defaultValue);
			}
		}
		setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary() {
		return (String.valueOf(value));
	}

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View v = view.findViewById(R.id.selected_color);
        v.setBackgroundColor(value);
        // A disabled preference hides the swatch but keeps its space in the row.
        v.setVisibility(this.isEnabled() ? View.VISIBLE : View.INVISIBLE);

        ImageView lockIcon = (ImageView)view.findViewById(R.id.lock_icon);
        if(lockIcon != null) {
            lockIcon.setVisibility(isUnpurchased() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected boolean isLocked()
    {
        return hasKey() && SettingsActivity.LOCKED_FEATURES_KEYS.contains(getKey());
    }

    @Override
    protected boolean isUnpurchased()
    {
        return hasKey() && SettingsActivity.LOCKED_FEATURES_KEYS.contains(getKey());
    }

    @Override
    protected void showDialog(Bundle paramBundle) {
        if (isLocked())
            UpgradeService.getInstance().showUpgradeView(getContext());
        else
            super.showDialog(paramBundle);
    }
}
