package com.quanolin.psoho;

/**
 * Accepts a message choice and discards it: onChoice compares it with "[CANCEL]" and ignores the
 * outcome.
 */
class DialogNoOpListener implements MessageCallback {

    final FormView formViewInstance;

    DialogNoOpListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }

    @Override
    public void onChoice(String returnStr) {
        returnStr.equals("[CANCEL]");
    }

}
