/*
 * Handles clicks on the Filter by Status button of QueryListFragment2 by calling
 * queryListFilterStatusChanger on the hosting Default activity; any exception is logged with the
 * owner's context and printed rather than propagated.
 */
package com.quanolin.psoho;

import android.view.View;

//WQuery.ButtonListenerStatus: opens the status filter

class StatusFilterListener implements View.OnClickListener
{

	  final QueryListFragment2 owner;

	  StatusFilterListener(QueryListFragment2 fragment) {
	    owner = fragment;
	  }
	 
	
	  @Override  
	  public void onClick(View v) {
	            
		  
		  AppUtils.logMessage(3, "STARTING: WQuery.ButtonListenerStatus", owner.context);
		  try{
			  ((Default)owner.getActivity()).queryListFilterStatusChanger();
		  } catch (Exception af){
			  AppUtils.logMessage(3, "EXCEPTION.WQuery.ButtonListenerStatus: " + af.toString(), owner.context);
			  af.printStackTrace();
		  }
	 
	  }
}
