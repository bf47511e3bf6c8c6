/*
 * Close button handler for AudioRecordsDialog: it reports "[OK]" to the dialog's listener, then
 * dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final AudioRecordsDialog dialog;
    CloseClickListener(AudioRecordsDialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) {
        dialog.callback.onResult("[OK]");
        dialog.dismiss();
    }
}
