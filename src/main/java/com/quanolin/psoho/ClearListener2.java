/*
 * Clear button handler for the time picker: sends "[CLEARNOTE]" to the dialog's listener, then
 * closes the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class ClearListener2 implements View.OnClickListener
{
	final TimePickerDialog dialog;
	ClearListener2(TimePickerDialog dialog) { this.dialog = dialog; }

	@Override
    public void onClick(View v) 
	{
		dialog.listener.onTimeSelected("[CLEARNOTE]");
        dialog.dismiss();
    }
}
