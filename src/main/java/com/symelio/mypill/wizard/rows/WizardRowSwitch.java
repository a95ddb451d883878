/*
 * Binds a wizard row with a title and a ToggleButton that holds a boolean. Each change of the
 * button's checked state, whether from the user or from setChecked during a bind, is stored in
 * value and passed to the listener.
 */
package com.symelio.mypill.wizard.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;

public class WizardRowSwitch
	implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG = WizardRowNumberPicker.class.getSimpleName();
	
	/**
	 * Points at the view this row bound last and is reassigned on every bind.
	 */
	private ViewHolder holder;
	private String text;
	/**
	 * Starts from the constructor and is then updated by every checked change the row receives.
	 */
	private boolean value;
	private OnValueChangeListener valueChangeListener;

	public interface OnValueChangeListener {
		public void onValueChange(WizardRowSwitch row, boolean newValue);
	}

	static class ViewHolder {
        public TextView titleText;
        public ToggleButton toggleSwitch;
    }

	
	public WizardRowSwitch(String text, boolean value, OnValueChangeListener valueChangeListener) {
		this.text = text;
		this.value = value;
		this.valueChangeListener = valueChangeListener;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        // A new view is inflated only when convertView lacks this class's ViewHolder tag.
	        rowView = inflater.inflate(R.layout.wizard_row_switch, parent, false);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.title_text);
	        ThemeColor.setTextAttributes(holder.titleText, ThemeColorCategory.App, false);
	        holder.toggleSwitch = (ToggleButton) rowView.findViewById(R.id.toggleswitch);
	        rowView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) rowView.getTag();
	    }

	    holder.titleText.setText(this.text);
	    // Set on every bind, so a reused view reports to this row. setChecked calls
	    // onCheckedChanged when the state differs, so binding a reused view can report this row's
	    // own value to the listener.
	    holder.toggleSwitch.setOnCheckedChangeListener(this);
	    holder.toggleSwitch.setChecked(this.value);
	    
		return rowView;
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The stored value is replaced before the listener is called. With a null listener the
		// change is only kept.
		value = isChecked;

		if (valueChangeListener != null) {
			valueChangeListener.onValueChange(this, value);
		}
    }
}
