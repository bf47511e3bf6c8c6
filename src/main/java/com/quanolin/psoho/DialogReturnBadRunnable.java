/*
 * Shows the activity's lastTag as a long toast, then passes the "dialogreturnbad" action to the
 * same activity's fragmentAction.
 */
package com.quanolin.psoho;

import android.widget.Toast;

class DialogReturnBadRunnable implements Runnable
{
  final Default activity;

  DialogReturnBadRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run() {
    Toast.makeText(Default.appContext, this.activity.lastTag, Toast.LENGTH_LONG).show();
    activity.fragmentAction("dialogreturnbad");
  }
}
