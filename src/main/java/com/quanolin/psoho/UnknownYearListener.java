/*
 * Click handler for the unknown-year checkbox: rebuilds the dialog's result text, so the year part
 * switches between "____" and the picker's year.
 */
package com.quanolin.psoho;

import android.view.View;

class UnknownYearListener implements View.OnClickListener {  
	private final KeyboardDatePicker dialog;
	
		UnknownYearListener(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
	  @Override
	  public void onClick(View v) {  
		  dialog.refreshResultText();
	  }
	}
