/*
 * Handles the Clear button by sending "[CLEARNOTE]" to the drawing dialog's callback and
 * dismissing it; the canvas is never read.
 */
package com.quanolin.psoho;

class DrawClearListener implements android.view.View.OnClickListener {
	final KeyboardDrawDialog owner;

	DrawClearListener(KeyboardDrawDialog owner) {
		this.owner = owner;
		}

	public void onClick(final android.view.View v)
	{
		owner.callback.onInput("[CLEARNOTE]");
		owner.dismiss();
		
	}
	
}
