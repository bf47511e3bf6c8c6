/*
 * Finds the "f3" fragment as an SvsFormFragment and calls onWebCallInitialized on its form view
 * with logPath, an empty result and false; a lookup or cast failure is logged.
 */
package com.quanolin.psoho;

class WebCallFailedRunnable implements Runnable
{
  final Default activity;

  WebCallFailedRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      ((SvsFormFragment)activity.getFragmentManager().findFragmentByTag("f3")).formView.onWebCallInitialized(activity.appState.logPath, "", false);
    }
    catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION.ui_bgWebCallInitialize_bad: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
