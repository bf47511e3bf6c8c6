/*
 * One click handler serves both ConfirmDialog answer buttons and tells them apart by the clicked
 * view's id.
 */
package com.quanolin.psoho;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener
{
	final ConfirmDialog dialog;
	ConfirmClickListener(ConfirmDialog dialog) { this.dialog = dialog; }

	@Override
    public void onClick(View v) 
	{
		// Id 300 is the yes button. Any other id, such as 301, counts as no. The fixed strings
		// "Yes" and "No" are sent, not yesLabel or noLabel.
		if (v.getId() == 300)
			dialog.callback.onChoice("Yes");
		else
			dialog.callback.onChoice("No");
        dialog.dismiss();
    }		
}
