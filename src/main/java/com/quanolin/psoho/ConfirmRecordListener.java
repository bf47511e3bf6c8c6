package com.quanolin.psoho;

/**
 * "Confirm" opens the record picked in the subject list (its row id is in selectedRecord).
 */
class ConfirmRecordListener implements ResultCallback {

    final Default activity;
    ConfirmRecordListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("Confirm")) { activity.patientRowPickedFromList(activity.selectedRecord); }
        else { activity.restoreRunId(); }
    }
}
