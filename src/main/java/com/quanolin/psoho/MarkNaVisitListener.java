/*
 * Applies a signed Mark NA decision to the whole visit. It first writes an audit event 2006 naming
 * the user and reason, then sets the remaining forms to NA and gives the visit the current date
 * string as end date and status "1". The subject, the visit and the step answers are then saved in
 * turn. The save time is logged, and fragmentAction runs whether or not the saves succeeded.
 */
package com.quanolin.psoho;

import android.os.SystemClock;

class MarkNaVisitListener implements ResultCallback2 {

    final Default activity;
    MarkNaVisitListener(Default activity) { this.activity = activity; }


    @Override
    public void onResult(String returnstrByRef) {
        try {
            if (returnstrByRef.equals("[CANCEL]")) { activity.restoreRunId(); }
            else {
                // pipe-delimited result: index 1 is the reason, index 2 the user, index 3 the signature
                String reason = returnstrByRef.split("\\|")[1];
                // Too few pipe fields makes one of these splits throw before any change; the catch
                // below logs the exception.
                String user = returnstrByRef.split("\\|")[2];
                String signature = returnstrByRef.split("\\|")[3];
                AnalyticsTracker.writeEventFile(Default.appContext, 2006, activity.appState, "mark na whole visit action sign and comment form returnstr: " + returnstrByRef, "Mark NA Whole Visit action auth for user: " + user + ", reason: " + reason + " (signature on file)", "", "", "OnReadyListenerForDialogSetLoadedVisitToNAPrompt");
                AppUtils.setRemainingFormsToNA(Default.appContext, activity.appState);
                AppUtils.applyVisitEndDate(Default.appContext, activity.appState, AppUtils.currentDateString(activity.appState, 0, true, false));
                AppUtils.changeVisitStatus(Default.appContext, activity.appState, "1", "OnReadyListenerForDialogSetLoadedVisitToNAPrompt");
                // uptimeMillis is monotonic, so changes to the wall clock do not affect the
                // measured save time.
                long starttimeMs = SystemClock.uptimeMillis();
                boolean savePassed = true;
                // The three saves are chained: each runs only if the one before it succeeded. The
                // first failure stops the rest and logs which step (a, b2 or c) failed.
                if (!AppUtils.saveSubjectAndDetails(Default.appContext, activity.appState)) {
                    savePassed = false;
                    AppUtils.logMessage(3, "EXCEPTION at a.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", Default.appContext);
                } else {
                    if (!AppUtils.saveVisitAndSurvey(Default.appContext, activity.appState)) {
                        savePassed = false;
                        AppUtils.logMessage(3, "EXCEPTION at b2.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", Default.appContext);
                    } else {
                        if (!AppUtils.saveStepAnswers(Default.appContext, activity.appState)) {
                            savePassed = false;
                            AppUtils.logMessage(3, "EXCEPTION at c.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", Default.appContext);
                        }
                    }
                }
                long endtimeMs = SystemClock.uptimeMillis();
                long totalTimeMs = endtimeMs - starttimeMs;
                AppUtils.logMessage(3, "QuickSave took: " + String.valueOf(totalTimeMs), Default.appContext);
                // A failed save is only logged, and the flow goes on to fragmentAction either way.
                if (!savePassed) {
                    AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogSetLoadedVisitToNAPrompt.savepassed=false", Default.appContext);
                }
                activity.fragmentAction("OnReadyListenerForDialogSetLoadedVisitToNAPrompt");
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION65.OnReadyListenerForDialogSetLoadedVisitToNAPrompt: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
