/*
 * Receives a dialog's outcome as one string, such as a status marker or a file path.
 */
package com.quanolin.psoho;

public interface ResultListener {
    void onResult(String result);
}
