/*
 * Handles the second sort-level button: it sets sortLevel to 2 so that the later callbacks write
 * the sort2 columns, then opens the column picker.
 */
package com.quanolin.psoho;

import android.view.View;

class SecondLevelClickListener implements View.OnClickListener
{
  final SortDialog2 dialog;

  SecondLevelClickListener(SortDialog2 paramSortDialog2) {
	  this.dialog = paramSortDialog2;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.sortLevel = 2;
    this.dialog.showColumnPicker();
  }
}
