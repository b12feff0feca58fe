/*
 * Checks the replay campaign settings kept in default shared preferences. The JSON maps campaign
 * day to time code to config. The tests expect the chosen config to be the one with the greatest
 * time code not later than the current Moscow millisecond of the day. The login screen is expected
 * to show the chosen description and a countdown. store writes the flag, the day and the JSON
 * before any lookup or launch reads them.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.mivavik.agrikhno.model.ReplayCampaignConfig;

/** The replay campaign config: its parsing, the choice by Moscow time, and the login screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class ReplayConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Milliseconds since Moscow midnight, taken when the test object is built. Time codes are
     * compared on this scale, so now/2 is earlier today and now + 3600000 is an hour ahead.
     */
    private final int now = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getMillisOfDay();

    /**
     * Builds one campaign entry as JSON. The description keeps the placeholders date and hour; the
     * login test expects them to be replaced by a day-month date and by the hour passed in.
     */
    private static String config(boolean free, String room, int plusDays, int hour) {
        return String.format("{\"free\":%s,\"roomName\":\"%s\",\"loginScreenDescription\":\"Повтор лекции date в hour:00\","
                + "\"plusDays\":%d,\"lectureBeginHour\":%d}", free, room, plusDays, hour);
    }

    /**
     * Uses commit rather than apply, so the write is done before the next read in the same test.
     */
    private void store(int campaignDay, String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("REPLAY_FLAG", true)
                .putInt("REPLAY_CAMPAIGN_DAY", campaignDay).putString("REPLAY_CAMPAIGN_CONFIG", json).commit();
    }

    @Test
    public void theStoredConfigIsReadByDayAndTimeCode() {
        // Before anything is stored, both lookups give null.
        assertNull(MainActivity.getReplayConfig(context));
        assertNull(MainActivity.getRoomName(context));
        store(1, "{\"1\":{\"0\":" + config(true, "Morning", 1, 19) + ",\"" + (now / 2) + "\":" + config(false, "Noon", 0, 21)
                + ",\"" + (now + 3600000) + "\":" + config(true, "Later", 0, 23) + "},\"2\":{\"0\":{\"roomName\":\"Day2\"}}}");
        Map<Integer, Map<Integer, ReplayCampaignConfig>> replayConfig = MainActivity.getReplayConfig(context);
        assertEquals(2, replayConfig.size());
        assertEquals(3, replayConfig.get(1).size());
        // Day 2's entry has no "free" key, so it is read as false.
        assertFalse(replayConfig.get(2).get(0).isFree());
        // The time codes are 0, now/2 and now plus one hour. The one an hour ahead is not due yet,
        // and now/2 is later than 0, so Noon is chosen.
        assertEquals("Noon", MainActivity.getReplayConfigByCurrentTime(replayConfig.get(1)).getRoomName());
        assertEquals(21, MainActivity.getReplayConfigByCurrentTime(replayConfig.get(1)).getLectureBeginHour());
        // The room comes from day 1's map because REPLAY_CAMPAIGN_DAY was stored as 1.
        assertEquals("Noon", MainActivity.getRoomName(context));

        replayConfig.get(1).remove(now / 2);
        replayConfig.get(1).remove(0);
        // With only the future entry left, no config is due yet, so null is returned.
        assertNull(MainActivity.getReplayConfigByCurrentTime(replayConfig.get(1)));
        // The stored campaign day is 3 and the JSON has no key "3", so there is no room name.
        store(3, "{\"1\":{\"0\":" + config(true, "Morning", 1, 19) + "}}");
        assertNull(MainActivity.getRoomName(context));
    }

    @Test
    public void theLoginScreenShowsTheReplayDescriptionAndCountsDownToIt() {
        store(1, "{\"1\":{\"0\":" + config(true, "Replay1", 1, 19) + "}}");
        MainActivity activity = launch();
        View login = open(activity, 7).getView();
        String header = text(login, R.id.liveStreamHeaderTextView);
        assertTrue(header, header.matches("Повтор лекции \\d\\d [а-я]+ в 19:00"));
        // One second of the main looper lets the countdown run once. The field is then expected to
        // hold the fixed resource text rather than a time. The login button is expected to be
        // visible and the password field hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.live_stream_login_screen_time_until_lection_begin_text), text(login, R.id.untilLectionStartDateTime));
        assertEquals(View.VISIBLE, login.findViewById(R.id.liveStreamLoginScreenLoginButton).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.liveStreamLoginScreenPasswordTextEdit).getVisibility());
    }
}
