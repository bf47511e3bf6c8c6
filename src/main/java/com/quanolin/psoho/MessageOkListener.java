/*
 * Handles MessageDialog's OK button by reporting "[OK]" to its MessageCallback and then dismissing
 * the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class MessageOkListener implements android.view.View.OnClickListener
{
	final MessageDialog dialog;

	MessageOkListener(MessageDialog dialog)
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
