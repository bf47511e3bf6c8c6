/*
 * Click handler for slot button 3 of FilterDialog: it records 3 in selectedSlot before
 * showFilterSelect, so the save targets column filter3.
 */
package com.quanolin.psoho;

import android.view.View;

class FilterSlot3ClickListener implements View.OnClickListener {
    final FilterDialog filterDialog;

    FilterSlot3ClickListener(FilterDialog filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public void onClick(View v) {
        this.filterDialog.selectedSlot = 3;
        this.filterDialog.showFilterSelect();
    }
}
