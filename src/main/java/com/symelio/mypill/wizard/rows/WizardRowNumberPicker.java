/*
 * Drives one wizard row in which a SeekBar picks an integer between minValue and maxValue. getView
 * inflates or reuses the row view, styles it and places the thumb for the current value.
 * onProgressChanged turns thumb moves into values along a quadratic curve, and on wide ranges it
 * counts single steps one by one. onStopTrackingTouch snaps the thumb back to the value and
 * reports it. The ignoreProgressChange flag keeps the row's own setProgress calls from being read
 * as moves, and lastProgress carries the previous position from one callback to the next.
 */
package com.symelio.mypill.wizard.rows;

import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;

public class WizardRowNumberPicker
	implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = WizardRowNumberPicker.class.getSimpleName();
	/**
	 * Used as both the width and the height of the oval thumb. Because it is static and writable,
	 * a change affects only rows inflated afterwards.
	 */
	public static int thumbRadiusPixels = 20;
	private static final int maxProgress = 100;
	private static final int fastProgress = 2;
	
	private ViewHolder holder;
	/**
	 * True only while updateSeekBarProgress sets the progress, so onProgressChanged skips that
	 * change.
	 */
	private boolean ignoreProgressChange;
	/**
	 * Whether single-step moves shift the value by one instead of following the curve; it is
	 * decided again on each bind.
	 */
	private boolean slowApplicable;
	private int lastProgress = 0;
	private String text;
	private int value;
	private int minValue;
	private int maxValue;
	private int color1;
	private int color2;
	private OnValueChangeListener valueChangeListener;
	private String specialMinLabel = null;
	private String specialMaxLabel = null;

	
	public interface OnValueChangeListener {
		public void onValueChange(WizardRowNumberPicker row, int newValue);
	}

	static class ViewHolder {
        public TextView titleText;
        public TextView valueText;
        public SeekBar seekBar;
    }

	
	public WizardRowNumberPicker(String text, int value, int minValue, int maxValue, int color1, int color2, String specialMinLabel, String specialMaxLabel, OnValueChangeListener valueChangeListener) {
		this.text = text;
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.color1 = color1;
		this.color2 = color2;
		this.valueChangeListener = valueChangeListener;
		this.specialMaxLabel = specialMaxLabel;
		this.specialMinLabel = specialMinLabel;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View rowView = convertView;
	
	    // reuse views
	    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ViewHolder)) {
	        rowView = inflater.inflate(R.layout.wizard_row_number, parent, false);
	        // configure view holder
	        holder = new ViewHolder();
	        holder.titleText = (TextView) rowView.findViewById(R.id.title_text);
	        ThemeColor.setTextAttributes(holder.titleText, ThemeColorCategory.App, false);
	        holder.valueText = (TextView) rowView.findViewById(R.id.value_text);
	        holder.valueText.setFocusable(false);
	        ThemeColor.setTextAttributes(holder.valueText, ThemeColorCategory.App, false);
	        holder.seekBar = (SeekBar) rowView.findViewById(R.id.seekbar);
	        setProgressBarColor(holder.seekBar, this.color1);
	        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
	        thumb.setIntrinsicHeight(thumbRadiusPixels);
	        thumb.setIntrinsicWidth(thumbRadiusPixels);
	        thumb.getPaint().setColor(color2);
	        holder.seekBar.setThumb(thumb);
	       
	        
	        rowView.setTag(holder);
	    }
	    else {
	        // holder is reassigned in both branches, so it always points at the view this row
	        // bound last, and later updates write into that view.
	        holder = (ViewHolder) rowView.getTag();
	    }

	    // Set on every bind, so a reused view moves this row's value.
	    holder.seekBar.setOnSeekBarChangeListener(this);
	    holder.titleText.setText(this.text);
	    // The value mapping assumes progress runs 0..maxProgress, so the maximum is reset on every bind.
	    holder.seekBar.setMax(maxProgress);

	    updateValueText();
	    updateSeekBarProgress();
	    
	    // Past a range of 60 the curve skips values per step. With 0..120, progress 90 gives 97
	    // and progress 91 gives 99, so slow steps are needed to land on 98.
	    slowApplicable = (maxValue - minValue) > 60;
	    
		return rowView;
	}

	private void updateValueText() {
		// The min label is checked first, so it wins when minValue equals maxValue and both labels
		// are set.
		if (value == minValue && specialMinLabel != null) {
			holder.valueText.setText(specialMinLabel);
			holder.valueText.setTextSize(12.0f);	// smaller text for the special label
		} else if (value == maxValue && specialMaxLabel != null ) {
			holder.valueText.setText(specialMaxLabel);
			holder.valueText.setTextSize(12.0f);	// smaller text for the special label
		} else {
			holder.valueText.setText(String.valueOf(value));
			holder.valueText.setTextSize(16.0f);
		}
		
	}

	private void updateSeekBarProgress() {
		ignoreProgressChange = true;
	    holder.seekBar.setProgress(valueToProgress(value));
	    ignoreProgressChange = false;
	    // The next step is measured from where the thumb now is.
	    lastProgress = holder.seekBar.getProgress();
	}

	/**
	 * Maps progress 0..maxProgress onto minValue..maxValue along x squared, so steps are fine near
	 * the start and coarse near the end. With min 0, max 120 and x 50: 120*2500/10000 = 30, and
	 * integer division truncates.
	 */
	private int progressToValue(int x) {
		return (maxValue - minValue) * x * x / (maxProgress * maxProgress) + minValue;
	}

	private int valueToProgress(int v) {
		// Inverse of progressToValue, truncated. With min 0, max 120 and v 30: sqrt(30*10000/120) =
		// sqrt(2500) = 50.
		return (int) Math.sqrt((v - minValue) * (double) (maxProgress * maxProgress) / (maxValue - minValue));
	}

	
	
	   /**
	    * Expects the SeekBar's progress drawable to be a LayerDrawable that holds a ClipDrawable
	    * under R.id.progressshape, or the casts throw. SRC_IN keeps the shape's alpha and replaces
	    * its colour.
	    */
	   public void setProgressBarColor(SeekBar seekBar, int newColor) 
	    {
	        LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
	        ClipDrawable progressShape = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progressshape);
	        progressShape.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	    }

	    
	    /**
	     * Handles every progress change the row did not make itself, whatever fromUser says. It
	     * updates the shown number, but only onStopTrackingTouch calls the listener.
	     */
	    @Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	// ignore our own progress change (x^2)
	    	if (!ignoreProgressChange) {
	    		int d = progress - lastProgress;
	    		// A one-step move away from both ends shifts the value by exactly d. The ends
	    		// always go through progressToValue, so minValue and maxValue stay reachable.
	    		boolean slowMovement = (Math.abs(d) < fastProgress && progress != 0 && progress != maxProgress);
	    		if (slowApplicable && slowMovement) {
	    			value += d;
	    		} else {
		    		value = progressToValue(progress);
	    		}
	    		// Slow steps can push value past either end, so it is clamped to
	    		// minValue..maxValue.
	    		if (value > maxValue)
	    			value = maxValue;
	    		else if (value < minValue)
	    			value = minValue;
	    		updateValueText();
	    		
	    		lastProgress = progress;
	    	}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Moves the thumb back to where value belongs, since slow steps leave value apart from
			// progressToValue(progress).
			updateSeekBarProgress();
			if (valueChangeListener != null) {
				valueChangeListener.onValueChange(this, value);
			}
		}

}
