/*
 * Reports the descending sort choice to the sort dialog's callback as "[DESC]", then closes that
 * dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class DescendingClickListener implements View.OnClickListener {
    public DescendingClickListener(SortDialog currentDialog) {
		this.dialog = currentDialog;
	}
	final SortDialog dialog;

	public void onClick(View sv) {
   		   dialog.callback.onResult("[DESC]");
           dialog.dismiss();
    }
  }
