package com.quanolin.psoho;

import android.view.View;

/**
 * Handles ExitDialog's Yes, Exit button by reporting "[OK]" to its callback and then dismissing.
 */
class ExitOkListener implements android.view.View.OnClickListener
{
	final ExitDialog dialog;

	ExitOkListener(ExitDialog dialog)
	{
		super();
		this.dialog = dialog; 
	}

	@Override
	public void onClick(View v)
	{
		//quit
		dialog.callback.onChoice("[OK]");
		dialog.dismiss();
	} 
}
