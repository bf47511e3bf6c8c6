/*
 * Handler that closes its ConfirmDialog on any message. ConfirmDialog.run sends it an empty one.
 */
package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;

class DismissHandler extends Handler 
{
	final ConfirmDialog dialog;
	DismissHandler(ConfirmDialog dialog) { this.dialog = dialog; }

	@Override
	public void handleMessage(Message msg) 
	{
		dialog.dismiss();
	}
}
