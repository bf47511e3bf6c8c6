/*
 * Handles results from the filter editor picker: "[RESPAWN]" reopens a new editor through
 * showFilterEditor, and any other result goes to FilterDialog.onEditorDone.
 */
package com.quanolin.psoho;

class FilterEditorResultListener implements FilterPickCallback {
    final FilterDialog filterDialog;

    FilterEditorResultListener(FilterDialog filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override // com.quanolin.psoho.FilterPickCallback
    public void onFilterPicked(String result) {
        if (result.equals("[RESPAWN]")) {
            this.filterDialog.showFilterEditor();
        } else {
            this.filterDialog.onEditorDone();
        }
    }
}
