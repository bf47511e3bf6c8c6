/*
 * Reads the quick-search box (id 8999) when Search is clicked. An empty box only shows a toast.
 * Either of two reserved codes turns on appState.adminDebugMenu instead of searching. Any other
 * text is trimmed and stored as appState.searchText, and then the activity's fragmentAction is
 * called.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class QuickSearchListener implements View.OnClickListener {
    final ParticipantListFragment owner;

    QuickSearchListener(ParticipantListFragment p) {
        this.owner = p;
    }

    @Override
    public void onClick(View view) {
        EditText eq = ((EditText)owner.getActivity().findViewById(8999));

        // The emptiness test uses the untrimmed text, so a box holding only spaces passes it and
        // stores an empty searchText.
        if (eq.getText().toString().length() > 0) {
            // Special search codes turn on the admin debug menu instead of searching
            if (eq.getText().toString().trim().equals("ADMIN_CODE_PLACEHOLDER_1") ||
                    eq.getText().toString().trim().equals("ADMIN_CODE_PLACEHOLDER_2")) {
                // Entering a code again leaves the flag on; nothing in this listener turns it off.
                if (((Default)owner.getActivity()).appState.adminDebugMenu) {
                    Toast.makeText(owner.context, "Admin debug menu already turned on", Toast.LENGTH_SHORT).show();
                } else {
                    ((Default)owner.getActivity()).appState.adminDebugMenu = true;
                    Toast.makeText(owner.context, "Admin debug menu enabled", Toast.LENGTH_SHORT).show();
                }
            } else {
                ((Default)owner.getActivity()).appState.searchText = eq.getText().toString().trim();

                ((Default)owner.getActivity()).fragmentAction("QuickListener");
            }
        } else {
            Toast.makeText(owner.context, "Search box empty", Toast.LENGTH_SHORT).show();
        }
    } //End quick search onclick
}
