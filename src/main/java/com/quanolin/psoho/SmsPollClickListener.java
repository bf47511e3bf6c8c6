package com.quanolin.psoho;

import android.view.View;

/**
 * Button 1 of SmsPollDialog polls the server, any other button closes the dialog.
 */
class SmsPollClickListener implements View.OnClickListener {
	final SmsPollDialog dialog;

	SmsPollClickListener(SmsPollDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == 1) {
			dialog.poll();
		} else {
			dialog.close();
		}
	}
}
