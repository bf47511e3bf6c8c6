/*
 * Turns a click into one SplashDialog.sendCommand call: ids 1 to 4 give LOGIN, BACKTOSYNC, CHGPW
 * and PRIVACY, and any other id, including the Exit button's 5, gives [EXIT].
 */
package com.quanolin.psoho;

import android.view.View;

/**
 * Maps the button ids of SplashDialog to their commands.
 */
class SplashClickListener implements View.OnClickListener {
	final SplashDialog dialog;

	SplashClickListener(SplashDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 1:
			dialog.sendCommand("[LOGIN]");
			break;
		case 2:
			dialog.sendCommand("[BACKTOSYNC]");
			break;
		case 3:
			dialog.sendCommand("[CHGPW]");
			break;
		case 4:
			dialog.sendCommand("[PRIVACY]");
			break;
		default:
			dialog.sendCommand("[EXIT]");
			break;
		}
	}
}
