/*
 * Pairs a visitsurvey's lowercased XML attributes with the SurveyLoader built for it.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class VisitSurvey {
	public SurveyLoader survey;
	public LinkedHashMap<String, String> attributes;
	
	public VisitSurvey()
	{
		this.attributes = new LinkedHashMap<String, String>();
	}
	
}
