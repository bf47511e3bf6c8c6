/*
 * Runs AppUtils.sendErrorAlert with the key and Context fixed at construction, on its own thread
 * once start() is called.
 */
package com.quanolin.psoho;

import android.content.Context;

class CleanupThread extends Thread {

 private final String threadKey;
 private final Context context;
 
 CleanupThread(String threadKey, Context context) {
        this.threadKey = threadKey; 
        this.context = context;
    }

    @Override
    public void run() {
        AppUtils.sendErrorAlert(threadKey, context);
    }
 
   
}
