/*
 * Shows a long toast warning that saving hit an unexpected exception, then calls superSaverClose;
 * errors are logged, not rethrown.
 */
package com.quanolin.psoho;

import android.widget.Toast;

class SaveExceptionRetryRunnable implements Runnable
{
  final Default activity;

  SaveExceptionRetryRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      Toast.makeText(Default.appContext, "An unexpected exception occurred during the save process. Please go into the form to verify answers are preserved, otherwise please inform Examplesoft of this message.", Toast.LENGTH_LONG).show();

      // This class differs from SaveExceptionToastRunnable only in passing true here.
      activity.superSaverClose(true);
    } catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION34: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
