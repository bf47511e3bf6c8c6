/*
 * Cancel button handler for the time picker: sends "[CANCEL]" to the dialog's listener, then
 * closes the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelListener4 implements View.OnClickListener 
{
	final TimePickerDialog dialog;
	CancelListener4(TimePickerDialog dialog) { this.dialog = dialog; }

	@Override
    public void onClick(View v) 
	{
		dialog.listener.onTimeSelected("[CANCEL]");
        dialog.dismiss();
    }
}
