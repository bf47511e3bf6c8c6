package com.quanolin.psoho;

class LoadTopFragmentRunnable implements Runnable
{
  final Default activity;

  LoadTopFragmentRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run() {
    // Only calls fragTop; no exception handling here.
    activity.fragTop();
  }
}
