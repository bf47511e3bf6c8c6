/*
 * Receives the drawing dialog's single string result, either a marker or serialized strokes.
 */
package com.quanolin.psoho;

public interface DrawResultCallback
{
	public void onInput(final String result);
}
