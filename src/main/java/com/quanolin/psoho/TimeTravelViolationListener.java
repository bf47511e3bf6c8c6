/*
 * Any choice from the time-travel violation dialog ends the app through properExit; an exception
 * thrown there is logged with its stack trace rather than passed on.
 */
package com.quanolin.psoho;

class TimeTravelViolationListener implements MessageCallback {

    final Default activity;
    TimeTravelViolationListener(Default activity) { this.activity = activity; }

    @Override
    public void onChoice(String choice) {
        AppUtils.logMessage(3, "STARTING: OnReadyListenerForDialogTimeTravelViolation", Default.appContext);
        try {
            activity.properExit();
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogTimeTravelViolation: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
