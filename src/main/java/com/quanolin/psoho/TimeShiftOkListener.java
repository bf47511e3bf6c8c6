/*
 * Handles TimeShiftDialog's Close button: it sends "[OK]" to the dialog's listener, then dismisses
 * the dialog. The new offset is already in settings.timeShiftMinutes.
 */
package com.quanolin.psoho;

import android.view.View;

class TimeShiftOkListener implements View.OnClickListener {
    final TimeShiftDialog timeShiftDialog;

    TimeShiftOkListener(TimeShiftDialog timeShiftDialog) {
        this.timeShiftDialog = timeShiftDialog;
    }

    @Override
    public void onClick(View v) {
        this.timeShiftDialog.listener.onTimeShiftResult("[OK]");
        this.timeShiftDialog.dismiss();
    }
}
