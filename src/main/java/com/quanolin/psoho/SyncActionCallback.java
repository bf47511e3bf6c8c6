package com.quanolin.psoho;

/**
 * Callback of the Options (splash) dialog: receives the command the user chose
 * ("[LOGIN]", "[EXIT]", "[BACKTOSYNC]", "[CHGPW]" followed by the e-mail, "[PRIVACY]").
 */
public interface SyncActionCallback {
  void onCommand(String command);
}
