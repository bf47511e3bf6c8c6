package com.quanolin.psoho;

/**
 * Callback of the SMS utility dialog: receives the command the dialog reports when it closes.
 */
public interface SmsActionCallback {
  void onCommand(String command);
}
