/*
 * Holds the Context given to the constructor and two insertion-ordered maps, one for a visit's
 * attributes and one for answers keyed by string; nothing in this class fills the maps.
 */
package com.quanolin.psoho;

import android.content.Context;

import java.util.LinkedHashMap;

public class DataHolder {
	
      public LinkedHashMap<String, String> visitAttributes = new LinkedHashMap<String, String>();  // attributes of visit
      public LinkedHashMap<String, SurveyXmlParser> answersByField = new LinkedHashMap<String, SurveyXmlParser>();  // answers inside visit
	
      public Context context;
      
	public DataHolder(Context context){ 

		try {

		this.context = context;

		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),null);
	        e.printStackTrace();
		}

	}	

}
