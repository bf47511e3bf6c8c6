/*
 * Receives CameraDialog's result: a Base64 JPEG after a capture, or "[OK]" from Close.
 */
package com.quanolin.psoho;

public abstract interface PhotoCallback {
  void onPhoto(String base64string);
}
