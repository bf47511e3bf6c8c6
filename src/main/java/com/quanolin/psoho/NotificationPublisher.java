/*
 * Posts a Notification carried in the incoming intent and plays a sound for it. The notification
 * and its id are read from the extras named by the two static keys. An optional "soundfile" extra
 * names a raw resource to play; without it the default ringtone is played.
 */
package com.quanolin.psoho;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

public class NotificationPublisher extends BroadcastReceiver
{
  /**
   * onReceive reads the notification id and the notification from the extras with these names.
   */
  public static String extraNotificationId = "notification-id";
  public static String extraNotification = "notification";

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    AppUtils.logMessage(3, "STARTING: NotificationPublisher.onReceive", paramContext);
    NotificationManager localNotificationManager = (NotificationManager)paramContext.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification localNotification = (Notification)paramIntent.getParcelableExtra(extraNotification);
    // A missing id extra falls back to 0.
    int i = paramIntent.getIntExtra(extraNotificationId, 0);
    String str1;
    // A null soundfile becomes empty, so the length check below picks the default ringtone.
    if ((str1 = paramIntent.getStringExtra("soundfile")) == null) {
      str1 = "";
    }
    AppUtils.logMessage(3, "soundfile: " + str1, paramContext);
    // The notification is posted before any sound work, so a sound failure caught below does not
    // stop it from being shown.
    localNotificationManager.notify(i, localNotification);
    MediaPlayer localMediaPlayer = null;

    try
    {
      if (str1.length() == 0)
      {
        RingtoneManager.getRingtone(paramContext, RingtoneManager.getDefaultUri(2)).play();
      }
      else
      {
        (localMediaPlayer = new MediaPlayer()).setVolume(1.0F, 1.0F);
        // The player releases itself on completion, or on error (returning true marks the error as
        // handled), so no reference is kept after onReceive returns.
        localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          public void onCompletion(MediaPlayer paramMediaPlayer)
          {
            paramMediaPlayer.release();
          }
        });
        localMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
          public boolean onError(MediaPlayer paramMediaPlayer, int paramInt1, int paramInt2)
          {
            paramMediaPlayer.release();
            return true;
          }
        });
        // The sound name is turned into a raw resource id in the app's own package and played
        // through an android.resource URI; a name with no matching resource gives id 0.
        localMediaPlayer.setDataSource(paramContext, Uri.parse("android.resource://com.quanolin.psoho/" + paramContext.getResources().getIdentifier("com.quanolin.psoho:raw/" + str1, null, null)));

        // prepare is synchronous, so the source is ready before start is called.
        localMediaPlayer.prepare();
        localMediaPlayer.start();
      }
    }
    catch (Exception localException)
    {
      AppUtils.logMessage(3, "EXCEPTION.nopub.onreceive: " + localException.toString(), paramContext);
      // On failure the player, if it was created, is released here.
      if (localMediaPlayer != null) {
        localMediaPlayer.release();
      }
      localException.printStackTrace();
    }
  }
}
