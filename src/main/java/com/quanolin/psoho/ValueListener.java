/*
 * Forwards a result string unchanged to the owning FormView's handleResult; any exception from
 * that call is logged at level 3 and swallowed.
 */
package com.quanolin.psoho;

class ValueListener implements ResultCallback {
    
    final FormView formViewInstance;
    
    ValueListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
    
    @Override
    public void onResult(String returnStr) {
        try {
            formViewInstance.handleResult(returnStr);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }
    
}
