/*
 * Sets up the toolbar and a navigation drawer whose positions map, through displayView, to the
 * screens placed in fragment_container. On a fresh start only, it also creates the notification
 * channel, schedules the hourly replay config alarm, looks up the user's country, may launch the
 * welcome slides, shows the feed and then handles any push extras in the launching intent. Screens
 * opened from a push are added over the feed with a back-stack entry; drawer switches replace the
 * container without one. The default SharedPreferences are the shared state: the startup steps
 * write to them, and the static replay helpers read the stored JSON config to find the config and
 * room in force now. showError is the snackbar helper that the fragments call.
 */
package ru.mivavik.agrikhno;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.adapter.NavigationDrawerListAdapter;
import ru.mivavik.agrikhno.fragments.ArticleFragment;
import ru.mivavik.agrikhno.fragments.FeedFragment;
import ru.mivavik.agrikhno.fragments.LibraryFragment;
import ru.mivavik.agrikhno.fragments.MainActivityContainer;
import ru.mivavik.agrikhno.fragments.PayFormStepOneFragment;
import ru.mivavik.agrikhno.fragments.PayOnlineFragment;
import ru.mivavik.agrikhno.fragments.QuestionFragment;
import ru.mivavik.agrikhno.fragments.QuestionsAndAnswersFragment;
import ru.mivavik.agrikhno.fragments.ReviewsFragment;
import ru.mivavik.agrikhno.fragments.SettingFragment;
import ru.mivavik.agrikhno.fragments.SupportChatFragment;
import ru.mivavik.agrikhno.fragments.TimeTableFragment;
import ru.mivavik.agrikhno.fragments.VideoBlogFragment;
import ru.mivavik.agrikhno.fragments.live.LiveStreamLoginScreenFragment;
import ru.mivavik.agrikhno.model.ArticleContent;
import ru.mivavik.agrikhno.model.Location;
import ru.mivavik.agrikhno.model.NavigationDrawerItem;
import ru.mivavik.agrikhno.model.ReplayCampaignConfig;
import ru.mivavik.agrikhno.model.SharedPreferenceKeys;
import ru.mivavik.agrikhno.receiver.ReplayCampaignConfigReceiver;
import ru.mivavik.agrikhno.service.GeoService;
import ru.mivavik.agrikhno.service.LibraryService;

/**
 * The app's start: a toolbar, the navigation drawer built from nav_drawer_items, and the container
 * in which each drawer option shows its screen.
 */
public class MainActivity extends AppCompatActivity implements MainActivityContainer {
    /**
     * Matched in onActivityResult to tell the welcome slides' result apart from other results.
     */
    private static final int WELCOME_REQUEST_CODE = 1;
    /**
     * Prefix of the "shown" flag key. SVPWelcomeActivity.welcomeKey() is appended, so each
     * welcomeKey value has its own flag.
     */
    private static final String WELCOME_SHOWN_KEY = "welcome_screen_shown_";

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * Indexed by drawer position; displayView uses it for the toolbar title, so its order must
     * match the switch cases there.
     */
    private String[] navMenuTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // One drawer item per title, each with the launcher icon; list index, array index and
        // displayView case number are the same value.
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        ArrayList<NavigationDrawerItem> navDrawerItems = new ArrayList<>();
        for (String title : navMenuTitles) {
            navDrawerItems.add(new NavigationDrawerItem(title, R.drawable.ic_launcher));
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new NavigationDrawerListAdapter(navDrawerItems));
        // The clicked row's position goes straight to displayView as the screen index.
        drawerList.setOnItemClickListener((parent, view, position, id) -> displayView(position));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Puts the toggle icon in step with the drawer's current open or closed state.
        drawerToggle.syncState();

        // Skipped on recreation such as rotation, where the fragment manager restores the shown
        // screen. This keeps the alarm, lookup, welcome slides and push handling to one run per
        // launch.
        if (savedInstanceState == null) {
            createNotificationChannel();
            scheduleReplayCampaignConfigReceiver();
            storeUserLocationZone();
            showWelcomeSlides();
            // The feed is committed before the push screen so that a push screen replaces it with
            // a back-stack entry; Back then returns to the feed.
            displayView(0);
            openScreenOfPush(getIntent());
        }
    }

    /**
     * Opens the screen that a notification's "action" names: "article" (with articleNodeId) and
     * "question" (with questionId) open that article or question over the feed; "live_stream" opens
     * the live stream; "replay" starts the replay campaign today and stays on the feed, as does any
     * other action.
     */
    private void openScreenOfPush(Intent intent) {
        // Push data arrives as string extras. The ids below go through Integer.parseInt, so a
        // missing or non-numeric id throws NumberFormatException.
        String action = intent.getStringExtra("action");
        if (action == null) {
            return;
        }
        switch (action) {
            case "article":
                openArticle(Integer.parseInt(intent.getStringExtra("articleNodeId")));
                break;
            case "question": {
                Bundle arguments = new Bundle();
                arguments.putInt("questionId", Integer.parseInt(intent.getStringExtra("questionId")));
                QuestionFragment questionFragment = new QuestionFragment();
                questionFragment.setArguments(arguments);
                showOverFeed(questionFragment);
                break;
            }
            case "live_stream":
                // Case 7 in displayView is the live stream login screen; it replaces the feed
                // without a back-stack entry.
                displayView(7);
                break;
            case "replay":
                // Stores the flag with today's day of year in Moscow time, so a push received on 1
                // February stores 32.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(SharedPreferenceKeys.REPLAY_FLAG, true)
                        .putInt(SharedPreferenceKeys.REPLAY_CAMPAIGN_BEGIN_DAY_OF_YEAR,
                                LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getDayOfYear())
                        .apply();
                break;
        }
    }

    private void openArticle(int articleNodeId) {
        // Built per call. Callbacks are posted to the main looper, so onResponse may touch views
        // directly.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.portal.example/v1/")
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        retrofit.create(LibraryService.class).getArticleContentBy(articleNodeId).enqueue(new Callback<ArticleContent>() {
            @Override
            public void onResponse(Call<ArticleContent> call, Response<ArticleContent> response) {
                // A non-2xx status or an empty body only shows the connection snackbar on the
                // container; nothing is opened.
                if (!response.isSuccessful() || response.body() == null) {
                    showError(R.string.internet_connection_error, findViewById(R.id.fragment_container));
                    return;
                }
                Bundle arguments = new Bundle();
                // The fetched content is passed parcelled, with "from" set to "push" as its
                // origin.
                arguments.putParcelable("articleContent", response.body());
                arguments.putString("from", "push");
                ArticleFragment articleFragment = new ArticleFragment();
                articleFragment.setArguments(arguments);
                showOverFeed(articleFragment);
            }

            @Override
            public void onFailure(Call<ArticleContent> call, Throwable t) {
                // Network or conversion failures are reported to Crashlytics, and the user sees
                // the same snackbar as for a bad response.
                FirebaseCrashlytics.getInstance().recordException(t);
                showError(R.string.internet_connection_error, findViewById(R.id.fragment_container));
            }
        });
    }

    private void showOverFeed(Fragment fragment) {
        // The back-stack entry lets Back restore whatever the container showed before, normally
        // the feed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // does not add a second one, so running this on every fresh start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** ReplayCampaignConfigReceiver runs now and then every hour. */
    private void scheduleReplayCampaignConfigReceiver() {
        // The same component with request code 0 yields a matching PendingIntent each time, and
        // FLAG_UPDATE_CURRENT reuses it. setRepeating therefore replaces the earlier alarm instead
        // of adding one. RTC does not wake the device; a due alarm fires when the device next
        // wakes.
        PendingIntent replayCampaignConfig = PendingIntent.getBroadcast(this, 0,
                new Intent(this, ReplayCampaignConfigReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, replayCampaignConfig);
    }

    /** The welcome slides, on the first start while the setting is on; once they end they are not shown again. */
    private void showWelcomeSlides() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting defaults to true, so the slides show unless the user turned them off or this
        // welcomeKey is already flagged.
        if (preferences.getBoolean(SharedPreferenceKeys.SHOW_WELCOME_SLIDES, true)
                && !preferences.getBoolean(WELCOME_SHOWN_KEY + SVPWelcomeActivity.welcomeKey(), false)) {
            startActivityForResult(new Intent(this, SVPWelcomeActivity.class), WELCOME_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK sets the flag. If the user backs out of the slides, they come again on
        // the next fresh start.
        if (requestCode == WELCOME_REQUEST_CODE && resultCode == RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(WELCOME_SHOWN_KEY + SVPWelcomeActivity.welcomeKey(), true)
                    .apply();
        }
    }

    /**
     * Shows the screen of a drawer option in the container and closes the drawer.
     */
    private void displayView(int position) {
        Fragment fragment;
        // Any position outside 0 to 10 returns at the default case, leaving the screen, checked
        // row and title unchanged.
        switch (position) {
            case 0:
                fragment = new FeedFragment();
                break;
            case 1:
                fragment = new LibraryFragment();
                break;
            case 2:
                fragment = new VideoBlogFragment();
                break;
            case 3:
                fragment = new ReviewsFragment();
                break;
            case 4:
                fragment = new QuestionsAndAnswersFragment();
                break;
            case 5:
                fragment = new TimeTableFragment();
                break;
            case 6:
                fragment = new PayFormStepOneFragment();
                break;
            case 7:
                fragment = new LiveStreamLoginScreenFragment();
                break;
            case 8:
                fragment = new PayOnlineFragment();
                break;
            case 9:
                fragment = new SupportChatFragment();
                break;
            case 10:
                fragment = new SettingFragment();
                break;
            default:
                return;
        }
        // No back-stack entry is added, so a drawer switch is not undone with Back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
        drawerList.setItemChecked(position, true);
        // The position must also be a valid index into nav_drawer_items, or this throws
        // ArrayIndexOutOfBoundsException.
        getSupportActionBar().setTitle(navMenuTitles[position]);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Asks the geo service where the user is and stores whether that lies outside the rouble zone,
     * which decides the pay methods that the pay form offers.
     */
    private void storeUserLocationZone() {
        // A separate Retrofit instance on its own base URL, again with callbacks on the main
        // thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.app-host.example/")
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        retrofit.create(GeoService.class).getLocation().enqueue(new Callback<Location>() {
            @Override
            public void onResponse(Call<Location> call, Response<Location> response) {
                // The flag is true for every country other than "RU", including a null country:
                // "DE" gives true, "RU" gives false. A failed or empty response keeps the value
                // stored before.
                if (response.isSuccessful() && response.body() != null) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putBoolean(SharedPreferenceKeys.USER_LOCATION_USD_ZONE, !"RU".equals(response.body().getCountry()))
                            .apply();
                }
            }

            @Override
            public void onFailure(Call<Location> call, Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; any other item goes
        // to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbarScrollFlagsEnabled(boolean enabled) {
        // The cast needs the toolbar's parent to be an AppBarLayout.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // When enabled, the toolbar scrolls away with the content and comes back on any upward
        // scroll; 0 pins it in place. setLayoutParams applies the change.
        params.setScrollFlags(enabled
                ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                : 0);
        toolbar.setLayoutParams(params);
    }

    @Override
    public void videoPlayerEvent(boolean isStarted) {
        // The toolbar stays on screen while a video plays: it holds the drawer toggle and the close item.
        if (isStarted) {
            ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
        }
    }

    /**
     * The stored replay campaign config (REPLAY_CAMPAIGN_CONFIG), {"day": {"timeCode": {free,
     * roomName, loginScreenDescription, plusDays, lectureBeginHour}}}, by campaign day and time
     * code; null when none is stored.
     */
    public static Map<Integer, Map<Integer, ReplayCampaignConfig>> getReplayConfig(Context context) {
        String configJson = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SharedPreferenceKeys.REPLAY_CAMPAIGN_CONFIG, null);
        if (configJson == null) {
            return null;
        }
        Map<Integer, Map<Integer, ReplayCampaignConfig>> replayConfig = new HashMap<>();
        // A malformed stored string makes Json.parse throw, and a non-object value makes asObject
        // throw. Day and time-code names must be decimal integers, or Integer.valueOf throws. For
        // example, {"2": {"36000000": {...}}} yields day 2 with time code 36000000, which is
        // 10:00.
        for (JsonObject.Member day : Json.parse(configJson).asObject()) {
            Map<Integer, ReplayCampaignConfig> dayConfig = new HashMap<>();
            for (JsonObject.Member timeCode : day.getValue().asObject()) {
                JsonObject config = timeCode.getValue().asObject();
                // Missing fields fall back to free false, roomName null, an empty description,
                // plusDays 0 and lectureBeginHour 0.
                dayConfig.put(Integer.valueOf(timeCode.getName()), new ReplayCampaignConfig(
                        config.getBoolean("free", false),
                        config.getString("roomName", null),
                        config.getString("loginScreenDescription", ""),
                        config.getInt("plusDays", 0),
                        config.getInt("lectureBeginHour", 0)));
            }
            replayConfig.put(Integer.valueOf(day.getName()), dayConfig);
        }
        return replayConfig;
    }

    /**
     * The config in force now: the one with the latest time code (milliseconds since Moscow
     * midnight, as the replay pushes count them) that has come; null when none has come yet.
     */
    public static ReplayCampaignConfig getReplayConfigByCurrentTime(Map<Integer, ReplayCampaignConfig> dayConfig) {
        // Milliseconds since Moscow midnight; 12:00 is 43200000.
        int millisOfDay = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getMillisOfDay();
        Integer latest = null;
        for (Integer timeCode : dayConfig.keySet()) {
            // Keeps the largest time code not after now. With codes 0, 36000000 and 72000000 at
            // 12:00, it picks 36000000. If now is before the smallest code, or the map is empty,
            // latest stays null.
            if (timeCode <= millisOfDay && (latest == null || timeCode > latest)) {
                latest = timeCode;
            }
        }
        return latest == null ? null : dayConfig.get(latest);
    }

    /** The room of the replay config in force now on the campaign's day (REPLAY_CAMPAIGN_DAY), or null. */
    public static String getRoomName(Context context) {
        Map<Integer, Map<Integer, ReplayCampaignConfig>> replayConfig = getReplayConfig(context);
        if (replayConfig == null) {
            return null;
        }
        // With no stored campaign day, day 0 is looked up. A day missing from the config gives
        // null.
        Map<Integer, ReplayCampaignConfig> dayConfig = replayConfig.get(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SharedPreferenceKeys.REPLAY_CAMPAIGN_DAY, 0));
        if (dayConfig == null) {
            return null;
        }
        ReplayCampaignConfig config = getReplayConfigByCurrentTime(dayConfig);
        return config == null ? null : config.getRoomName();
    }

    /**
     * Shows the string to the user on the given view; a null view shows nothing.
     */
    public static void showError(int stringResId, View view) {
        // Snackbar.make needs a view from the shown hierarchy. Fragment callbacks pass getView(),
        // which is null once their view is gone.
        if (view != null) {
            Snackbar.make(view, stringResId, Snackbar.LENGTH_LONG).show();
        }
    }
}
