/*
 * Calls AppUtils.softLock for the request's subjectVisitId on a separate thread started by the
 * caller.
 */
package com.quanolin.psoho;

import android.content.Context;

class ProcessThread extends Thread {

 private final Context context;
 private final QueryRecord request;
 
 ProcessThread(Context context, QueryRecord request) {
        this.context = context; 
        this.request = request;
    }

    
	   @Override
	   public void run() {
    	AppUtils.softLock(context,request.subjectVisitId);
	   }

}
