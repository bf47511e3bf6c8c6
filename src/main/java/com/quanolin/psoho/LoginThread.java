package com.quanolin.psoho;

class LoginThread extends Thread
{
  final Default activity;
  final String credentials;

  LoginThread(Default paramDefault, String paramCredentials)
  {
    this.activity = paramDefault;
    this.credentials = paramCredentials;
  }

  public void run()
  {
    // "username|hash|password" from the login dialog; tryLogin posts loginResultRunnable itself.
    activity.tryLogin(credentials);
  }
}
