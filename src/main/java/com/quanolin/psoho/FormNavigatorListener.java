package com.quanolin.psoho;

/**
 * SurveyNavDialog sends "[SVSSWITCH]|open|<subjectvisitsurveyid>|<visitsurveyid>" (or "markna" in
 * place of "open"), "[VISITNA]" or "[CANCEL]". A switch saves a changed form first, then loads the
 * chosen form of the current visit; "markna" then asks for the N/A sign-off of that form.
 */
class FormNavigatorListener implements SurveyNavCallback {

    final Default activity;
    FormNavigatorListener(Default activity) { this.activity = activity; }

    @Override
    public void onAction(String buttonCode) {
        try {
            if (buttonCode.equals("[VISITNA]")) {
                activity.startDialogSetLoadedVisitToNAPrompt();
            } else if (buttonCode.startsWith("[SVSSWITCH]|")) {
                String action = buttonCode.split("\\|")[1];
                String svsId = buttonCode.split("\\|")[2];
                if (activity.appState.scrollPosition == 105) {
                    activity.quickSave();
                }
                AppUtils.prepareGlobalsForFormLoad(Default.appContext, activity.appState, "OnReadyListenerForDialogFormNavigator", activity.appState.subjectVisitId, false, svsId);
                activity.fragmentAction("OnReadyListenerForDialogFormNavigator");
                if (action.equals("markna")) {
                    activity.startDialogSetLoadedFormToNAPrompt();
                }
            } else {
                activity.restoreRunId();
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogFormNavigator: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
