/*
 * Receives the outcome of a QueryDialog: "[OK]" after a save, or "[CANCEL]".
 */
package com.quanolin.psoho;

public abstract interface QueryDialogListener
{
  public abstract void onQueryResult(String paramString);
}
