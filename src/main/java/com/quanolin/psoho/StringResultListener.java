/*
 * Callback interface that receives a single string result through onStringResult.
 */
package com.quanolin.psoho;

public interface StringResultListener {
    void onStringResult(String str);
}
