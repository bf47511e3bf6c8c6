/*
 * Handles SettingsDialog's Filters button through showFilterDialog; each click builds and shows
 * another FilterDialog.
 */
package com.quanolin.psoho;

import android.view.View;

class FiltersListener implements android.view.View.OnClickListener
{
    final SettingsDialog dialog;

    FiltersListener(SettingsDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        //show filter dialog
        dialog.showFilterDialog();
    }
}
