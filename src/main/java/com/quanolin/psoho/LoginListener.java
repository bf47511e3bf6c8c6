package com.quanolin.psoho;

/**
 * Hands the login dialog's result ("user|hash|password" or "[CANCEL]...") to loginEngineStarter.
 */
class LoginListener implements StringResultListener {

    final Default activity;
    LoginListener(Default activity) { this.activity = activity; }

    @Override
    public void onStringResult(String str) {
        activity.loginEngineStarter(str);
    }
}
