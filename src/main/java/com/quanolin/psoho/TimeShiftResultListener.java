/*
 * Callback that TimeShiftOkListener invokes with "[OK]" when TimeShiftDialog closes.
 */
package com.quanolin.psoho;

public interface TimeShiftResultListener {
    void onTimeShiftResult(String str);
}
