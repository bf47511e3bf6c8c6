package com.quanolin.psoho;

/**
 * TimeShiftDialog has already applied the mock offset; closing it goes back to where the user was.
 */
class MockTimeListener implements TimeShiftResultListener {

    final Default activity;
    MockTimeListener(Default activity) { this.activity = activity; }

    @Override
    public void onTimeShiftResult(String str) {
        activity.restoreRunId();
    }
}
