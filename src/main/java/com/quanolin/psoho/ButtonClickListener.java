/*
 * Forwards each click to the fragment's onButtonHit with the clicked view's id, the code 101, a
 * tag and false.
 */
package com.quanolin.psoho;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final HeaderFragment fragment;

    ButtonClickListener(HeaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        this.fragment.onButtonHit(v.getId(), 101, "buttonlistener.onclick", false);
    }
}
