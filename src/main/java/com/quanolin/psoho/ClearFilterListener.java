/*
 * Blanks the four filter columns of tblandroid5 for the current study, then calls the activity's
 * showProgressThenStart(false); any database error shows an "err000" toast instead.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class ClearFilterListener implements View.OnClickListener {
    final ParticipantListFragment owner;

    ClearFilterListener(ParticipantListFragment p) {
        this.owner = p;
    }

    @Override
    public void onClick(View view) {
        try {
            DbAdapter sdba = new DbAdapter(owner.context);
            sdba.openWrite(owner.context);
            sdba.execSql("update tblandroid5 set filter1='',filter2='',filter3='',filter4=''" +
                    " where studyid='" + ((Default)owner.getActivity()).appState.studyId + "';");
            sdba.close();
        } catch (Exception eq) {
            eq.printStackTrace();
            Toast.makeText(owner.context, "err000: " + eq.toString(), Toast.LENGTH_SHORT).show();

            // Returning here means showProgressThenStart runs only after the update and close have
            // both succeeded.
            return;
        }

        ((Default)owner.getActivity()).showProgressThenStart(false);
    }
}
