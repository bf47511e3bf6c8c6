/*
 * Receives the chosen time from OkListener5, or the marker "[CANCEL]" or "[CLEARNOTE]".
 */
package com.quanolin.psoho;

public interface TimeSelectListener
{
	public abstract void onTimeSelected(String value);
}
