/*
 * Handles OK on the SortDialog2: it reports "[OK]" to the listener and dismisses, and no sort
 * values are written here.
 */
package com.quanolin.psoho;

import android.view.View;

class SortOkListener implements View.OnClickListener
{
  final SortDialog2 dialog;

  SortOkListener(SortDialog2 paramSortDialog2) {
	  this.dialog = paramSortDialog2;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.listener.onSortResult("[OK]");
    this.dialog.dismiss();
  }
}
