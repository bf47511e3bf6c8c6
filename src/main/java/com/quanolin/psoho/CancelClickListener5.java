/*
 * Handles Cancel on the QueryDialog by reporting "[CANCEL]" to the dialog's listener and then
 * dismissing it without saving anything.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelClickListener5
  implements View.OnClickListener
{
  final QueryDialog dialog;

  CancelClickListener5(QueryDialog paramQueryDialog)
  {
    this.dialog = paramQueryDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.listener.onQueryResult("[CANCEL]");
    this.dialog.dismiss();
  }
}
