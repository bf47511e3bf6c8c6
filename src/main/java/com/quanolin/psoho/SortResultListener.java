/*
 * Receives SortDialog2's answer for SettingsDialog. "[RESPAWN]" opens a new sort dialog, and any
 * other string calls refresh. A null choice throws from equals.
 */
package com.quanolin.psoho;

class SortResultListener implements SortDialogListener
{
    final SettingsDialog dialog;

    SortResultListener(SettingsDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onSortResult(String choice)
    {
        if(choice.equals("[RESPAWN]"))
        { 
            //respawn
            dialog.showSortDialog();
        }else
        {
			dialog.refresh();
        } 
    }
}
