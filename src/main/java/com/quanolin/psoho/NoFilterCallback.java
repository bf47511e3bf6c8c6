/*
 * Receives the picked label: "No filter" or the name of a saved filter.
 */
package com.quanolin.psoho;

public interface NoFilterCallback {
	public void onNoFilterPicked(String filterName);
}
