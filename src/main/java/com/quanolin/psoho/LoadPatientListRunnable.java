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
    // No catch here; exceptions from loadPatientList reach the caller.
    activity.loadPatientList();
  }
}
