package com.quanolin.psoho;

/**
 * Closes the instruction (InfoDialog) shown for drawable pages or audio recording: its only
 * result, "[OK]", restores the run id.
 */
class InstructionListener implements InfoCallback {

    final Default activity;
    InstructionListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String result) {
        activity.restoreRunId();
    }
}
