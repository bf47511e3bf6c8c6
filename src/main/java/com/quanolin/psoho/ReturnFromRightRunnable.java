/*
 * Calls returnFromRight on the activity with the fixed string "default.runreturnfromright".
 */
package com.quanolin.psoho;

class ReturnFromRightRunnable implements Runnable
{
  final Default activity;

  ReturnFromRightRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.returnFromRight("default.runreturnfromright");
  }
}
