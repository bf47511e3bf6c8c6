/*
 * Handles the third sort-level button: it sets sortLevel to 3 so that the later callbacks write
 * the sort3 columns, then opens the column picker.
 */
package com.quanolin.psoho;

import android.view.View;

class ThirdLevelClickListener implements View.OnClickListener
{
  final SortDialog2 dialog;

  ThirdLevelClickListener(SortDialog2 paramSortDialog2) {
	  this.dialog = paramSortDialog2;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.sortLevel = 3;
    this.dialog.showColumnPicker();
  }
}
