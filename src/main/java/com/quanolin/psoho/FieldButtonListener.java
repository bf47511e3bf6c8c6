/*
 * Click handler that the list fragment attaches to every field header button; it keeps that
 * fragment as its owner.
 */
package com.quanolin.psoho;

import android.view.View;

class FieldButtonListener implements View.OnClickListener {
    final ParticipantListFragment owner;

    FieldButtonListener(ParticipantListFragment p) {
        this.owner = p;
    }

    @Override
    public void onClick(View view) {
    }
}
