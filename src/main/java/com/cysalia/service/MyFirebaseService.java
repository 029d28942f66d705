/*
 * Receives Firebase Cloud Messaging pushes and turns a room call into a notification. A data
 * message whose "type" is "1" carries a "roomId"; the room is looked up in the local room table,
 * and only if it is found is a notification posted that opens InternetDeviceActivity for that
 * room. A new push token is kept in LocalContext. Any exception while handling a message is caught
 * and printed, so a malformed message just produces no notification.
 */
package com.cysalia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cysalia.R;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.utils.LocalContext;
import com.cysalia.view.InternetDeviceActivity;

import java.util.Map;

/**
 * FirebaseService, принимающий сообщения FCM о вызове в комнату и
 * показывающий нотификацию.
 *
 */

public class MyFirebaseService extends FirebaseMessagingService {
    /**
     * FCM gives this phone's push token here; createRoom and joinRoom write it for the room.
     */
    @Override
    public void onNewToken(String token) {
        LocalContext.getInstance(getApplicationContext()).setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        try {
            // A message without a "type" key makes get return null and throws NullPointerException
            // here, which the catch below swallows.
            if (data.get("type").equals("1")) {
                // проверяем, что такая комната есть.
                String roomId = data.get("roomId");

                FirebaseManagementService fmService = FirebaseManagementService.getInstance(getApplicationContext());
                // Rooms are matched by name against roomId, so a call for a room never saved on
                // this phone returns null and is silently ignored.
                FirebaseRoom room = fmService.getRoomByName(roomId);
                if (room != null) {
                    Intent iDeviceIntent = new Intent(getApplicationContext(),
                            InternetDeviceActivity.class);
                    iDeviceIntent.putExtra(Intent.EXTRA_SUBJECT, room);
                    // With CLEAR_TOP, if InternetDeviceActivity is already in the task, the
                    // activities above it are closed and it receives the intent instead of a
                    // second copy being stacked.
                    iDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // FLAG_ONE_SHOT lets the pending intent be used once. Request code 0 and
                    // notification id 0 are fixed, so a newer call replaces the previous
                    // notification, and FLAG_UPDATE_CURRENT its room.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, iDeviceIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    // Uses the user's default notification sound.
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                            .setContentTitle("\u0412\u0430c \u0432\u044b\u0437\u044b\u0432\u0430\u044e\u0442 \u0432 \u0447\u0430\u0442")
                            .setContentText(room.getName())
                            .setSound(defaultSoundUri)
                            .setCategory("event")
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Auto-cancel removes the notification once it is tapped.
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }
        } catch (Exception e) {
            // Failures are only printed; nothing is rethrown, so FCM sees the message as handled.
            e.printStackTrace();
        }
    }
}
