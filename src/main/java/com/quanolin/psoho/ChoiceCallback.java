/*
 * Receives the answer from ConfirmDialog's buttons: "Yes", "No" or "[CANCEL]".
 */
package com.quanolin.psoho;

public interface ChoiceCallback 
{
	public abstract void onChoice(String choice);
}
