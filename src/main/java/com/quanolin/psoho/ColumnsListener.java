/*
 * Click handler for SettingsDialog's Columns button; its onClick leaves the dialog and its state
 * unchanged.
 */
package com.quanolin.psoho;

import android.view.View;

class ColumnsListener implements android.view.View.OnClickListener
{
    final SettingsDialog dialog;

    ColumnsListener(SettingsDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        //column selection does nothing
    }
}
