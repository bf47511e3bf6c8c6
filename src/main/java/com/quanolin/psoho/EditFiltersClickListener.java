/*
 * Click handler for FilterDialog's "Create/Edit Filters" button: it opens the filter editor
 * through showFilterEditor.
 */
package com.quanolin.psoho;

import android.view.View;

class EditFiltersClickListener implements View.OnClickListener {
    final FilterDialog filterDialog;

    EditFiltersClickListener(FilterDialog filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public void onClick(View v) {
        this.filterDialog.showFilterEditor();
    }
}
