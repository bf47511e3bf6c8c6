/*
 * Callback through which the filter edit dialog reports a saved friendly name, "[OK]" or
 * "[CANCEL]".
 */
package com.quanolin.psoho;

public interface FilterCallback {
     public void onResult(String strFilterName);
}
