/*
 * Receives the outcome of a SortDialog2: "[RESPAWN]" after a level is saved, or "[OK]".
 */
package com.quanolin.psoho;

public abstract interface SortDialogListener
{
  public abstract void onSortResult(String paramString);
}
