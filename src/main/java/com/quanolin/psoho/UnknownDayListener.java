/*
 * Click handler for the unknown-day checkbox: rebuilds the dialog's result text, so the day part
 * switches between "__" and the picker's day.
 */
package com.quanolin.psoho;

import android.view.View;

class UnknownDayListener implements View.OnClickListener {  
	private final KeyboardDatePicker dialog;
	
		UnknownDayListener(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
	  @Override
	  public void onClick(View v) {  
		  dialog.refreshResultText();
	  }  

	}
