/*
 * Receives Firebase Cloud Messaging events. It saves each new registration token to the default
 * shared preferences and turns an incoming push into a system notification. The push's data map
 * supplies the action, an optional article or question id, an optional long snippet, and flags for
 * putting the saved user's name in front of the title or the body. Tapping the notification opens
 * MainActivity in a fresh task, with the action and id passed as extras.
 */
package ru.mivavik.agrikhno.service.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;

public class SVPFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                         .edit()
                         .putString("FirebaseInstanceId", newToken)
                         .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the low 32 bits of the millisecond clock are kept, so the id can be negative.
        int notificationId = (int) System.currentTimeMillis();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        String pushAction = data.get("action");
        String articleNodeId = data.get("articleNodeId");
        String questionId = data.get("questionId");
        String content = data.get("snippet");
        
        // A push without an action, or a data-only push with no title and body, shows no
        // notification at all.
        if (pushAction == null || notification == null) return;
        
        String userName = getUserName();
        String contentTitle, contentText;
        contentTitle = contentText = null;
        //если пуш персональный и указано куда приклеивать имя
        if (data.containsKey("personal") && data.containsKey("attachTo") && userName != null) {
            String attachTo = data.get("attachTo");
            if (attachTo.equals("title")) {
                contentTitle = userName + ", " + notification.getTitle();
                contentText = notification.getBody();
            }
            else if (attachTo.equals("body")) {
                contentTitle = notification.getTitle();
                contentText = userName + ", " + notification.getBody();
            }
        }
        else {
            contentTitle = notification.getTitle();
            contentText = notification.getBody();
        }
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        
        // A snippet, when present, becomes the longer text shown when the notification is
        // expanded, while the short text stays the body.
        if (content != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        }
        
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops any activities already in the app's task, so
        // MainActivity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("action", pushAction);
        
        // An article or question push that lacks its id returns here, before notify, so it shows
        // no notification. Any other action carries only the action extra.
        if (pushAction.equals("article")) {
            if (articleNodeId == null) return;
            intent.putExtra("articleNodeId", articleNodeId);
        }
        
        if (pushAction.equals("question")) {
            if (questionId == null) return;
            intent.putExtra("questionId", questionId);
        }
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // addParentStack places the parent activities declared for MainActivity beneath it in the
        // back stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // The notification's id is the request code, so each notification keeps a PendingIntent
        // of its own and opens with its own push's extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }
    
    /**
     * Returns the first saved name it finds, checking registration, then free lecture sign-up,
     * then authorized Q&A, then anonymous Q&A. It returns null when none of these keys exists.
     */
    private String getUserName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences.contains("REGISTRATION_NAME")) {
            return preferences.getString("REGISTRATION_NAME", null);
        }
        else if (preferences.contains("FREE_LECTURE_NAME")) {
            return preferences.getString("FREE_LECTURE_NAME", null);
        }
        else if (preferences.contains("QA_AUTHORIZED_NAME")) {
            return preferences.getString("QA_AUTHORIZED_NAME", null);
        }
        else if (preferences.contains("QA_ANONYM_NAME")) {
            return preferences.getString("QA_ANONYM_NAME", null);
        }
        return null;
    }
}
