/*
 * Finds the fragment tagged "f3", casts it to VisitScheduleFragment and calls
 * continueLoadingForeground; a missing or differently typed fragment ends in an exception that is
 * caught and logged.
 */
package com.quanolin.psoho;

class FragmentRefreshRunnable implements Runnable
{
  final Default activity;

  FragmentRefreshRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      ((VisitScheduleFragment)activity.getFragmentManager().findFragmentByTag("f3")).continueLoadingForeground();
    }
    catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION38: " + localException.toString(), Default.appContext);
    }
  }
}
