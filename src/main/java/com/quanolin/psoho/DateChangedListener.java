/*
 * Attached to the date picker only in unknowns mode, so each date change rebuilds the dialog's
 * m/d/y result text through refreshResultText.
 */
package com.quanolin.psoho;

import android.widget.DatePicker;

class DateChangedListener implements DatePicker.OnDateChangedListener {
	private final KeyboardDatePicker dialog;
	
		DateChangedListener(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
	    @Override
	    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	 dialog.refreshResultText();
	     }
	    }
