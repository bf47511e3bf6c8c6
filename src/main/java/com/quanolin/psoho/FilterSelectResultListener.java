/*
 * Saves the filter chosen in the filter-select picker into slot selectedSlot of the study's
 * tblandroid5 row. On success it sends "[RESPAWN]" to FilterDialog's listener and dismisses that
 * dialog.
 */
package com.quanolin.psoho;

import android.widget.Toast;

class FilterSelectResultListener implements NoFilterCallback {
    final FilterDialog filterDialog;

    FilterSelectResultListener(FilterDialog filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override // com.quanolin.psoho.NoFilterCallback
    public void onNoFilterPicked(String result) {
        // "No filter" clears the selected slot
        if (result.equals("No filter")) {
            result = "";
        }
        // The column is "filter" plus the slot number, and single quotes are doubled to keep the
        // SQL literal intact: slot 3 with "a'b" gives set filter3='a''b'.
        String sql = "update tblandroid5 set filter" + this.filterDialog.selectedSlot + "='" + result.replace("'", "''") + "' where studyid='" + this.filterDialog.settings.studyId + "'";
        try {
            DbAdapter db = new DbAdapter(this.filterDialog.context);
            db.openWrite(this.filterDialog.context);
            db.execSql(sql);
            db.close();
        } catch (Exception e) {
            Toast.makeText(this.filterDialog.context, "EXCEPTION 000: " + e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        this.filterDialog.listener.onFilterResult("[RESPAWN]");
        this.filterDialog.dismiss();
    }
}
