/*
 * Forwards input from the draw zone to the owning FormView's handleResult, logging it first at
 * level 2.
 */
package com.quanolin.psoho;

class DrawZoneListener implements DrawResultCallback {
    
    final FormView formViewInstance;
    
    DrawZoneListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
    
    @Override
    public void onInput(String returnStr) {
        try {
            AppUtils.logMessage(2, "sending to inputmethodreturnprocessor: "+ returnStr, formViewInstance.logContext);
            // A failure inside handleResult is logged at level 3 and swallowed, so the caller
            // never sees it.
            formViewInstance.handleResult(returnStr);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForKeyboardDrawZone: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }
    
}
