/*
 * Checks a quick-switch password against the local tbluser table. The entered text goes through
 * AppUtils.applyTransformRounds, and the rows matching selectedRecord and that transformed value
 * are counted. A count above zero switches the account, writes an analytics event and refreshes
 * the header.
 */
package com.quanolin.psoho;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Checks the password entered for the user picked in the quick user switcher (selectedRecord).
 * A match makes that user the current one; a miss reopens the switcher with a warning.
 */
class QuickUserPasswordListener implements NoteCallback {

    final Default activity;
    QuickUserPasswordListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String enteredpass) {
        // "[CANCEL]" from the note dialog skips the check entirely.
        if (enteredpass.equals("[CANCEL]")) {
            activity.restoreRunId();
        } else {
            String hashed = AppUtils.applyTransformRounds(Default.appContext, enteredpass, "UTF-16LE", 1);
            boolean passwordOk = false;
            DbHelper helper = new DbHelper(Default.appContext);
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                // COLLATE NOCASE applies only to the username comparison, so "Ann" matches "ann",
                // while the password value must match exactly.
                Cursor cursor = db.rawQuery("select count(1) from tbluser where username=? COLLATE NOCASE and password=?", new String[] { activity.selectedRecord, hashed });
                if (cursor.moveToFirst()) {
                    passwordOk = cursor.getInt(0) > 0;
                }
                cursor.close();
            } catch (Exception ev) {
                AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogQuickUserPassword: " + ev.toString(), Default.appContext);
                ev.printStackTrace();
            }
            helper.close();
            if (passwordOk) {
                // Written before userAccountInfoUpdate runs, so "from" uses the username held at
                // that point.
                AnalyticsTracker.writeEventFile(Default.appContext, AnalyticsTracker.EVENT_LOGIN_QUICKSWITCH, activity.appState, "", "Quick user switch from " + activity.appState.username + " to " + activity.selectedRecord, "", "", "OnReadyListenerForDialogQuickUserPassword");
                activity.userAccountInfoUpdate(activity.selectedRecord, hashed);
                activity.refreshHeaderButtons();
                activity.restoreRunId();
            } else {
                activity.quickUserSwitcher(true);
            }
        }
    }
}
