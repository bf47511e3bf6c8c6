/*
 * Applies a signed Mark NA decision to the loaded form. The pipe-delimited result is split, and an
 * audit event 2005 is written naming the user and reason. The form's end date and survey status
 * are then updated, and the visit is also ended when getSignatureValue is empty. Last, it calls
 * quickSave and then fragmentAction.
 */
package com.quanolin.psoho;

class MarkNaSignListener implements ResultCallback2 {

    final Default activity;
    MarkNaSignListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        try {
            // "[CANCEL]" only restores the run id and changes no data.
            if (returnstrByRef.equals("[CANCEL]")) { activity.restoreRunId(); }
            else {

                // pipe-delimited result: index 1 is the reason, index 2 the user, index 3 the signature

                String reason = returnstrByRef.split("\\|")[1];
                // A result with fewer than four pipe fields makes one of these splits throw before
                // any data changes; the catch below logs it.
                String user = returnstrByRef.split("\\|")[2];
                String signature = returnstrByRef.split("\\|")[3];
                AnalyticsTracker.writeEventFile(Default.appContext, 2005, activity.appState, "mark na action sign and comment form returnstr: " + returnstrByRef, "Mark NA action auth for user: " + user + ", reason: " + reason + " (signature on file)", "", "", "OnReadyListenerForDialogSetLoadedFormToNAPrompt");
                AppUtils.changeSvsProperty(Default.appContext, activity.appState, "enddate", AppUtils.currentDateString(activity.appState, 0, true, false), "");
                AppUtils.changeTargetSurveyStatus(Default.appContext, activity.appState, "3", activity.appState.subjectVisitSurveyId, "OnReadyListenerForDialogSetLoadedFormToNAPrompt");
                // The visit end date and visit status are set only when getSignatureValue returns
                // an empty string.
                if (AppUtils.getSignatureValue(Default.appContext, activity.appState).length() == 0) {
                    AppUtils.applyVisitEndDate(Default.appContext, activity.appState, AppUtils.currentDateString(activity.appState, 0, true, false));
                    AppUtils.changeVisitStatus(Default.appContext, activity.appState, "1", "OnReadyListenerForDialogSetLoadedFormToNAPrompt");
                }
                // A failed save is only logged, and fragmentAction still runs.
                boolean savePassed = activity.quickSave();
                if (!savePassed) {
                    AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogSetLoadedFormToNAPrompt.savepassed=false", Default.appContext);
                }
                activity.fragmentAction("OnReadyListenerForDialogSetLoadedFormToNAPrompt");
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION65.OnReadyListenerForDialogSetLoadedFormToNAPrompt: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
