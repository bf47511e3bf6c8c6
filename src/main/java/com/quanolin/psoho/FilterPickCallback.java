/*
 * Receives the filter picker's result, such as "[OK]" or "[RESPAWN]".
 */
package com.quanolin.psoho;

public interface FilterPickCallback {
	public void onFilterPicked(String filterName);
}
