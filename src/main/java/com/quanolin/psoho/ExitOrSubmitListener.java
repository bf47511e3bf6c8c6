/*
 * Cancel restores the run id; any other result is passed unchanged to quickUserSwitchExec.
 */
package com.quanolin.psoho;

class ExitOrSubmitListener implements ResultCallback {

    final Default activity;
    ExitOrSubmitListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) { activity.restoreRunId(); }
        else { activity.quickUserSwitchExec(returnstrByRef); }
    }
}
