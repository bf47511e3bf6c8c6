/*
 * A "[CANCEL]" and any other choice end the same way, by restoring the run id.
 */
package com.quanolin.psoho;

class ShutdownListener implements MessageCallback {

    final Default activity;
    ShutdownListener(Default activity) { this.activity = activity; }

    @Override
    public void onChoice(String choice) {
        if (choice.equals("[CANCEL]")) {
            activity.restoreRunId();
        } else {
            activity.restoreRunId();
        }
    }
}
