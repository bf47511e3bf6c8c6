/*
 * Holds two insertion-ordered maps, values and options, for form data.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class FormData3 {
	
	public LinkedHashMap values = new LinkedHashMap();
	public LinkedHashMap options = new LinkedHashMap();
	
}
