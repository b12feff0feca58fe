/*
 * Checks how the app turns Firebase messages, launch intents, alarms and broadcasts into
 * notifications and screens. Messages go straight to onMessageReceived of a service built by
 * Robolectric, and the shadow NotificationManager shows what was posted. A notification's content
 * intent is compared with the intents that open MainActivity. The replay campaign is driven by
 * calling its two receivers directly, while shared preferences keep the flag, the begin day and
 * the current day between calls. Time is pinned on the Joda clock where needed and set back to
 * system time after each test.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import ru.mivavik.agrikhno.fragments.ArticleFragment;
import ru.mivavik.agrikhno.fragments.FeedFragment;
import ru.mivavik.agrikhno.fragments.QuestionFragment;
import ru.mivavik.agrikhno.fragments.live.LiveStreamLoginScreenFragment;
import ru.mivavik.agrikhno.receiver.ReplayCampaignConfigReceiver;
import ru.mivavik.agrikhno.receiver.ReplayNotificationReceiver;
import ru.mivavik.agrikhno.service.messaging.SVPFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void systemTime() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Data comes as key and value pairs, so an odd count throws on data[i + 1]. A null title sends
     * a data-only message. Returns null when the count of posted notifications did not grow.
     * Otherwise it returns the first one in the shadow's list, which is the new one only while no
     * other is posted; that is why one test calls cancelAll between pushes.
     */
    private Notification push(String title, String body, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        if (title != null) message.setNotification(title, body);
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        SVPFirebaseMessagingService service = Robolectric.buildService(SVPFirebaseMessagingService.class).create().get();
        int before = shadowOf(notifications).size();
        service.onMessageReceived(message.build());
        return shadowOf(notifications).size() > before ? shadowOf(notifications).getAllNotifications().get(0) : null;
    }

    /** The intent with which tapping the notification opens the app. */
    private static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Moscow time today at that hour. */
    private static void moscowTime(int hour, int minute) {
        // Only the Joda clock is fixed: today's date in Moscow with the given hour and minute and
        // zero seconds, turned into epoch millis in that zone.
        DateTimeUtils.setCurrentMillisFixed(LocalDateTime.now(DateTimeZone.forID("Europe/Moscow"))
                .withTime(hour, minute, 0, 0).toDateTime(DateTimeZone.forID("Europe/Moscow")).getMillis());
    }

    @Test
    public void aPushWithAnActionShowsItsNotificationOpeningTheApp() {
        launch();
        assertNotNull(notifications.getNotificationChannel(context.getString(R.string.default_notification_channel_id)));
        // The snippet data value becomes the expanded big text, and the action value travels in
        // the intent that opens MainActivity.
        Notification notification = push("Трансляция", "Лекция в эфире", "action", "live_stream", "snippet", "Весь текст новости");
        assertEquals("Трансляция", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Весь текст новости", notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        assertEquals("live_stream", opened(notification).getStringExtra("action"));
        assertEquals(MainActivity.class.getName(), opened(notification).getComponent().getClassName());
    }

    @Test
    public void aPersonalPushPutsTheUsersNameWhereItSays() {
        preferences.edit().putString("REGISTRATION_NAME", "Вера").commit();
        // With personal set to 1, the stored name and a comma go in front of the title or the
        // body, as attachTo says. For example, "лекция завтра" becomes the name followed by ",
        // лекция завтра".
        Notification toTitle = push("лекция завтра", "Ждём вас", "action", "live_stream", "personal", "1", "attachTo", "title");
        assertEquals("Вера, лекция завтра", toTitle.extras.getString(NotificationCompat.EXTRA_TITLE));
        notifications.cancelAll();
        Notification toBody = push("Лекция завтра", "ждём вас", "action", "live_stream", "personal", "1", "attachTo", "body");
        assertEquals("Вера, ждём вас", toBody.extras.getString(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void pushesWithoutWhatTheirActionNeedsShowNothing() {
        // No notification is posted for a push with no action, an article without articleNodeId, a
        // question with no other data, or a data-only message. Only the article with a node id
        // posts one.
        assertNull(push("Без действия", "текст"));
        assertNull(push("Статья", "текст", "action", "article"));
        assertNull(push("Вопрос", "текст", "action", "question"));
        assertNotNull(push("Статья", "текст", "action", "article", "articleNodeId", "101"));
        assertNull(push(null, null, "action", "live_stream"));
    }

    @Test
    public void anOlderNotificationOpensItsOwnPush() {
        Notification older = push("Статья", "текст", "action", "article", "articleNodeId", "101");
        // The main looper clock moves one second between the two pushes. Both notifications stay,
        // and the older one's intent still carries 101, not the later 114.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        push("Статья", "текст", "action", "article", "articleNodeId", "114");
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("101", opened(older).getStringExtra("articleNodeId"));
    }

    @Test
    public void aNewTokenIsStored() {
        Robolectric.buildService(SVPFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", preferences.getString("FirebaseInstanceId", null));
    }

    /**
     * Extras come as name and value pairs. AppDriver.launch runs first and its activity is
     * dropped; the activity returned is a second one set up with this intent.
     */
    private static MainActivity openWith(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        AppDriver.launch();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void aNotificationOpensTheScreenOfItsAction() {
        MainActivity article = openWith("action", "article", "articleNodeId", "114");
        // The article screen is waited for, while the question screen below needs only one idle of
        // the main looper.
        waitFor(() -> shown(article) instanceof ArticleFragment);
        assertEquals("Основы удобрений", text(shown(article).getView(), R.id.articleTitle));

        MainActivity question = openWith("action", "question", "questionId", "325");
        ShadowLooper.idleMainLooper();
        assertTrue(shown(question) instanceof QuestionFragment);
        // The string extra "325" arrives as the int argument questionId, and an unknown action
        // falls back to the feed.
        assertEquals(325, shown(question).getArguments().getInt("questionId"));

        MainActivity liveStream = openWith("action", "live_stream");
        assertTrue(shown(liveStream) instanceof LiveStreamLoginScreenFragment);
        MainActivity unknown = openWith("action", "something");
        assertTrue(shown(unknown) instanceof FeedFragment);
    }

    @Test
    public void theReplayActionStartsTheCampaignToday() {
        openWith("action", "replay");
        // The replay action sets the flag and stores today's day of the year in Moscow time as the
        // campaign's first day.
        assertTrue(preferences.getBoolean("REPLAY_FLAG", false));
        assertEquals(LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getDayOfYear(),
                preferences.getInt("REPLAY_CAMPAIGN_BEGIN_DAY_OF_YEAR", 0));
    }

    /** Two broadcasts, as the hourly alarm sends them: the first stores the config, the second reads it. */
    private ShadowAlarmManager.ScheduledAlarm broadcastTwice(int daysSinceBegin) {
        // The begin day is today's day of year minus daysSinceBegin, so 1 means the campaign began
        // yesterday and -1 means it begins tomorrow. The looper is idled after each broadcast so
        // work it posts is done before the next one. Returns the next alarm, or null when none is
        // scheduled.
        int today = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getDayOfYear();
        preferences.edit().putBoolean("REPLAY_FLAG", true).putInt("REPLAY_CAMPAIGN_BEGIN_DAY_OF_YEAR", today - daysSinceBegin).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 2; i++) {
            new ReplayCampaignConfigReceiver().onReceive(context, new Intent());
            ShadowLooper.idleMainLooper();
        }
        return alarms.getNextScheduledAlarm();
    }

    @Test
    public void theCampaignReceiverStoresTheDayAndSchedulesItsNextPush() {
        moscowTime(12, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = broadcastTwice(1);
        // Begun one day ago, the campaign's stored day is 1, and a config string is stored next to
        // it.
        assertEquals(1, preferences.getInt("REPLAY_CAMPAIGN_DAY", 0));
        assertNotNull(preferences.getString("REPLAY_CAMPAIGN_CONFIG", null));
        // the day stored by the first pass is 1 now, so a third broadcast schedules day 1's 18:00 push
        new ReplayCampaignConfigReceiver().onReceive(context, new Intent());
        ShadowLooper.idleMainLooper();
        alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent push = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReplayNotificationReceiver.class.getName(), push.getComponent().getClassName());
        assertEquals("Повтор начинается", push.getStringExtra("title"));
        // From 12:00 to the 18:00 push is 6 × 3600 × 1000 = 21,600,000 ms, checked with one minute
        // of slack.
        assertEquals(6 * 3600 * 1000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60000);
    }

    @Test
    public void aPushTimeThatHasComeIsNotScheduled() {
        // At 18:00 on day 1, that day's push time has come, so broadcasting schedules no alarm at
        // all.
        moscowTime(18, 0);
        preferences.edit().putInt("REPLAY_CAMPAIGN_DAY", 1).commit();
        broadcastTwice(1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theCampaignEndsAfterItsLastDayAndIgnoresANegativeDay() {
        // Begun three days ago, the campaign is past its last day and the flag is stored as false.
        // Reading with default true makes a missing key fail the check.
        broadcastTwice(3);
        assertFalse(preferences.getBoolean("REPLAY_FLAG", true));

        preferences.edit().remove("REPLAY_CAMPAIGN_DAY").commit();
        // A begin day of tomorrow gives day -1, which is not stored.
        broadcastTwice(-1);
        assertFalse(preferences.contains("REPLAY_CAMPAIGN_DAY"));
    }

    @Test
    public void theReplayNotificationShowsTheScheduledPush() {
        Intent scheduled = new Intent().putExtra("action", "article").putExtra("articleNodeId", "101")
                .putExtra("title", "Статья к лекции").putExtra("body", "Прочитайте перед повтором");
        new ReplayNotificationReceiver().onReceive(context, scheduled);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Статья к лекции", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("101", opened(notification).getStringExtra("articleNodeId"));

        // An article push with no node id is dropped, so the count stays at 1.
        new ReplayNotificationReceiver().onReceive(context, new Intent().putExtra("action", "article").putExtra("title", "Без статьи"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void theWelcomeSlidesShowOnceOnTheFirstStart() {
        // On first start, MainActivity starts the slides for a result; the test builds that
        // activity itself from the same intent.
        MainActivity first = launch();
        Intent welcome = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(SVPWelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        SVPWelcomeActivity slides = Robolectric.buildActivity(SVPWelcomeActivity.class, welcome).setup().get();
        assertTrue(findText(slides.getWindow().getDecorView(), slides.getString(R.string.app_name)));
        // The first Button in the tree closes the slides with RESULT_OK. That result is fed back
        // to the first MainActivity, so the second launch starts nothing.
        findButton(slides.getWindow().getDecorView()).performClick();
        assertTrue(slides.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(slides).getResultCode());
        shadowOf(first).receiveResult(welcome, android.app.Activity.RESULT_OK, null);

        MainActivity second = launch();
        assertNull(shadowOf(second).getNextStartedActivityForResult());

        // a screen that it started, left with Back, brings no result intent and closes it
        SVPWelcomeActivity again = Robolectric.buildActivity(SVPWelcomeActivity.class, welcome).setup().get();
        again.onActivityResult(1, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals text exactly. A Button
     * is a TextView too, so its label also counts.
     */
    private static boolean findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first Button met depth-first in child order, or null when the tree has none.
     */
    private static android.widget.Button findButton(android.view.View view) {
        if (view instanceof android.widget.Button) return (android.widget.Button) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.Button button = findButton(((android.view.ViewGroup) view).getChildAt(i));
                if (button != null) return button;
            }
        }
        return null;
    }
}
