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
	            
		  
		  CoreUtils.log(3, "STARTING: WQuery.ButtonListenerStatus", owner.context);
		  // Errors from opening the status filter are logged and swallowed, so a click cannot
		  // crash the screen.
		  try{
			  ((Default)owner.getActivity()).showStatusFilter();
		  } catch (Exception af){
			  CoreUtils.log(3, "EXCEPTION.WQuery.ButtonListenerStatus: " + af.toString(), owner.context);
			  af.printStackTrace();
		  }
	 
	  }
}
