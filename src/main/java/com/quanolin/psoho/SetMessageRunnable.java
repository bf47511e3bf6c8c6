/*
 * Copies the activity's statusMessage into mypd through setMessage.
 */
package com.quanolin.psoho;

class SetMessageRunnable implements Runnable
{
  final Default activity;

  SetMessageRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.mypd.setMessage(activity.statusMessage);
  }
}
