package com.quanolin.psoho;

/**
 * "[OK]" on the exit dialog closes the app; "[CANCEL]" goes back to where the user was.
 */
class ExitListener implements ExitCallback {

    final Default activity;
    ExitListener(Default activity) { this.activity = activity; }

    @Override
    public void onChoice(String choice) {
        if (choice.equals("[OK]")) { activity.properExit(); }
        else { activity.restoreRunId(); }
    }
}
