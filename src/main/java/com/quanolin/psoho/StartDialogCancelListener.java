/*
 * Calls properExit when sessionFlag is set; otherwise it clears dialogShowing and calls
 * fragTerminate with "startdialogsync.cancel()".
 */
package com.quanolin.psoho;

import android.content.DialogInterface;

class StartDialogCancelListener implements DialogInterface.OnCancelListener
{
  final Default activity;

  StartDialogCancelListener(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void onCancel(DialogInterface paramDialogInterface)
  {
    if (activity.sessionFlag) {
      activity.properExit();
    }
    else {
      activity.dialogShowing = false;
      activity.fragTerminate("startdialogsync.cancel()");
    }
  }
}
