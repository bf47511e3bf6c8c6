package com.quanolin.psoho;

/**
 * Closing a general note that was shown with exitAfter set closes the app.
 */
class GeneralNoteExitListener implements MessageCallback {

    final Default activity;
    GeneralNoteExitListener(Default activity) { this.activity = activity; }

    @Override
    public void onChoice(String choice) {
        activity.properExit();
    }
}
