/*
 * Callback through which ReasonDialog reports "[CANCEL]" or "[OK]|reason|user|signature".
 */
package com.quanolin.psoho;

public interface ResultCallback2 
{
	public void onResult(String result);
}
