/*
 * Single-method callback that hands one string command to whoever implements it.
 */
package com.quanolin.psoho;

public interface ActionCallback{
    public void onResult(String command);
}
