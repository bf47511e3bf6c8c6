package com.quanolin.psoho;

import android.widget.Toast;

/**
 * Checks the password entered to leave kiosk mode against the logged-in user's password hash.
 * A match returns to the visit schedule (the modes were set before the kiosk save); a miss asks
 * again.
 */
class KioskExitListener implements NoteCallback {

    final Default activity;
    KioskExitListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String enteredpass) {
        try {
            String hashed = AppUtils.applyTransformRounds(Default.appContext, enteredpass, "UTF-16LE", 1);
            if (activity.appState.password.equals(hashed)) {
                AnalyticsTracker.writeEventFile(Default.appContext, AnalyticsTracker.EVENT_AUTH_KIOSK_LEAVE_USER, activity.appState, "Successful user auth to leave kiosk mode. subjectid: " + activity.appState.subjectId, "Successful user auth to leave kiosk mode", "", "", "OnReadyListenerForDialogKioskExit");
                activity.dialogChoice = 0;
                activity.fragmentAction("OnReadyListenerForDialogKioskExit");
            } else {
                AnalyticsTracker.writeEventFile(Default.appContext, AnalyticsTracker.EVENT_AUTH_KIOSK_LEAVE_USER, activity.appState, "Failed user auth to leave kiosk mode. subjectid: " + activity.appState.subjectId, "Failed user auth to leave kiosk mode, allowing another try", "", "", "OnReadyListenerForDialogKioskExit");
                Toast.makeText(Default.appContext, "Password not correct", Toast.LENGTH_LONG).show();
                activity.startDialogKioskExitPart2();
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogKioskExit: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
