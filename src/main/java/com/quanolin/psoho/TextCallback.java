/*
 * Single-method callback that hands one chosen string to its implementer.
 */
package com.quanolin.psoho;

public interface TextCallback{
    public void onResult(String choice);
}
