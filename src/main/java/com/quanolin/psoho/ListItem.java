/*
 * Holder for one list entry: label and summary default to empty strings, and language starts null.
 */
package com.quanolin.psoho;

public class ListItem {

	public String label = "";
	public String summary = "";
	public FormData language; 

}
