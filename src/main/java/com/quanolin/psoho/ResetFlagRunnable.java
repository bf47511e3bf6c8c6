/*
 * Clears the Default activity's screenDimmed flag by setting it to false.
 */
package com.quanolin.psoho;

class ResetFlagRunnable implements Runnable
{
  final Default activity;

  ResetFlagRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.screenDimmed = false;
  }
}
