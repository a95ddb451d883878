/*
 * Shows a wizard row with a label and a time of day, formatted with TimeLogic.shortTimeFormatter.
 * A click on the row or its value copies the hour and minute of value into TimePickerFragment's
 * static fields, points its listener at this row and shows the dialog. onTimeSet then writes the
 * picked hour and minute into the row's calendar, which still holds value's date, and stores,
 * shows and reports the result. The static fields are shared by all rows, so they must be set
 * before each show.
 */
package com.symelio.mypill.wizard.rows;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.logic.TimeLogic;

import java.util.Calendar;
import java.util.Date;

public class WizardRowTime 
	implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

	static class ViewHolder {
        public TextView titleText;
        public TextView valueText;
    }
	
	private ViewHolder holder;
	private String text;
	private Date value;
	private OnValueChangeListener valueChangeListener;
    /**
     * Each row has its own calendar. onClick loads value into it, so onTimeSet keeps value's date,
     * seconds and milliseconds and changes only the hour and minute.
     */
    private Calendar calendar = TimeLogic.getCalendar();

	private FragmentManager fragmentManager;
	
    /**
     * Reads its start time and callback from static fields, not from arguments, so the dialog
     * opens with whatever the last onClick wrote.
     */
    public static class TimePickerFragment extends DialogFragment {
    	public static TimePickerDialog.OnTimeSetListener listener;
    	public static int hour;
    	public static int minute;
    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog shows a 12- or 24-hour clock according to the device's time format
            // setting.
            return new TimePickerDialog(this.getActivity(), listener, hour, minute, DateFormat.is24HourFormat(this.getActivity()));
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Cleared so the static field does not keep the row and its screen alive.
            listener = null;
        }
    }

    
	public interface OnValueChangeListener {
        public void onValueChange(WizardRowTime row, Date newValue);
    }

    
	public WizardRowTime(String text, Date value,  OnValueChangeListener valueChangeListener, FragmentManager fragmentManager) {
		this.text = text;
		this.value = value;
		this.valueChangeListener = valueChangeListener;
		this.fragmentManager = fragmentManager;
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

	    // Set on every bind, so a reused view edits this row.
	    holder.valueText.setOnClickListener(this);
	    rowView.setOnClickListener(this);
	    holder.titleText.setText(this.text);
	    // onClick's setTime reads value, so value must be non-null.
	    holder.valueText.setText(TimeLogic.shortTimeFormatter.format(this.value));
	    
		return rowView;
	}


	@Override
	public void onClick(View v) {
		calendar.setTime(value);
		TimePickerFragment.hour = calendar.get(Calendar.HOUR_OF_DAY);
		TimePickerFragment.minute = calendar.get(Calendar.MINUTE);
		TimePickerFragment.listener = this;
		TimePickerFragment newFragment = new TimePickerFragment();
		// Each click creates a new dialog fragment under the tag "timePicker".
		newFragment.show(fragmentManager, "timePicker");
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Do something with the time chosen by the user
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		value = calendar.getTime();

		// Writes into holder, which is the view this row bound last.
		holder.valueText.setText(TimeLogic.shortTimeFormatter.format(value));
	    
		if (valueChangeListener != null) {
			valueChangeListener.onValueChange(this, value);
		}
	}

}
