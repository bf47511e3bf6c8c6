/*
 * Handles the drawing dialog's Cancel button by sending "[CANCEL]" to the owner's callback and
 * then dismissing the dialog.
 */
package com.quanolin.psoho;

class DrawCancelListener implements android.view.View.OnClickListener {
	final KeyboardDrawDialog owner;

	DrawCancelListener(KeyboardDrawDialog owner) {
		this.owner = owner;
		}

	public void onClick(final android.view.View v)
	{
		owner.callback.onInput("[CANCEL]");
		owner.dismiss();
		
	}
	
}
