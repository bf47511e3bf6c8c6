/*
 * Loads one survey visit from an XML file into two insertion-ordered maps. The constructor parses
 * at once when given a non-empty file name; an empty name leaves both maps empty. Parsing reads
 * every tblsubjectvisitsurvey element inside each subjectvisitsurvey element and copies its
 * attributes into visitAttributes. Each nested tblsurveyanswer becomes a ResultMapHolder of its
 * attributes, filed in answersByField under its fieldname. A read or parse error is logged and
 * keeps whatever was filled before it.
 */
package com.quanolin.psoho;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SurveyXmlParser {
	
      public LinkedHashMap<String, String> visitAttributes = new LinkedHashMap<String, String>();  // attributes of visit
      /**
       * Raw map from the fieldname string to a ResultMapHolder; a later answer with the same
       * fieldname replaces the earlier one but keeps the earlier one's position.
       */
      public LinkedHashMap answersByField = new LinkedHashMap();  // answers inside visit, by field name
	
      public Context context;
      
	public SurveyXmlParser(Context context, String filenamein){ 

		try {

		this.context = context;
		
	    // A null name throws here; the catch below only logs it, leaving both maps empty.
	    if (filenamein.length() > 0) {
	    	parseXml(filenamein);
	    }
	    
	   

		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION.1: "+e.toString(),this.context);
	        e.printStackTrace();
		}

	}	
	
	private void parseXml(String filenamein){
    
        try {

            String xmldata = AppUtils.readTextFile(context, filenamein, true);
        
        	InputStream stream = new ByteArrayInputStream(xmldata.getBytes());
        	
        	// here, i know what the outer levels will look like
        	
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //Using factory get an instance of document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The whole file is read into memory and parsed as one DOM, so the entire document
            // must be well-formed before any map is filled.
            Document dom = db.parse(new InputSource(stream));
               
            // [1] subjectvisitsurvey[1] -->
            NodeList outernodes = dom.getElementsByTagName("subjectvisitsurvey");
            
            for (int i = 0; i < outernodes.getLength(); i++) {
            	
            	Element svs = (Element) outernodes.item(i);
	 	        
	 	        // -2: <tblsubjectvisitsurvey
	 	        NodeList attributenodes = svs.getElementsByTagName("tblsubjectvisitsurvey");
	 		      
	 			    for (int j = 0; j < attributenodes.getLength(); j++) {
	 		            
	 	             Node node = attributenodes.item(j);
 	 	               	      
 	               // scan for all attributes inside tblsubjectvisitsurvey
 	         	   NamedNodeMap attributes = node.getAttributes();
 	               for(int a=0; a < attributes.getLength(); a++) { 
 	            	   // Names are lower-cased so lookups such as fieldname match whatever case
 	            	   // the file uses, while values are kept as written. With several visit
 	            	   // elements, a repeated attribute name keeps the last value seen.
 	            	   String lowerAttributeName = attributes.item(a).getNodeName().toLowerCase();
 	                   String lowerAttributeValue = attributes.item(a).getNodeValue();
 	                               
 	                   // attribute hashmap
 	                   visitAttributes.put(lowerAttributeName,lowerAttributeValue);
 	               } 
 	           
 	          // -4: answers inside visit - can be many!
              NodeList answernodes = ((Element) node).getElementsByTagName("tblsurveyanswer");
              
              for (int k = 0; k < answernodes.getLength(); k++) {
            
 	               Node answernode = answernodes.item(k);
            
 	               NamedNodeMap answerattributes = answernode.getAttributes();
  
            
 	               ResultMapHolder holder = new ResultMapHolder(); 
            
 	                   for(int b=0; b < answerattributes.getLength(); b++) { 
            
 	                       String lowerAttributeName = answerattributes.item(b).getNodeName().toLowerCase();
 	                       String lowerAttributeValue = answerattributes.item(b).getNodeValue();
 	                         
 	                       holder.entries.put(lowerAttributeName, lowerAttributeValue);
 	                  
 	                   }  
             
 	                   // Answers without a fieldname attribute, or with an empty one such as
 	                   // fieldname="", are dropped.
 	                   if (holder.entries.containsKey("fieldname")) {
 	                	  
 	                	 if (((String) holder.entries.get("fieldname")).length() > 0) {
 	                		             		   
 	                		 answersByField.put(((String) holder.entries.get("fieldname")),holder);
 	                	 }
 	                   }
              }
              
          }
          
   }
   
        }			
          catch (Exception e) {
			// A failure partway through leaves earlier visits and answers in the maps; the
			// constructor still completes normally.
			AppUtils.logMessage(3,"EXCEPTION.2: "+e.toString(),context);
			e.printStackTrace();

          }
	}
    
    
}
