/*
 * Holds insertion-ordered maps of visits, surveys and forms keyed by id, with nextId starting at 0
 * and maxRecords at 1000.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class SurveyRegistry {
	public LinkedHashMap visitsById;
	public LinkedHashMap surveysById;
	public LinkedHashMap formsById;
	public int nextId;
	public int maxRecords;

	public SurveyRegistry()
	{
		this.visitsById = new LinkedHashMap();
		this.surveysById = new LinkedHashMap();
		this.formsById = new LinkedHashMap();
		this.nextId = 0;
		this.maxRecords = 1000;
	}	
}
