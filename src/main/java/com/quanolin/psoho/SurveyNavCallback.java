/*
 * Receives SurveyNavDialog's choice as a code string from its button listeners.
 */
package com.quanolin.psoho;

public interface SurveyNavCallback {
	public void onAction(String buttonCode);	
}
