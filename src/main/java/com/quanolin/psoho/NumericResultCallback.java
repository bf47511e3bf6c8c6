/*
 * Receives the keypad's result, which is either the accepted text or "[CANCEL]".
 */
package com.quanolin.psoho;

public interface NumericResultCallback
{
	public void onInput(final String result);
}
