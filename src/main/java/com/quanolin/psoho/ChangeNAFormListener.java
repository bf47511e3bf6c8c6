package com.quanolin.psoho;

/**
 * "Yes, change form status" takes the loaded form out of N/A (back to status "2", New) and reloads
 * it; any other choice goes back to the form as it was.
 */
class ChangeNAFormListener implements ResultCallback {

    final Default activity;
    ChangeNAFormListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        try {
            if (returnstrByRef.equals("Yes, change form status")) {
                AppUtils.changeTargetSurveyStatus(Default.appContext, activity.appState, "2", activity.appState.subjectVisitSurveyId, "OnReadyListenerForDialogChangeNAFormToNew");
                activity.fragmentAction("OnReadyListenerForDialogChangeNAFormToNew");
            } else {
                activity.restoreRunId();
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogChangeNAFormToNew: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
