package com.quanolin.psoho;

class ReserveTask implements Runnable
{
  final Default activity;

  ReserveTask(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Held in a field that nothing posts; running it does nothing.
  }
}
