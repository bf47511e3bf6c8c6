/*
 * Posts the activity's closeRunnable to the UI thread and does nothing else.
 */
package com.quanolin.psoho;

class PostCloseRunnableThread extends Thread
{
  final Default activity;

  PostCloseRunnableThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.runOnUiThread(activity.closeRunnable);
  }
}
