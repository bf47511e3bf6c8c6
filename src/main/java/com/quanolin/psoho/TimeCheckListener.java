package com.quanolin.psoho;

/**
 * The user confirms the device time and zone. Confirmed, the start checks go on; otherwise the app
 * closes, since every record is stamped with this time.
 */
class TimeCheckListener implements ResultCallback {

    final Default activity;
    TimeCheckListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        try {
            if (returnstrByRef.equals("Time and zone is correct")) {
                AnalyticsTracker.writeEventFile(Default.appContext, AnalyticsTracker.EVENT_MISC_DATETIMECHECK_PASS, activity.appState, "", "Time and timezone confirmed by user: " + activity.appState.username, "", "", "OnReadyListenerForDialogTimeCheckToUser");
                activity.startRecentSyncPromptCheck();
            } else {
                AnalyticsTracker.writeEventFile(Default.appContext, AnalyticsTracker.EVENT_MISC_DATETIMECHECK_FAIL, activity.appState, "", "Time and timezone reported not correct by user: " + activity.appState.username, "", "", "OnReadyListenerForDialogTimeCheckToUser");
                activity.properExit();
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogTimeCheckToUser: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
