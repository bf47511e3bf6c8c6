/*
 * Posts the activity's saveRunnable to the UI thread and does nothing else.
 */
package com.quanolin.psoho;

class PostSaveRunnableThread extends Thread
{
  final Default activity;

  PostSaveRunnableThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.runOnUiThread(activity.saveRunnable);
  }
}
