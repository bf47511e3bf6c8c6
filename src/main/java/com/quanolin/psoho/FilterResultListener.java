/*
 * Receives FilterDialog's answer for SettingsDialog. "[RESPAWN]" opens a new filter dialog, and
 * any other string calls refresh. A null choice throws from equals.
 */
package com.quanolin.psoho;

class FilterResultListener implements FilterResultListener2
{
    final SettingsDialog dialog;

    FilterResultListener(SettingsDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onFilterResult(String choice)
    {
        if(choice.equals("[RESPAWN]"))
        {
            //respawn
            dialog.showFilterDialog();
        }else
        {
			dialog.refresh();
        } 
    }
}
