/*
 * Applies the owner's prepared per-cell maps to the schedule views, then reports the loaded list.
 * When dashValue is 0 it walks labelText, labelColor, noDisplay and textColor in that order, so
 * hiding and text colours come after backgrounds. It then logs analytics event 1055, notifies the
 * activity through returnFromRight, and, if a sync is pending, clears the flag and simulates a
 * press of the sync button.
 */
package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

class WScheduleHandler extends Handler {
    final VisitScheduleFragment owner;

    WScheduleHandler(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        AppUtils.logMessage(3, "STARTING: wschedule.handler", owner.context);
        try {
            if (((Default) owner.getActivity()).appState.dashValue == 0) {
                //apply the prepared cell texts and row styles
                try {
                    // All four maps are applied only when labelText has entries; with an empty
                    // labelText, colours and hidden rows are skipped too.
                    if (owner.labelText.size() > 0) {
                        Iterator itr = owner.labelText.entrySet().iterator();
                        while (itr.hasNext()) {
                            final Map.Entry<Integer, String> item = (Map.Entry<Integer, String>) itr.next();
                            final int tempCellId = item.getKey();
                            final String tempCellText = item.getValue();
                            // Each key is a view id looked up in the activity; an id with no view
                            // gives null, and the resulting exception stops the rest of the batch
                            // via the catch below.
                            final TextView myTv = (TextView) owner.getActivity().findViewById(tempCellId);
                            // The cell text is trimmed, localized, then rendered as HTML.
                            myTv.setText(Html.fromHtml(AppUtils.localizeLabel(owner.context, ((Default) owner.getActivity()).appState, tempCellText.trim(), 1, "", false)));
                        }

                        itr = owner.labelColor.entrySet().iterator();
                        while (itr.hasNext()) {
                            final Map.Entry<Integer, Integer> item = (Map.Entry<Integer, Integer>) itr.next();
                            final int tempCellId = item.getKey();
                            final int tempCellColor = item.getValue();

                            owner.setRowBackgroundColor(tempCellId, tempCellColor);
                        }

                        // Only the keys of noDisplay are used; their values are ignored.
                        itr = owner.noDisplay.entrySet().iterator();
                        while (itr.hasNext()) {
                            final Map.Entry<Integer, Integer> item = (Map.Entry<Integer, Integer>) itr.next();
                            final int tempCellId = item.getKey();
                            owner.hideRow(tempCellId);
                        }

                        itr = owner.textColor.entrySet().iterator();
                        while (itr.hasNext()) {
                            final Map.Entry<Integer, Integer> item = (Map.Entry<Integer, Integer>) itr.next();
                            final int tempCellId = item.getKey();
                            final int tempCellColor = item.getValue();

                            owner.setRowTextColor(tempCellId, tempCellColor);
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logMessage(3, "EXCEPTION.handler.itr.hash_tvtextupdated: " + ex.toString(), owner.context);
                    ex.printStackTrace();
                }
            }

            AnalyticsTracker.writeEventFile(owner.context, 1055, ((Default) owner.getActivity()).appState, "", "Visit list (dash: " + ((Default) owner.getActivity()).appState.dashValue + ") loaded for subject " + ((Default) owner.getActivity()).appState.subjectLabel, "", "", "WSchedule.onActivityCreated");

            ((Default) owner.getActivity()).returnFromRight("wschedule");
            AppUtils.logMessage(3, "SYNC HOOK: " + String.valueOf(((Default) owner.getActivity()).appState.syncPending), owner.context);

            // The flag is cleared before the simulated press so that each pending sync is
            // triggered once.
            if (((Default) owner.getActivity()).appState.syncPending == true) {
                ((Default) owner.getActivity()).appState.syncPending = false;
                ((Default) owner.getActivity()).simulateSyncButtonPushed("wschedule.onactivitycreated");
            }
        } catch (Exception ex) {
            AppUtils.logMessage(3, "EXCEPTION.wschedule.handler: " + ex.toString(), owner.context);
            ex.printStackTrace();
        }
    }
}
