/*
 * Passes numeric input unchanged to the owning FormView's handleResult; any exception from that
 * call is logged and swallowed rather than reaching the caller.
 */
package com.quanolin.psoho;

class ReadyListener2 implements NumericResultCallback {
    
    final FormView formViewInstance;
    
    ReadyListener2 (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
        
    @Override
    public void onInput(String returnStr) {
        try {
            formViewInstance.handleResult(returnStr);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }
    
}
