/*
 * Click handler for slot button 1 of FilterDialog: it records 1 in selectedSlot before
 * showFilterSelect, so the save targets column filter1.
 */
package com.quanolin.psoho;

import android.view.View;

class FilterSlot1ClickListener implements View.OnClickListener {
    final FilterDialog filterDialog;

    FilterSlot1ClickListener(FilterDialog filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public void onClick(View v) {
        this.filterDialog.selectedSlot = 1;
        this.filterDialog.showFilterSelect();
    }
}
