/*
 * Finds the "f3" fragment as an SvsFormFragment and calls onWebCallInitialized on its form view
 * with logPath, webCallResult and true; a lookup or cast failure is logged.
 */
package com.quanolin.psoho;

class WebCallSucceededRunnable implements Runnable
{
  final Default activity;

  WebCallSucceededRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      ((SvsFormFragment)activity.getFragmentManager().findFragmentByTag("f3")).formView.onWebCallInitialized(activity.appState.logPath, activity.appState.webCallResult, true);
    }
    catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION.ui_bgWebCallInitialize_good: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
