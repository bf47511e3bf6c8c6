/*
 * OK handler for TimePickerDialog. It reads the picker by id 999 and formats its time as "HH:MM",
 * or as "HH:MM AM/PM" when the dialog is not 24-hour. It checks that time against the dialog's
 * minute limits, then reports it to the listener and closes the dialog. A time outside the limits
 * shows a toast and leaves the dialog open. Any exception is logged and also leaves the dialog
 * open.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

class OkListener5 implements View.OnClickListener 
{
	final TimePickerDialog dialog;
	OkListener5(TimePickerDialog dialog) { this.dialog = dialog; }

	@Override
    public void onClick(View v) 
	{
		AppUtils.logMessage(3, "STARTING: OKListener", dialog.context);
		try
		{
	        TimePicker timePicker = (TimePicker)dialog.findViewById(999);
	        int hour = timePicker.getCurrentHour();
	        int minute = timePicker.getCurrentMinute();
	        String timeVal = "";
	        if (!dialog.is24Hour)
	        {
	        	String ampm = "AM";
	        	// Turns a 24-hour value into 12-hour form: 13 becomes 1 PM, 12 stays 12 PM, 0
	        	// becomes 12 AM.
	        	if (hour >= 12)
	        	{
	        		hour -= 12;
	        		ampm = "PM";
	        		if (hour == 0)
	        			hour = 12;
	        	}
	        	else if (hour == 0)
	        		hour = 12;
	        	timeVal = AppUtils.padZero(String.valueOf(hour)) + ":" + AppUtils.padZero(String.valueOf(minute)) + " " + ampm;
	        }
	        else
	        	timeVal = AppUtils.padZero(String.valueOf(hour)) + ":" + AppUtils.padZero(String.valueOf(minute));
	        // When progressPercent is 103 or 101, both limit checks are skipped.
	        if (dialog.settings.progressPercent != 103 && dialog.settings.progressPercent != 101)
	        {
	        	int currentMinutes = dialog.GetMinutesFromTimeStr(timeVal);
	        	// A zero on either side skips the check. So an unset limit, a 00:00 choice and a
	        	// time that failed to parse all pass.
	        	if (currentMinutes > 0 && dialog.minMinutes > 0 && dialog.minMinutes > currentMinutes)
	        	{
	        		Toast.makeText(dialog.context, "Please choose a time above the minumum limit", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	        	if (currentMinutes > 0 && dialog.maxMinutes > 0 && dialog.maxMinutes < currentMinutes)
	        	{
	        		Toast.makeText(dialog.context, "Please choose a time below the maximum limit", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	        }
	        dialog.listener.onTimeSelected(timeVal);
	        dialog.dismiss();
		}
		catch (Exception ex)
		{
			AppUtils.logMessage(3, "EXCEPTION.OKListener: " + ex.toString(), dialog.context);
			ex.printStackTrace();
		}
    }		
}
