/*
 * Holds two insertion-ordered maps, byName and byCode, each starting empty.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class SurveyIndex {
	public LinkedHashMap byName;
	public LinkedHashMap byCode;

	public SurveyIndex()
	{
		this.byName = new LinkedHashMap();
		this.byCode = new LinkedHashMap();
	}	
}
