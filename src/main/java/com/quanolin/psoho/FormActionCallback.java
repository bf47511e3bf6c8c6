/*
 * Receives SubmitFormDialog's answer, "[OK]" or "[CANCEL]", from its button listeners.
 */
package com.quanolin.psoho;

public interface FormActionCallback {
	public void onAction(String buttonCode);	
}
