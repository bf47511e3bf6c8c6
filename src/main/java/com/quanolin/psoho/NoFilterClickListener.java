/*
 * Reports the clicked button's label from NoFilterPickerDialog.itemNames to its listener, then
 * closes the dialog.
 */
package com.quanolin.psoho;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

class NoFilterClickListener implements OnClickListener {
	final NoFilterPickerDialog dialog;
	NoFilterClickListener(NoFilterPickerDialog dlg){
		this.dialog = dlg;
	}
	@Override
	public void onClick(View v) {
		Button btn = (Button) dialog.findViewById(v.getId());
		// Disabling the button ignores further taps on it before the dialog closes.
		btn.setClickable(false);
		btn.setEnabled(false);
        
        String itemName = (String) dialog.itemNames.get(v.getId());
        dialog.listener.onNoFilterPicked(itemName);
        dialog.dismiss();
	}

}
