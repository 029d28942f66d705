/*
 * Stand-in for Firebase Cloud Messaging's service on the phone: when the host creates the app's
 * messaging service it gets a push token through onNewToken, and PushEndpoint hands it the data
 * messages sent to that token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class FirebaseMessagingService extends Service {
    private static final Map<String, FirebaseMessagingService> services = new HashMap<>();

    private String token;

    static FirebaseMessagingService forToken(String token) {
        synchronized (services) {
            return services.get(token);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        token = UUID.randomUUID().toString();
        synchronized (services) {
            services.put(token, this);
        }
        onNewToken(token);
    }

    @Override
    public void onDestroy() {
        synchronized (services) {
            services.remove(token);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
