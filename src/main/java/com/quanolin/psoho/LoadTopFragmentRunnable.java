package com.quanolin.psoho;

class LoadTopFragmentRunnable implements Runnable
{
  final Default activity;

  LoadTopFragmentRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run() {
    // Only calls loadTopFragment; no exception handling here.
    activity.loadTopFragment();
  }
}
