/*
 * Callback that UpdatePasswordDialog.submit calls with "[OK]|" followed by the typed password.
 */
package com.quanolin.psoho;

public interface ResultCallback3 {		
	void onResult(String result);
}
