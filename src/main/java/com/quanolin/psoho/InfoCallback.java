/*
 * Callback through which InfoDialog's OK button reports the result "[OK]".
 */
package com.quanolin.psoho;

public interface InfoCallback 
{
	public void onResult(String result);
}
