/*
 * Passes a selected time string unchanged to the owning FormView's handleResult; any exception
 * from that call is logged and not rethrown.
 */
package com.quanolin.psoho;

class ReturnListener implements TimeSelectListener {
    
    final FormView formViewInstance;
    
    ReturnListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
    
    @Override
    public void onTimeSelected(String returnStr) {
        try {
            formViewInstance.handleResult(returnStr);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }
    
}
