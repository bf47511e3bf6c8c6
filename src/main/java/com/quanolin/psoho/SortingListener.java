/*
 * Handles SettingsDialog's Sorting button by opening a new SortDialog2 through showSortDialog.
 */
package com.quanolin.psoho;

import android.view.View;

class SortingListener  implements android.view.View.OnClickListener
{
	final SettingsDialog dialog;

	SortingListener(SettingsDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.showSortDialog();
	} 
}
