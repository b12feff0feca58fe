/*
 * Drives a daily campaign from a broadcast: when REPLAY_FLAG is set, onReceive schedules the next
 * remote-configured push, refreshes the stored campaign config, and then computes the campaign day
 * as today's day-of-year minus the begin day-of-year, both in Moscow time. Both remote-config
 * fetches finish asynchronously, so a run reads the config JSON and campaign day saved by an
 * earlier run, and its own results serve the next one. The day is written back to preferences and
 * reported to Firebase Analytics and Yandex Metrica; once it passes the largest configured day,
 * REPLAY_FLAG is turned off and later broadcasts stop at the first check.
 */
package ru.mivavik.agrikhno.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.SharedPreferenceKeys;

public class ReplayCampaignConfigReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Joda-Time's zone data has to be initialised before DateTimeZone.forID is called below.
        JodaTimeAndroid.init(context);
        if (!pref.getBoolean(SharedPreferenceKeys.REPLAY_FLAG, false)) return;
        // createNotification reads REPLAY_CAMPAIGN_DAY before this run writes the new value
        // further down, so pushes are chosen by the day stored on the previous run.
        createNotification(context);
        updateReplayConfig(context);
        int currentDayOfYear = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getDayOfYear();
        int beginDayOfYear = pref.getInt(SharedPreferenceKeys.REPLAY_CAMPAIGN_BEGIN_DAY_OF_YEAR, 0);
        // Example: begin 100 and today 103 give day 3. Across a new year, begin 360 and today 4
        // give -356, which the negative guard below stops before anything is stored.
        int currentCampaignDay = currentDayOfYear - beginDayOfYear;
        // This is the JSON saved by an earlier updateReplayConfig, not by the fetch just started;
        // with nothing saved yet the run ends here.
        String configJson = pref.getString(SharedPreferenceKeys.REPLAY_CAMPAIGN_CONFIG, null);
        if (configJson == null) return;
        JsonObject configMap = Json.parse(configJson).asObject();
        List<Integer> campaignDays = new ArrayList<>();
        // Only the top-level key names are used; each must be a decimal integer day, or parseInt
        // throws.
        for (String day : configMap.names()) campaignDays.add(Integer.parseInt(day));
        if (campaignDays.isEmpty()) return;
        // Example: keys 0, 1 and 3 give a max of 3, so day 4 turns the flag off; this run still
        // stores and reports day 4, and the next broadcast stops at the flag check.
        if (currentCampaignDay > Collections.max(campaignDays)) {
            pref.edit().putBoolean(SharedPreferenceKeys.REPLAY_FLAG, false).apply();
            FirebaseAnalytics.getInstance(context).setUserProperty("replay_flag", "false");
        }
        // проверка для случаев, когда кампания не начиналась или сегодня первый день кампании
        if (beginDayOfYear == 0 || currentDayOfYear == beginDayOfYear) return;
        // защита от аномалии
        if (currentCampaignDay < 0) return;

        // Saved for the next run's createNotification, which selects that day's pushes.
        pref.edit().putInt(SharedPreferenceKeys.REPLAY_CAMPAIGN_DAY, currentCampaignDay).apply();
        FirebaseAnalytics.getInstance(context).setUserProperty("replay_campaign_day", String.valueOf(currentCampaignDay));
        YandexMetricaConfig yandexConfig = YandexMetricaConfig.newConfigBuilder("YOUR_METRICA_API_KEY").build();
        UserProfile profile = UserProfile.newBuilder()
                .apply(Attribute.customNumber("replay_campaign_day").withValue(currentCampaignDay))
                .build();
        // Activation comes before the report; the profile carries replay_campaign_day as a custom
        // number attribute.
        YandexMetrica.activate(context, yandexConfig);
        YandexMetrica.reportUserProfile(profile);
    }

    private void createNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Captured before the fetch, so the listener uses this value even if onReceive stores a
        // newer day while the fetch is running.
        int currentCampaignDay = pref.getInt(SharedPreferenceKeys.REPLAY_CAMPAIGN_DAY, 0);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // In seconds: a fetch within an hour of the last successful one is served from cached
        // values.
        long cacheExpiration = 3600;
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpiration).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Runs when the task completes, after onReceive has returned; a failed fetch schedules
        // nothing.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Map<Integer, Map<Integer, JsonObject>> replayPushConfigMap = getReplayPushConfigMap(firebaseRemoteConfig.getString("replay_push_config"));
                if (replayPushConfigMap.isEmpty()) return;
                // A day with no entry, such as one past the end of the config, schedules nothing.
                Map<Integer, JsonObject> map = replayPushConfigMap.get(currentCampaignDay);
                // если сейчас нет подходящих уведомлений по дню кампании
                if (map == null) return;
                // Earliest time code still ahead of now in Moscow time; -1 means all of today's
                // codes have already passed.
                int currentPushTimeCode = getNextReplayPushTimeCode(map);
                if (-1 == currentPushTimeCode) return;
                JsonObject currentPushConfig = map.get(currentPushTimeCode);

                // The key is the day and the time code, e.g. day 2 and 36000000 give "2_36000000". It stops repeat broadcasts from scheduling the same push twice.
                if (pref.contains(String.format("%d_%d", currentCampaignDay, currentPushTimeCode))) return;
                if (currentPushConfig == null) return;

                String title = currentPushConfig.getString("title", null);
                String body = currentPushConfig.getString("body", null);
                String articleNodeId = currentPushConfig.getString("articleNodeId", null);
                String action = currentPushConfig.getString("action", null);
                // articleNodeId is optional; title, body and action are all required before a push
                // is scheduled.
                if (title == null || body == null || action == null) return;

                Intent alarmIntent = new Intent(context, ReplayNotificationReceiver.class);
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                alarmIntent.putExtra("action", action);
                alarmIntent.putExtra("title", title);
                alarmIntent.putExtra("body", body);
                if (articleNodeId != null) alarmIntent.putExtra("articleNodeId", articleNodeId);
                // Request code 101 is fixed, so each scheduling reuses one PendingIntent:
                // FLAG_UPDATE_CURRENT swaps in the new extras and AlarmManager.set replaces any
                // alarm still pending for it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 101, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                LocalDateTime time = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow"));
                // The delay is the time code minus the Moscow millis-of-day, added to the current
                // epoch time. Example: code 64800000 at 43200000 gives 21600000 ms, six hours. RTC
                // does not wake the device, so delivery can wait until it is awake.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (currentPushTimeCode - time.getMillisOfDay()), pendingIntent);
                // Recorded only after the alarm is set, so a run that returned early can still
                // schedule this push later.
                pref.edit().putBoolean(String.format("%d_%d", currentCampaignDay, currentPushTimeCode), true).apply();
            }
        });
    }

    /**
     * Turns the two-level JSON object into nested maps: outer keys are campaign days, inner keys
     * are time codes in milliseconds of the Moscow day, and values are push objects. A non-numeric
     * key makes Integer.valueOf throw, and a non-object value makes asObject throw.
     */
    private Map<Integer, Map<Integer, JsonObject>> getReplayPushConfigMap(String jsonStr) {
        JsonObject configMap = Json.parse(jsonStr).asObject();
        Map<Integer, Map<Integer, JsonObject>> result = new HashMap<>();
        for (JsonObject.Member dayMember : configMap) {
            String dayStr = dayMember.getName();
            JsonObject timeCodeMap = dayMember.getValue().asObject();
            Map<Integer, JsonObject> timeCodeCfg = new HashMap<>();
            for (JsonObject.Member timeCodeMember : timeCodeMap) {
                String timeCodeStr = timeCodeMember.getName();
                JsonObject pushConfig = timeCodeMember.getValue().asObject();
                timeCodeCfg.put(Integer.valueOf(timeCodeStr), pushConfig);
            }
            result.put(Integer.valueOf(dayStr), timeCodeCfg);
        }
        return result;
    }

    /**
     * Only strictly later codes count, so a code equal to the current millisecond is treated as
     * passed. Example: codes 36000000 and 64800000 at 43200000 return 64800000.
     */
    private int getNextReplayPushTimeCode(Map<Integer, JsonObject> map) {
        int currentMillisOfDay = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getMillisOfDay();
        Set<Integer> laterTimeCodes = new HashSet<>();
        for (Integer timeCode : map.keySet()) {
            if (timeCode > currentMillisOfDay) laterTimeCodes.add(timeCode);
        }
        if (laterTimeCodes.isEmpty()) return -1;
        else return Collections.min(laterTimeCodes);
    }

        /**
         * Stores the fetched replay_campaign_config string as is, and onReceive parses it on a
         * later broadcast; after a failed fetch the previous value stays.
         */
        private void updateReplayConfig(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            long cacheExpiration = 3600;
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpiration).build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String replayCampaignConfig = firebaseRemoteConfig.getString("replay_campaign_config");
                    pref.edit().putString(SharedPreferenceKeys.REPLAY_CAMPAIGN_CONFIG, replayCampaignConfig).apply();
                }
            });
        }


}
