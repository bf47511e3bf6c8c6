/*
 * Handles the first sort-level button: it sets sortLevel to 1 so that the later callbacks write
 * the sort1 columns, then opens the column picker.
 */
package com.quanolin.psoho;

import android.view.View;

class FirstLevelClickListener implements View.OnClickListener
{
  final SortDialog2 dialog;

  FirstLevelClickListener(SortDialog2 paramSortDialog2) {
	  this.dialog = paramSortDialog2;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.sortLevel = 1;
    this.dialog.showColumnPicker();
  }
}
