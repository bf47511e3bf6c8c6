package com.quanolin.psoho;

/**
 * Single-method callback handing one string result back to its caller.
 */
public interface TextResultCallback {
  void onResult(String result);
}
