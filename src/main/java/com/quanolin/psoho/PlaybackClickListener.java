/*
 * Handles both the play and delete buttons of AudioRecordsDialog, telling them apart by view id.
 * Delete ids, from 2000 up, go to deleteItem. Play ids, from 1000, show the pressed image, look up
 * the filename in audioFileNames and rebuild the recording's path from the visit ids. If the file
 * exists, the full path goes to the dialog's listener and the dialog is dismissed.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

class PlaybackClickListener implements View.OnClickListener {

    final AudioRecordsDialog dialog;
    PlaybackClickListener(AudioRecordsDialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) {
        AppUtils.logMessage(3,"STARTING: ButtonListener",dialog.context);
        try {
            String filename = "";
            int buttonid = v.getId();
            // For example, an id of 2003 goes to deleteItem, while an id of 1003 plays the file
            // mapped at 1003.
            if (buttonid >= 2000) { dialog.deleteItem(buttonid); } else {
                ((Button) dialog.findViewById(buttonid)).setBackgroundDrawable(dialog.context.getResources().getDrawable(R.drawable.audiorecord_playback_pressed));
                filename = (String) dialog.audioFileNames.get(buttonid);
                String filepath1 = AppUtils.getStoragePath(dialog.context);
                filepath1 = filepath1 + "/main";
                AppUtils.createDirIfNotExists(dialog.context, filepath1);
                filepath1 = filepath1 + "/STUDY_" + dialog.visitInfo.studyId;
                filepath1 = filepath1 + "/SITE_" + dialog.visitInfo.siteId;
                filepath1 = filepath1 + "/SUBJECT_" + dialog.visitInfo.subjectId;
                filepath1 = filepath1 + "/SV_" + dialog.visitInfo.subjectVisitId;
                filepath1 = filepath1 + "/audio"; AppUtils.createDirIfNotExists(dialog.context, filepath1);
                filepath1 = filepath1 + "/" + filename;
                File myfile1 = new File(filepath1);
                // Read permission is set before the existence check; for a missing file this has
                // no effect, and a toast is shown instead.
                myfile1.setReadable(true);
                if (myfile1.exists()) {
                    AppUtils.logMessage(3, "starting readylistener", dialog.context);
                    dialog.callback.onResult(filepath1);
                    dialog.dismiss();
                } else {
                    Toast.makeText(dialog.context, "file not on device", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ev) { AppUtils.logMessage(3, "EXCEPTION: " + ev.toString(), dialog.context); ev.printStackTrace(); }
    }
}
