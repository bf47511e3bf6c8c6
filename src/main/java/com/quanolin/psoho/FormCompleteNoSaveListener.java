package com.quanolin.psoho;

class FormCompleteNoSaveListener implements FormActionCallback {

    final FormView formViewInstance;

    FormCompleteNoSaveListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }

    @Override
    public void onAction(String returnStr) {
        try {
            // Cancel re-runs the form action without refreshing and resets touchProcessMode to 0.
            if (returnStr.equals("[CANCEL]")) {
				formViewInstance.runFormAction(formViewInstance.logContext,"","OnReadyListenerForDialogFormCompleteBasic", true, false, false, false);
				formViewInstance.touchProcessMode = 0;
            } else {
				// pageIndex must parse as an integer; otherwise the exception is logged and
				// nothing is queued. Navigation and auto-commit are both turned off here before
				// 825 is queued for submission.
				formViewInstance.formState.pageIndex = String.valueOf(Integer.parseInt(formViewInstance.formState.pageIndex) + 1);
				formViewInstance.formState.isSyncing = false;
				formViewInstance.formState.isOffline = false;
				formViewInstance.formState.hasUpdates = false;
				formViewInstance.formState.isReady = false;
				AppUtils.logMessage(3, "navcommand.f", formViewInstance.logContext);
				formViewInstance.pendingActions.put("[NAVCOMMAND]",825);
				formViewInstance.reloadForm();
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), formViewInstance.logContext);e.printStackTrace();
        }
    }

}
