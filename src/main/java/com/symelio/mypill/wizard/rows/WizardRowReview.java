/*
 * Binds a review row: a bold title, the review text followed by the username in parentheses, and
 * five star images filled from the left according to a star count. The view and its tag holder are
 * built only when convertView lacks this class's ViewHolder. Every other bind just rewrites the
 * texts and star images.
 */
package com.symelio.mypill.wizard.rows;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;

public class WizardRowReview {

	static class ViewHolder {
        public TextView titleText;
        public TextView descText;
        public ImageView[] stars;
    }
	
	private ViewHolder holder;
	private String text;
	private String value;
	private int stars;
	private int starResId;
	private int starOffResId;
	private String username;

	public WizardRowReview(String text, String value, String username, int stars, int starResId, int starOffResId) {
		this.text = text;
		this.value = value;
		this.stars = stars;
		this.starResId = starResId;
		this.starOffResId = starOffResId;
		this.username = username;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        rowView = inflater.inflate(R.layout.wizard_row_review, parent, false);
	        // The background colour is set only at inflation, and a reused view keeps it from its
	        // first bind.
	        rowView.setBackgroundColor(0xfff6fafb);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.title_text);
	        ThemeColor.setTextFont(holder.titleText);
	        holder.descText = (TextView) rowView.findViewById(R.id.desc_text);
	        ThemeColor.setTextFont(holder.descText);
	        holder.stars = new ImageView[5];
	        holder.stars[0] = (ImageView) rowView.findViewById(R.id.star1);
	        holder.stars[1] = (ImageView) rowView.findViewById(R.id.star2);
	        holder.stars[2] = (ImageView) rowView.findViewById(R.id.star3);
	        holder.stars[3] = (ImageView) rowView.findViewById(R.id.star4);
	        holder.stars[4] = (ImageView) rowView.findViewById(R.id.star5);
	        
	        rowView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) rowView.getTag();
	    }

	    SpannableString spanString = new SpannableString(this.text);
	    // The bold span covers the whole title.
	    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
	    
	    holder.titleText.setText(spanString);

	    String desc = this.value + " (" + this.username + ")";
	    SpannableString spanString1 = new SpannableString(desc);
	    // Greys everything after the review text. For value "Great" and username "user1", the text
	    // is "Great (user1)" and the grey span runs from index 5, covering " (user1)".
	    spanString1.setSpan(new ForegroundColorSpan(0xffaaaaaa), value.length(), spanString1.length(), 0);
	    
	    holder.descText.setText(spanString1);
	    

	    for (int i = 0; i < this.stars; i++) {
	    	holder.stars[i].setImageResource(this.starResId);
	    }
	    // Each icon from index stars onward gets the off image, so a reused view keeps no filled
	    // stars from a higher-rated review. With stars 3, icons 0-2 are filled and icons 3-4 are
	    // off.
	    for (int i = this.stars; i < holder.stars.length; i++) {
	    	holder.stars[i].setImageResource(this.starOffResId);
	    }
	    
		return rowView;
	}

}
