/*
 * Shows one notification for each alarm broadcast, built from the extras set by
 * ReplayCampaignConfigReceiver: title and body become the text, and a tap opens MainActivity on
 * top of its parent stack with the action, plus articleNodeId for the article action.
 */
package ru.mivavik.agrikhno.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;

public class ReplayNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The millisecond time cast to int keeps its low 32 bits; the same number names both the
        // notification and its PendingIntent.
        int notificationId = (int) System.currentTimeMillis();
        String action = intent.getStringExtra("action");
        if (action == null) return;
        String articleNodeId = intent.getStringExtra("articleNodeId");
        // An article push without a node id is dropped; other actions need no id.
        if (articleNodeId == null && action.equals("article")) return;
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("action", action);
        if (action.equals("article")) resultIntent.putExtra("articleNodeId", articleNodeId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parent activities declared for MainActivity, so Back from the opened screen
        // follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The notification's id is the request code, so each notification keeps a PendingIntent
        // of its own and opens with its own extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // DEFAULT_ALL turns on the default sound, vibration and lights for this notification.
        builder.setDefaults(Notification.DEFAULT_ALL);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
}
