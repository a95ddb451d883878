/*
 * Shows a ringtone row with a label and the current ringtone's display name. A click on the row or
 * on its value asks WizardFragment's static activity listener to start ringtone selection, passing
 * the current URI as a string. The chosen ringtone comes back through setChosenRingtone, which
 * stores it, updates the shown name and reports the URI string to the listener. The row inflates
 * the time row layout for its title and value texts.
 */
package com.symelio.mypill.wizard.rows;

import android.app.Fragment;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.wizard.WizardFragment;

import java.util.Calendar;

public class WizardRowRingtone implements View.OnClickListener {

	static class ViewHolder {
        public TextView titleText;
        public TextView valueText;
    }
	
	private ViewHolder holder;
	private String text;
	/**
	 * Must be non-null whenever onClick or setChosenRingtone runs, as both call toString on it.
	 */
	private Uri value;
	private String valueText;
	private OnValueChangeListener valueChangeListener;
	private Fragment fragment;

    private Calendar calendar = TimeLogic.getCalendar();

    public interface OnValueChangeListener {
        public void onValueChange(WizardRowRingtone row, String newValue);
    }

	public WizardRowRingtone(String text, Uri value, String valueText, OnValueChangeListener valueChangeListener, Fragment fragment) {
		this.text = text;
		this.value = value;
		this.valueText = valueText;
		this.valueChangeListener = valueChangeListener;
		this.fragment = fragment;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        rowView = inflater.inflate(R.layout.wizard_row_time, parent, false);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.title_text);
	        ThemeColor.setTextAttributes(holder.titleText, ThemeColorCategory.App, false);
	        holder.valueText = (TextView) rowView.findViewById(R.id.value_text);
	        ThemeColor.setTextAttributes(holder.valueText, ThemeColorCategory.App, false);
	        
	        rowView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) rowView.getTag();
	    }

	    // Both the value text and the whole row open the picker, set on every bind so a reused view
	    // opens it for this row.
	    holder.valueText.setOnClickListener(this);
	    rowView.setOnClickListener(this);
	    holder.titleText.setText(this.text);
	    holder.valueText.setText(this.valueText);
	    
		return rowView;
	}

	@Override
	public void onClick(View v) {
		// Passes the stored URI to the selection request as a string.
		WizardFragment.wizardActivityListener.fireRingtoneSelectionIntent(value.toString());
	}

	/**
	 * Writes into holder, so getView must have run first. The listener receives the URI as a
	 * string, not as a Uri.
	 */
	public void setChosenRingtone(Uri value, String valueText) {
		this.value = value;
		this.valueText = valueText;

		holder.valueText.setText(this.valueText);
	    
		if (valueChangeListener != null) {
			valueChangeListener.onValueChange(this, value.toString());
		}
	}

}
