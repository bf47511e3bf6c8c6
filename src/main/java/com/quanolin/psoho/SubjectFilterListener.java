/*
 * Handles clicks on the Filter by Subject button of QueryListFragment2 by calling
 * queryListFilterChanger on the hosting Default activity, logging and printing any exception
 * instead of propagating it.
 */
package com.quanolin.psoho;

import android.view.View;

//WQuery.ButtonListener: opens the subject filter

class SubjectFilterListener implements View.OnClickListener
{

	  final QueryListFragment2 owner;

	  SubjectFilterListener(QueryListFragment2 fragment) {
	    owner = fragment;
	  }
	 
	
	  @Override  
	  public void onClick(View v) {
	            
		  
		  AppUtils.logMessage(3, "STARTING: WQuery.ButtonListener", owner.context);
		  try{
			  ((Default)owner.getActivity()).queryListFilterChanger();
		  } catch (Exception db){
			  AppUtils.logMessage(3, "EXCEPTION.WQuery.ButtonListener: " + db.toString(), owner.context);
			  db.printStackTrace();
		  }
	 
	  }
}
