/*
 * Handles FilterDialog's OK button: it sends "[OK]" to the dialog's FilterResultListener2 first,
 * then dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class FilterOkClickListener implements View.OnClickListener {
    final FilterDialog filterDialog;

    FilterOkClickListener(FilterDialog filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public void onClick(View v) {
        this.filterDialog.listener.onFilterResult("[OK]");
        this.filterDialog.dismiss();
    }
}
