/*
 * Callback that FilterDialog's flow invokes with "[OK]" or "[RESPAWN]".
 */
package com.quanolin.psoho;

public interface FilterResultListener2 {
    void onFilterResult(String str);
}
