/*
 * Binds a welcome row with a title and an optional subtitle into a view, and inflates a new view
 * only when convertView lacks this class's ViewHolder tag.
 */
package com.symelio.mypill.wizard.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;

public class WizardRowWelcome {

	static class ViewHolder {
        public TextView titleText;
        public TextView subTitleText;
    }
	
	private ViewHolder holder;
	private String titleText;
	private String subTitleText;

	public WizardRowWelcome(String titleText, String subTitleText) {
		this.titleText = titleText;
		this.subTitleText = subTitleText;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        rowView = inflater.inflate(R.layout.wizard_row_welcome, parent, false);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.welcome_title_label);
	        ThemeColor.setTextAttributes(holder.titleText, ThemeColorCategory.App, false);
	        holder.subTitleText = (TextView) rowView.findViewById(R.id.welcome_text_label);
	        ThemeColor.setTextAttributes(holder.subTitleText, ThemeColorCategory.App, false);
	        rowView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) rowView.getTag();
	    }

	    // The title is set on every bind and has no null case, unlike the subtitle.
	    holder.titleText.setText(this.titleText);
	    // A null subtitle hides its view with GONE, so it takes no space. Otherwise the view is
	    // made visible again, because a reused view may have been hidden by an earlier bind.
	    if (this.subTitleText != null) {
	    	holder.subTitleText.setText(this.subTitleText);
	    	holder.subTitleText.setVisibility(View.VISIBLE);
	    } else {
	    	holder.subTitleText.setVisibility(View.GONE);
	    }
	    
	    
		return rowView;
	}

}
