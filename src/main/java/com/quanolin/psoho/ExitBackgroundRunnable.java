/*
 * Passes the "exitbackgroundthreadtofragaction" action to the Default activity's fragmentAction,
 * with no exception handling.
 */
package com.quanolin.psoho;

class ExitBackgroundRunnable implements Runnable
{
  final Default activity;

  ExitBackgroundRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.fragmentAction("exitbackgroundthreadtofragaction");
  }
}
