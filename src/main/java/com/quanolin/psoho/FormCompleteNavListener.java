package com.quanolin.psoho;

class FormCompleteNavListener implements FormActionCallback {

    final FormView formViewInstance;

    private FormCompleteNavListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }

    @Override
    public void onAction(String returnStr) {
        try {
            // Cancel re-runs the form action without refreshing and resets touchProcessMode to 0.
            if (returnStr.equals("[CANCEL]")) {
				formViewInstance.runFormAction(formViewInstance.logContext, "", "OnReadyListenerForDialogFormCompleteBasic", true, false , false, false);
				formViewInstance.touchProcessMode = 0;
            } else {
				// pageNumber must parse as an integer; otherwise the exception is logged and
				// nothing is queued. Navigation and auto-commit are allowed here. 825 is then
				// queued, so the touch handler submits after the reload.
				formViewInstance.formState.pageNumber = String.valueOf(Integer.parseInt(formViewInstance.formState.pageNumber) + 1);
				formViewInstance.formState.autoSwitch = false;
				formViewInstance.formState.autoSwitchBlocked = false;
				formViewInstance.formState.navAllowed = true;
				formViewInstance.formState.navAutoCommit = true;
				AppUtils.logMessage(3, "navcommand.f", formViewInstance.logContext);
				formViewInstance.pendingActions.put("[NAVCOMMAND]",825);
				formViewInstance.reloadForm();
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }

}
