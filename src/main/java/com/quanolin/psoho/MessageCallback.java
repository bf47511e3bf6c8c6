/*
 * Receives "[OK]" from MessageDialog when its OK button is pressed.
 */
package com.quanolin.psoho;

public abstract interface MessageCallback {
  void onChoice(String choice);
}
