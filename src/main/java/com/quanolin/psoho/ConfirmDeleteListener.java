/*
 * Handles the answer from the delete confirmation dialog: any result other than "[CANCEL]" deletes
 * the recording selected in AudioRecordsDialog. It rebuilds the file path the same way
 * PlaybackClickListener does and removes the file and its tblsurveymedia row. It then reports
 * "[RELOAD]" and dismisses the records dialog.
 */
package com.quanolin.psoho;

import android.widget.Toast;

import java.io.File;

class ConfirmDeleteListener implements ResultCallback {

    final AudioRecordsDialog dialog;
    ConfirmDeleteListener(AudioRecordsDialog dialog) { this.dialog = dialog; }

    @Override
    public void onResult(String returnstrByRef) {
        AppUtils.logMessage(3,"STARTING: OnReadyListenerForDialogConfirmDelete",dialog.context);
        try {
            String filename = "";
            // The filename comes from audioFileNames under selectedIndex, which deleteItem sets to
            // the play button id of the chosen row.
            if (!(returnstrByRef.equals("[CANCEL]"))) { filename = (String) dialog.audioFileNames.get(dialog.selectedIndex);
                String filepath1 = AppUtils.getStoragePath(dialog.context);
                // The path is storage/main/STUDY_/SITE_/SUBJECT_/SV_/audio/filename, and the main
                // and audio directories are created if they are missing.
                filepath1 = filepath1 + "/main";
                AppUtils.createDirIfNotExists(dialog.context, filepath1);
                filepath1 = filepath1 + "/STUDY_" + dialog.visitInfo.studyId;
                filepath1 = filepath1 + "/SITE_" + dialog.visitInfo.siteId;
                filepath1 = filepath1 + "/SUBJECT_" + dialog.visitInfo.subjectId;
                filepath1 = filepath1 + "/SV_" + dialog.visitInfo.subjectVisitId;
                filepath1 = filepath1 + "/audio"; AppUtils.createDirIfNotExists(dialog.context, filepath1);
                filepath1 = filepath1 + "/" + filename;
                File myfile1 = new File(filepath1);
                // If the file is absent, only a log line is written: the row stays and the dialog
                // stays open.
                if (myfile1.exists()) {
                    myfile1.delete();
                    // The row is matched on filename alone, with single quotes doubled for the SQL
                    // literal.
                    String sqlstr = "delete from tblsurveymedia where filename='" + filename.replace("'", "''") + "';";
                    AppUtils.executeSqlWithRetry(sqlstr, dialog.context, true);
                    dialog.callback.onResult("[RELOAD]");
                    dialog.dismiss();
                } else { AppUtils.logMessage(3,"EXCEPTION in a.OnReadyListenerForDialogConfirmDelete",dialog.context); }
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3,"EXCEPTION: " + ev.toString(),dialog.context); ev.printStackTrace();
            Toast.makeText(dialog.context, "EXCEPTION IO, could not delete", Toast.LENGTH_LONG).show();
        }
    }
}
