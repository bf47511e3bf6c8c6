/*
 * Runs on the dialog's handler thread after each run() and acts on dialog.result. An "OK|" reply
 * updates the local user row and finishes the dialog through submit(). Any other reply clears busy
 * and shows the error dialog.
 */
package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;

class UpdatePasswordHandler extends Handler {
	
	private final UpdatePasswordDialog dialog;
	
	UpdatePasswordHandler(UpdatePasswordDialog dialog){		
		this.dialog = dialog;
	}	
	
	@Override
	public void handleMessage(Message msg) {
		AppUtils.logMessage(3,"STARTING.dialogupdatepw.handler: ", dialog.context);
		  		try{
			  		//check result of the password update
		  	 	      if (dialog.result.startsWith("OK|")){
		  	 	    	  String userid = "";
		  	 	    	  String password = "";
		  	 	    	  String expiration = "";
		  	 	    	  
		  	 	    	  try{
		  	 	    	   	 // Expects "OK|userid|password|expiration". A reply such as "OK|u7|x"
		  	 	    	   	 // has no index 3, so the catch below shows a fixed error text
		  	 	    	   	 // instead.
		  	 	    	   	 userid = dialog.result.split("\\|")[1];
			  	 	    	 password = dialog.result.split("\\|")[2];
			  	 	    	 expiration = dialog.result.split("\\|")[3];
		  	 	    	  }catch(Exception ex){
		  	 	    		 dialog.busy = false;
		  					 AppUtils.logMessage(3,"EXCEPTION.updatepw.A1",dialog.context);
			  		  		 dialog.result = "EXCEPTION.updatepw.A1";
					  		 dialog.showError();
		  	 	    		 return;
		  	 	    	  }
		  	 	    	  
		  	 	    	  //update user table
		  	 	    	  String qry = "update tbluser set " + 
	  	 	    			"password='" + password.replace("'","''") + "'," +
	  	 	    			"passwordexpiration='" + expiration.replace("'","''") + "'" + 
	  	 	    			" where userid='" + userid.replace("'","''") +  "'";

			  	 	    // Each value has its single quotes doubled for the SQL literal, e.g. ab'c
			  	 	    // is written as 'ab''c'.
			  	 	    AppUtils.executeSqlWithRetry(qry,dialog.context,true);
			  	 	    dialog.result = "";			  	 	    	  

		  	 	    	  //trigger ok button click
			  	 	      dialog.submit();
		  	 	      }else{
			   		  	dialog.busy = false;
			   		  	dialog.showError();
		  	 	      }
			   		  
			   		  
		  	   }catch (Exception ex){
		  		   dialog.busy = false;
				   AppUtils.logMessage(3,"EXCEPTION.dialogupdatepw.handler: " + ex.toString(),dialog.context);
	  			   ex.printStackTrace();
		  	 }
}
}
