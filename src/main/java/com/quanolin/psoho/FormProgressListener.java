/*
 * Forwards every value reported by a form view to the owning SvsFormFragment's handleProgress,
 * logging the value first.
 */
package com.quanolin.psoho;

import android.view.View;

class FormProgressListener implements ValueCallback
{

	  final SvsFormFragment owner;

	  FormProgressListener(SvsFormFragment fragment) {
	    owner = fragment;
	  }
		  
	@Override
	public void onValue(View view, String value) {
		AppUtils.logMessage(3, "PROGRESS(VFNLISTENER): " + value, owner.context);

    	owner.handleProgress(value);
		
	}
}
