package com.quanolin.psoho;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

class OkListener4 implements View.OnClickListener {
	private final KeyboardDatePicker dialog;
	
		OkListener4(KeyboardDatePicker dialog_instance) {
			this.dialog = dialog_instance;
		}
	
	  /**
	   * In unknowns mode the answer is the displayed result text. It must pass isDateWithinLimits
	   * and, if enabled, passesSmartCheck; a failure leaves the dialog open. In plain mode the
	   * picker date is sent as year-month-day, relying on the picker bounds set in onCreate.
	   */
	  @Override
	  public void onClick(View v) {
			AppUtils.logMessage(3, "STARTING: OKListener", dialog.context);
	    	 try{
		    	if (dialog.unknownsEnabled){
			    	//---handle user unknown case
			    	String tempresult="";	        	
			    	TextView resultlabel = (TextView) dialog.findViewById(4444);
			    	
			    	//---remove display bold and big tags, if they exist
			    	tempresult = resultlabel.getText().toString() 
			    			.replace("<big>", "")
			    			.replace("</big>","")
			    			.replace("<b>", "")
			    			.replace("</b>", "");
			    	
			    	if (dialog.isDateWithinLimits(tempresult)) {
						//----smart check is optional by user request
						if (dialog.smartCheckEnabled) {
							if (!dialog.passesSmartCheck(tempresult)) {
								//never callback or dismiss the dialog, required smart check failed
								return;		        			    							
							}
						}
						//---handle passed case (for either case of smart or non-smart
						dialog.resultCallback.onResult(tempresult);
						dialog.dismiss();
			        } else {
			        	Toast message = Toast.makeText(dialog.context, 
			        		"Please check the date is within the min and "
	    		        		+"max values", Toast.LENGTH_LONG);
		            	message.show();        		        				        	
			        }   
		    	}else{    	                
	    		    //---- simple passed case, no unknowns. just build the date from components
	    	        DatePicker dp = (DatePicker) dialog.findViewById(999);
	   		        int month = (dp.getMonth() + 1);
	   		        int dayOfMonth = dp.getDayOfMonth();
	   		        int year = dp.getYear();		        	
	    		    		    		 		        
			        String tempresult=year+"-"+AppUtils.padZero(String.valueOf(month))+"-"+AppUtils.padZero(String.valueOf(dayOfMonth));
			        dialog.resultCallback.onResult(tempresult);
					dialog.dismiss();    		    		    	
		    	}
	    	 }catch(Exception ex) {
	 			AppUtils.logMessage(3, "EXCEPTION.OKListener: "+ ex.toString(), dialog.context);
	 	        ex.printStackTrace();        		        		 
	    	 }	    	 
	  }
	}
