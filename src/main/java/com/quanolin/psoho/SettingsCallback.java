/*
 * Receives "[OK]" from SettingsDialog when its OK button is pressed.
 */
package com.quanolin.psoho;

public abstract interface SettingsCallback {
  void onChoice(String choice);
}
