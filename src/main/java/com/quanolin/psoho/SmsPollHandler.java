package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the result of a SmsPollDialog poll on the UI thread and allows the next poll.
 */
class SmsPollHandler extends Handler {

	private final SmsPollDialog dialog;

	SmsPollHandler(SmsPollDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			dialog.showStatus(dialog.result);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.DialogSmsPoll.handler: " + e.toString(), dialog.context);
			e.printStackTrace();
		}
		dialog.busy = false;
	}
}
