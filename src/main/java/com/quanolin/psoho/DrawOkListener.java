/*
 * Handles the OK button by passing control to the drawing dialog's submit, which picks the
 * reported result.
 */
package com.quanolin.psoho;

class DrawOkListener implements android.view.View.OnClickListener {
	final KeyboardDrawDialog owner;

	DrawOkListener(KeyboardDrawDialog owner) {
		this.owner = owner;
		}

	public void onClick(final android.view.View v)
	{
		owner.submit();
		
	}
	
}
