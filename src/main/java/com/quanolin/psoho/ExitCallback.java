/*
 * Receives ExitDialog's choice: "[OK]" from Yes, Exit or "[CANCEL]" from Don't Exit.
 */
package com.quanolin.psoho;

public abstract interface ExitCallback {
  void onChoice(String choice);
}
