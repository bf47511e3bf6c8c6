/*
 * Click handler for the dialog's Cancel button: sends "[CANCEL]" through the dialog's result
 * callback, then dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelListener3 implements View.OnClickListener {
	private final KeyboardDatePicker dialog;
	
		CancelListener3(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
        @Override
        public void onClick(View v) {
	     dialog.resultCallback.onResult("[CANCEL]");
     	 dialog.dismiss();
        }
    }
