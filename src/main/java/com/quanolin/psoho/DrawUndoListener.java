/*
 * Handles the Undo button by removing the last stroke from the canvas that the drawing dialog
 * registered under view id 100.
 */
package com.quanolin.psoho;

class DrawUndoListener implements android.view.View.OnClickListener {
	final KeyboardDrawDialog owner;

	DrawUndoListener(KeyboardDrawDialog owner) {
		this.owner = owner;
		}

	public void onClick(final android.view.View v)
	{
		// If the lookup or the undo fails, the exception is logged and printed, and the dialog
		// stays open.
		try {
		StrokeCanvasView canvas = owner.findViewById(100);
		canvas.undoStroke();

		} catch (final Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), owner.context);
			e.printStackTrace();
			}
		
	}
	
}
