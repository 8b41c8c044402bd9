/*
 * Runs as a foreground service for an active call, showing an ongoing notification that opens
 * MainActivity when tapped. Each start command ensures the channel exists, rebuilds the
 * notification and posts it under the same id. Binding returns null.
 */
package com.lormevo.gardalor.linkus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lormevo.gardalor.MainActivity;
import com.lormevo.gardalor.R;

public class MicroPhoneService extends Service {
  private static final String CHANNEL_ID = "linkus_calls";

  @Override
  public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // On API 26 and above a notification must name an existing channel, so the channel is created
    // before the builder uses CHANNEL_ID.
    createChannel();
    Intent open = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is added only from API 23, where it exists; targets of API 31 and above
    // require a mutability flag.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
      PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

    final Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Call in progress")
      .setContentText("Using microphone for call")
      .setOngoing(true)
      .setContentIntent(pi)
      .build();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Reusing id 1001 on every start replaces the one notification instead of adding another;
      // the phone-call and microphone types need API 29.
      startForeground(1001, n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(1001, n);
    }
    // START_STICKY lets the system restart the service with a null intent, which is fine because
    // the intent is never read.
    return START_STICKY;
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance shows the notification without sound.
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW);
      ch.enableLights(false);
      ch.enableVibration(false);
      ch.setLightColor(Color.BLUE);
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.createNotificationChannel(ch);
    }
  }
}
