/*
 * Binds a fixed wizard row of a title, a description and an image resource into a view, and
 * inflates a new view only when convertView lacks this class's ViewHolder tag.
 */
package com.symelio.mypill.wizard.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;

public class WizardRowPaidFeature {

	static class ViewHolder {
        public TextView titleText;
        public TextView descText;
        public ImageView imageView;
    }
	
	private ViewHolder holder;
	private String text;
	private String value;
	private int imageResId;

	public WizardRowPaidFeature(String text, String value, int imageResId) {
		this.text = text;
		this.value = value;
		this.imageResId = imageResId;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        rowView = inflater.inflate(R.layout.wizard_paid_feature, parent, false);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.title_text);
	        ThemeColor.setTextAttributes(holder.titleText, ThemeColorCategory.App, false);
	        holder.descText = (TextView) rowView.findViewById(R.id.desc_text);
	        ThemeColor.setTextAttributes(holder.descText, ThemeColorCategory.App, false);
	        holder.imageView = (ImageView) rowView.findViewById(R.id.image_view);
	        
	        rowView.setTag(holder);
	    }
	    else {
	        // holder is reassigned on every bind, so it points at the view this row bound last.
	        holder = (ViewHolder) rowView.getTag();
	    }

	    
	    // All three values are written on every bind, because a reused view still shows the
	    // previous row's content.
	    holder.titleText.setText(this.text);
	    holder.descText.setText(this.value);
	    holder.imageView.setImageResource(this.imageResId);
	    
		return rowView;
	}

}
