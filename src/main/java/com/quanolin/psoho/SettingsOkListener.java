/*
 * Handles SettingsDialog's OK button: it reports "[OK]" to its SettingsCallback, then dismisses
 * the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class SettingsOkListener implements android.view.View.OnClickListener
{
    final SettingsDialog dialog;

    SettingsOkListener(SettingsDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.callback.onChoice("[OK]");
        dialog.dismiss();
    }
}
