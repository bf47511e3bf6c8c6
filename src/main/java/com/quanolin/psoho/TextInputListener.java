/*
 * Hands a note result unchanged to the owning FormView's handleResult, logging and swallowing any
 * exception so the caller never receives it.
 */
package com.quanolin.psoho;

class TextInputListener implements NoteCallback {
    
    final FormView formViewInstance;
    
    TextInputListener (FormView formViewReference) {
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
