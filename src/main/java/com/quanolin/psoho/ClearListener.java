/*
 * Click handler for the Clear button: sends an empty string to the dialog's result callback, then
 * dismisses it.
 */
package com.quanolin.psoho;

import android.view.View;

class ClearListener implements View.OnClickListener {
	private final KeyboardDatePicker dialog;
	
		ClearListener(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
	  @Override
	  public void onClick(View v) {
	     dialog.resultCallback.onResult("");
    	 dialog.dismiss();
	  }

	}
