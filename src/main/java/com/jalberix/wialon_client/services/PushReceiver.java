package com.jalberix.wialon_client.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.PushUtils;

/**
 * A push (GCM's com.google.android.c2dm.intent.RECEIVE, sent with Manifest.permission.C2D_MESSAGE).
 * Its data, all strings: the text under PushUtils.EXTRA_MESSAGE ("message"), the unit it concerns
 * under "unit_id" and "unit_name", and under "user_id" the user whose push app this device is (the
 * app may hold no session when a push comes). It is stored (NotificationsDbHelper tells its
 * observers) and shown as a system notification; a tap opens MainActivity on the map of that unit
 * with the notification (unit_id_key, notification_id_key).
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String EXTRA_UNIT_ID = "unit_id";
    public static final String EXTRA_UNIT_NAME = "unit_name";
    public static final String EXTRA_USER_ID = "user_id";
    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        long unitId = Long.parseLong(intent.getStringExtra(EXTRA_UNIT_ID));
        String unitName = intent.getStringExtra(EXTRA_UNIT_NAME);
        String message = intent.getStringExtra(PushUtils.EXTRA_MESSAGE);
        long id = NotificationsDbHelper.getInstance(context).addNotification(PushUtils.getCurrentServerHashCode(),
                Long.parseLong(intent.getStringExtra(EXTRA_USER_ID)), unitId, unitName, message, System.currentTimeMillis() / 1000);

        // a running MainActivity takes the tap in onNewIntent
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(Constants.UNIT_ID_KEY, unitId)
                .putExtra(Constants.NOTIFICATION_ID_KEY, id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        manager.notify((int) id, builder.setSmallIcon(R.drawable.badge)
                .setContentTitle(unitName)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, (int) id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
