/*
 * Calls properExit on the owning Default activity each time the dialog it listens to is cancelled.
 */
package com.quanolin.psoho;

import android.content.DialogInterface;

class BackCancelListener implements DialogInterface.OnCancelListener
{
  final Default activity;

  BackCancelListener(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void onCancel(DialogInterface paramDialogInterface)
  {
    activity.properExit();
  }
}
