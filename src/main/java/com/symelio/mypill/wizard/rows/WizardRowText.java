/*
 * Binds a wizard row of a title and an EditText, and keeps value in step with the typed text.
 * getView installs the row itself as the EditText's single TextWatcher before setting the text.
 * afterTextChanged then stores each new text and forwards it to the listener.
 */
package com.symelio.mypill.wizard.rows;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;

public class WizardRowText 
	implements TextWatcher {
	
	static class ViewHolder {
        public TextView titleText;
        public EditText valueEditText;
        /**
         * The watcher currently attached to valueEditText, kept so the next bind can remove it. It
         * is null on a freshly inflated view.
         */
        public TextWatcher watcher;
    }
	
	private ViewHolder holder;
	private String text;
	private String value;
	private OnValueChangeListener valueChangeListener;

	public interface OnValueChangeListener {
        public void onValueChange(WizardRowText row, String newValue);
    }

    
	public WizardRowText(String text, String value, OnValueChangeListener valueChangeListener) {
		this.text = text;
		this.value = value;
		this.valueChangeListener = valueChangeListener;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        rowView = inflater.inflate(R.layout.wizard_row_text, parent, false);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.title_text);
	        ThemeColor.setTextAttributes(holder.titleText, ThemeColorCategory.App, false);
	        holder.valueEditText = (EditText) rowView.findViewById(R.id.value_edittext);
	        ThemeColor.setTextAttributes(holder.valueEditText, ThemeColorCategory.App, false);
	        
	        rowView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) rowView.getTag();
	    }

	    holder.titleText.setText(this.text);
	    // The watcher of the row that bound a reused view before is swapped for this one, so a
	    // view never has more than one.
	    holder.valueEditText.removeTextChangedListener(holder.watcher);
	    holder.watcher = this;
	    holder.valueEditText.addTextChangedListener(this);
	    // The watcher is added first, so this setText runs afterTextChanged and reports this row's
	    // value to the listener on every bind.
	    holder.valueEditText.setText(this.value);
	    
		return rowView;
	}

	/**
	 * Only afterTextChanged is used; the two earlier TextWatcher callbacks are left empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after each change to the text, so the listener is called on every edit, not just
		// when editing ends.
		value = s.toString();
		
		if (valueChangeListener != null) {
			valueChangeListener.onValueChange(this, value);
		}
	}

}
