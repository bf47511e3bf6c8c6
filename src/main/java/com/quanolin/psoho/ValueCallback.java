/*
 * Declares a callback that delivers a string value together with a parent view.
 */
package com.quanolin.psoho;

import android.view.View;

public interface ValueCallback {
    public void onValue (View parentView, String value);
}
