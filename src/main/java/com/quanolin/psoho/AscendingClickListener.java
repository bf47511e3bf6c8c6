/*
 * Reports the ascending sort choice to the sort dialog's callback as the string "[ASC]", then
 * closes that dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class AscendingClickListener implements View.OnClickListener {
        public AscendingClickListener(SortDialog currentDialog) {
    		this.dialog = currentDialog;
    	}
    	final SortDialog dialog;

    	public void onClick(View sv) {
   		   dialog.callback.onResult("[ASC]");
           dialog.dismiss();
    }
  }
