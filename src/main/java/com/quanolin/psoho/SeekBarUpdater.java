/*
 * Copies the shared player's position into timeElapsed, sets seek bar 300015 to it, and reposts
 * itself on myHandler every 100 ms.
 */
package com.quanolin.psoho;

import android.widget.SeekBar;

class SeekBarUpdater implements Runnable {
    final HeaderFragment fragment;
    SeekBarUpdater(HeaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            this.fragment.timeElapsed = HeaderFragment.mp.getCurrentPosition();
            ((SeekBar) this.fragment.getActivity().findViewById(300015)).setProgress((int)this.fragment.timeElapsed);
            double timeRemaining = this.fragment.finalTime - this.fragment.timeElapsed;
            // Reached only when the steps above succeed, so an exception ends the polling loop.
            this.fragment.myHandler.postDelayed(this, 100L);
        } catch (Exception e) {
            AppUtils.logMessage(2, "planned EXCEPTION: " + e.toString(), this.fragment.c);
            e.printStackTrace();
        }
    }
}
