package com.quanolin.psoho;

/**
 * AudioRecordsDialog sends the path of the recording to play, "[RELOAD]" after a delete, or
 * "[OK]" when closed.
 */
class AudioPlaybackListener implements ResultListener {

    final Default activity;
    AudioPlaybackListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String result) {
        try {
            if (result.equals("[RELOAD]")) {
                activity.startDialogAudioPlayback();
            } else if (result.equals("[OK]") || result.equals("[CANCEL]")) {
                activity.restoreRunId();
            } else {
                // HeaderFragment.playAudioFile plays the file named in serverName.
                activity.appState.serverName = result;
                activity.restoreRunId();
                ((HeaderFragment) activity.getFragmentManager().findFragmentByTag("f2")).playAudioFile();
            }
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogAudioPlayback: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
