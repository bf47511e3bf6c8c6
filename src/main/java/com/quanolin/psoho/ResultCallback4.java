/*
 * Receives the dialog's one string outcome: a date, "" or "[CANCEL]".
 */
package com.quanolin.psoho;

public interface ResultCallback4 {
	void onResult(String output);
}
