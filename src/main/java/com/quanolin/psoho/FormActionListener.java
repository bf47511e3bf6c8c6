package com.quanolin.psoho;

class FormActionListener implements ResultCallback {

    final Default activity;
    FormActionListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        // Cancel restores the run id; otherwise the chosen menu text goes to svsMenuChoiceProcessor.
        if (returnstrByRef.equals("[CANCEL]")) { activity.restoreRunId(); }
        else { activity.svsMenuChoiceProcessor(returnstrByRef); }
    }
}
