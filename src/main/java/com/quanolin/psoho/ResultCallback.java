/*
 * Single-method callback handing back a result string; implementers compare it against fixed
 * values such as "[OK]".
 */
package com.quanolin.psoho;

public interface ResultCallback {
  void onResult(String result);
}
