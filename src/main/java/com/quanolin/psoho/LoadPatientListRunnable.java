package com.quanolin.psoho;

class LoadPatientListRunnable implements Runnable
{
  final Default activity;

  LoadPatientListRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // No catch here; exceptions from loadPatListFragmentPart2 reach the caller.
    activity.loadPatListFragmentPart2();
  }
}
