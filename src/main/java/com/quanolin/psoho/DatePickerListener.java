/*
 * Receives a picked date string and rewrites year-month-day input into padded month/day/year form.
 * The result goes to the owning FormView through handleResult.
 */
package com.quanolin.psoho;

class DatePickerListener implements ResultCallback4 {
    
    final FormView formViewInstance;
    
    DatePickerListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
    
    @Override
    public void onResult(String returnStr) {
        AppUtils.logMessage(1, "STARTING: OnReadyListenerForDialogKeyboardDatePicker, returnstr"+returnStr, formViewInstance.logContext);
        try {
            // Convert year-month-day into month/day/year
            if (returnStr.split("-").length >= 3 ) {
                // With fewer than three dash-separated parts, the string passes through unchanged;
                // with more, parts after the third are dropped. A null string throws inside the
                // try and is only logged.
                String year = returnStr.split("-")[0];
                String month = returnStr.split("-")[1];
                String day = returnStr.split("-")[2];
                month = AppUtils.padZero(month);
                day = AppUtils.padZero(day);
                returnStr = month+"/"+day+"/"+year;
            }

            formViewInstance.handleResult(returnStr);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }
    
}
