/*
 * Two static helpers: one turns progress codes into percentage labels, the other clears the
 * localnew flag on every tblsurveymedia row.
 */
package com.quanolin.psoho;

import android.content.Context;

// message label helper 
public class ProgressHelper {
	
	/**
	 * Codes 101 to 107 map to 10% through 70% in steps of ten, and codes 108 to 112 map to 75%
	 * through 95% in steps of five; e.g. 108 gives 75%, and any other value, including 100, gives
	 * an empty string.
	 */
	public static String percentLabel(int percent) {
		// translates a percent code into a label
		String message = "";
		if (percent==101) {
	      message = "10%";
	    }
	    else if (percent==102) {
	    	message = "20%";
	    }
	    else if (percent==103) {
	    	message = "30%";
	    }
	    else if (percent==104) {
	    	message = "40%";
	    }
	    else if (percent==105) {
	    	message = "50%";
	    }
	    else if (percent==106) {
	    	message = "60%";
	    }
	    else if (percent==107) {
	    	message = "70%";
	    }		      
	    else if (percent==108) {
	    	message = "75%";
	    }	
	    else if (percent==109) {
	    	message = "80%";
	    }
	    else if (percent==110) {
	    	message = "85%";
	    }
	    else if (percent==111) {
	    	message = "90%";
	    }
	    else if (percent==112) {
	    	message = "95%";
	    }

	return  message;
	
	}
	
	
	
	  // resets the localnew flag of all survey media
	  public static void clearLocalNewFlags(Context context) {
		  AppUtils.logMessage(3,"STARTING: CleanUpMediaLocalNewFlags",context);
			
			try {  
				// Any failure is logged and swallowed, so callers cannot tell whether the update
				// ran.
				AppUtils.executeSqlWithRetry("update tblsurveymedia set localnew='0';",context,false);
				
			} catch (Exception e) {
				AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),context);
				e.printStackTrace();
			}

	  }
	
    
}
