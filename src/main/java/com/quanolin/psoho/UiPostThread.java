/*
 * Posts the activity's leftFragmentRunnable to the UI thread and does nothing else.
 */
package com.quanolin.psoho;

class UiPostThread extends Thread
{
  final Default activity;

  UiPostThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.runOnUiThread(activity.leftFragmentRunnable);
  }
}
