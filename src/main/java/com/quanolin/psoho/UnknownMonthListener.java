/*
 * Click handler for the unknown-month checkbox: rebuilds the dialog's result text, so the month
 * part switches between "__" and the picker's month.
 */
package com.quanolin.psoho;

import android.view.View;

class UnknownMonthListener implements View.OnClickListener {  
	private final KeyboardDatePicker dialog;
	
		UnknownMonthListener(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
	  @Override
	  public void onClick(View v) {  
		  dialog.refreshResultText();
	  }  

	}
