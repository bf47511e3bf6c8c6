/*
 * Empties the quick-search box (id 8999) and the saved searchText, then calls the activity's
 * fragmentAction; if the box is already empty it only shows a toast.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class QuickClearListener implements View.OnClickListener {
    final ParticipantListFragment owner;

    QuickClearListener(ParticipantListFragment p) {
        this.owner = p;
    }

    @Override
    public void onClick(View view) {
        EditText eq = ((EditText)owner.getActivity().findViewById(8999));

        // The test reads the box, not appState.searchText, so a saved search whose box was emptied
        // by hand stays in place.
        if (eq.getText().toString().length() > 0) {
            eq.setText("");
            ((Default)owner.getActivity()).appState.searchText = "";

            Toast.makeText(owner.context, "Search box cleared", Toast.LENGTH_SHORT).show();
            ((Default)owner.getActivity()).fragmentAction("QuickClearListener");

        } else {
            Toast.makeText(owner.context, "Search box already empty", Toast.LENGTH_SHORT).show();
        }
    }
}
