/*
 * Forwards a camera result to the owning FormView. Both "[CANCEL]" and "[OK]" are folded into
 * "[CANCEL]", so neither is handled as a photo value.
 */
package com.quanolin.psoho;

class DialogCameraListener implements PhotoCallback {

    final FormView formViewInstance;

    DialogCameraListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }

    @Override
    public void onPhoto(String returnStr) {
        // Exceptions, including one from a null result, are logged and not rethrown.
        try {
			if (returnStr.equals("[CANCEL]") || returnStr.equals("[OK]")) {
				formViewInstance.handleResult("[CANCEL]");
            } else {
				formViewInstance.handleResult(returnStr);
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogCamera: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }

}
