package com.quanolin.psoho;

/**
 * The audit review only shows events; closing it goes back to where the user was.
 */
class AuditReviewListener implements StringCallback {

    final Default activity;
    AuditReviewListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String result) {
        activity.restoreRunId();
    }
}
