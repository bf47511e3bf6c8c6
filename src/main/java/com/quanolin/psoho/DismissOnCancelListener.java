/*
 * Calls restoreRunId on the owning Default activity each time the dialog it listens to is
 * cancelled.
 */
package com.quanolin.psoho;

import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
  final Default activity;

  DismissOnCancelListener(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void onCancel(DialogInterface paramDialogInterface)
  {
    activity.restoreRunId();
  }
}
