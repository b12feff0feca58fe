/*
 * Runs one live or replay lecture screen: it plays an HLS video stream, shows chat, users and a
 * running timer in pager tabs, and keeps a chat WebSocket session alive. onCreate builds the login
 * data and socket, onViewCreated wires the views and connects, and the SessionEventHandler then
 * calls back through UserSessionEventsCallBack. Callbacks that touch the UI either post to the
 * main looper or send what-coded messages to LiveStreamFragmentHandler. The hlsState flag and
 * cdnUrl field decide whether and what the player loads. On non-free lectures, emulated or rooted
 * devices are sent back out of the screen, and LiveStreamTimer reports replay watch-time
 * milestones to the analytics SDKs.
 */
package ru.mivavik.agrikhno.fragments.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.framgia.android.emulator.EmulatorDetector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.danlew.android.joda.JodaTimeAndroid;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LiveStreamPagerAdapter;
import ru.mivavik.agrikhno.fragments.MainActivityContainer;
import ru.mivavik.agrikhno.live.event.UserSessionEventsCallBack;
import ru.mivavik.agrikhno.live.event.impl.SessionEventHandler;
import ru.mivavik.agrikhno.live.model.LoginData;
import ru.mivavik.agrikhno.live.model.UserInfo;
import ru.mivavik.agrikhno.support.DeviceInfo;
import ru.mivavik.agrikhno.view.LiveStreamSlidingTabLayout;
import ru.mivavik.agrikhno.view.TextureVideoView;

/**
 * Session callbacks may arrive off the main thread, so UI changes go through a posted Runnable or
 * a Handler message; the MediaPlayer listeners are attached in createVideoPlayer and detached in
 * stopVideoViewPlayback.
 */
public class LiveStreamFragment extends Fragment implements UserSessionEventsCallBack
        , MediaPlayer.OnPreparedListener
        , MediaPlayer.OnErrorListener
        , MediaPlayer.OnInfoListener
        , MediaPlayer.OnCompletionListener {

    /**
     * Receives the ADD_USER_LIST, REMOVE_USER, ADD_CHAT_MESSAGE, SET_TIMER_COLOR, RECONNECT and
     * clear messages sent by this fragment; onDestroyView drops any still queued.
     */
    private final Handler liveStreamFragmentHandler = new LiveStreamFragmentHandler(this);
    private SessionEventHandler sessionEventHandler;
    private WebSocket webSocket;
    private TextureVideoView videoView;

    private LiveStreamSlidingTabLayout liveStreamSlidingTabs;
    private LiveStreamPagerAdapter liveStreamPagerAdapter;
    private MaterialDialog notificationMaterialDialog;
    private LiveStreamTimer liveStreamTimer;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebookLogger;
    private SharedPreferences preference;
    private MainActivityContainer mainActivityContainer;
    /**
     * Set from the "fromNotification" argument; popBackStack uses it to choose between clearing
     * the whole back stack and popping one entry.
     */
    private boolean fromNotification;
    /**
     * True only when the "type" argument is exactly "free"; free lectures skip the device checks,
     * start the player as soon as the view exists, and reconnect rather than close on disconnects.
     */
    private boolean isFreeLecture;
    private String translationType;
    private FrameLayout videoViewFragmentContainer;
    private ImageView streamPlug;
    /**
     * Gates playCurrentCDN: while false no URL is loaded, so setUpCDN only stores the address
     * until setHLSState(true) arrives.
     */
    private AtomicBoolean hlsState = new AtomicBoolean(false);
    /**
     * Last stream address from setUpCDN; the failover check and the delayed play runnables read
     * this field when they run, not when they are posted.
     */
    private String cdnUrl;
    /**
     * Filled from remote config after a successful fetch; used only when a free lecture still has
     * no cdnUrl 5 s later.
     */
    private String failoverVideoUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays for as long as
        // this activity window holds it.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        final Bundle arguments = getArguments();
        // getArguments must be non-null here; the fragment expects to be created with an arguments
        // Bundle.
        fromNotification = arguments.getBoolean("fromNotification");
        final String sessionId = arguments.getString("sessionId");

        translationType = arguments.getString("type", "");
        isFreeLecture = "free".equals(translationType);

        // Two checks run: the library's callback may pop the screen later, and isEmulatorOrRooted
        // pops it right away, so either one can end a paid session.
        if (!isFreeLecture) {
            EmulatorDetector.with(getContext())
                    .setCheckTelephony(true)
                    .addPackageName("bluestacks")
                    .addPackageName("vbox")
                    .addPackageName("virtualbox")
                    .detect(isEmulator -> {
                        if (isEmulator) {
                            popBackStack();
                        }
                    });
            if (isEmulatorOrRooted()) {
                popBackStack();
            }
        }
        // Loads Joda time zone data, which LiveStreamTimer needs for DateTimeZone.forID.
        JodaTimeAndroid.init(getContext());
        // portrait orientation
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        facebookLogger = AppEventsLogger.newLogger(getContext());
        final String deviceId = new DeviceInfo(getContext()).getDeviceId();
        final boolean isReplayCampaign = preference.getBoolean("REPLAY_FLAG", false);
        final String remoteRoomName = arguments.getString("roomName", "");
        final String clientIdValue = preference.getString("client_id", "");
        // Only an all-digit, non-empty preference becomes an id; for example "abc" or "" give 0,
        // and "-5" gives 0 because a minus sign is not a digit.
        final Integer clientId = (clientIdValue.length() > 0 && StringUtils.isNumeric(clientIdValue))
                ? Integer.parseInt(clientIdValue) : 0;
        // The login payload handed to SessionEventHandler; the "roomName" argument is sent as the
        // connection key.
        LoginData loginData = new LoginData();
        loginData.setSessionID(sessionId);
        loginData.setIsMobile(true);
        loginData.setUniqId("");
        loginData.setLang(1);
        loginData.setPlatform("android");
        loginData.setClientId(clientId);
        loginData.setEmail(getUserEmail());
        loginData.setConnectionKey(remoteRoomName);
        loginData.setDeviceId(deviceId);
        try {
            // Creates the socket with a 5000 ms connect timeout but does not connect it. If this
            // throws, onCreate returns early, so the session handler, remote config and reconnect
            // dialog are never set up and webSocket stays null.
            webSocket = new WebSocketFactory().createSocket("wss://websocket.live-chat.example:443/chat", 5000);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        // Registering the handler as the listener makes it the source of every
        // UserSessionEventsCallBack call on this fragment.
        sessionEventHandler = new SessionEventHandler(loginData, this);
        webSocket.addListener(sessionEventHandler);
        // Replay campaigns skip the remote config fetch, so they never get a failover URL.
        if (!isReplayCampaign) {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Remote values are fetched at most once every 600 seconds (60 * 10); in between,
            // activated or default values are used.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60 * 10)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // The listener is scoped to the activity, so it is removed if the activity stops
            // before the fetch completes.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(getActivity(), task -> {
                        if (task.isSuccessful()) {
                            failoverVideoUrl = firebaseRemoteConfig.getString("failover_video_url");
                            // Waits 5 s for the session to deliver a CDN address before falling
                            // back to the failover URL; a free lecture that already has cdnUrl
                            // keeps it.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (isFreeLecture && TextUtils.isEmpty(cdnUrl)) {
                                    setUpCDN(failoverVideoUrl);
                                }
                            }, 5000);
                        }
                    });
        }
        // Reconnect progress dialog: indeterminate, not closable by touching outside, with a
        // negative button that only dismisses it. onWebsocketStart and onLoginFailure dismiss it
        // as well.
        notificationMaterialDialog = new MaterialDialog.Builder(getActivity())
                .title("Соединение с сервером разорвано.")
                .content("Присходит повторное подключение к серверу. Никуда не уходите!")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .negativeText("Отмена")
                .onNegative((dialog, which) -> dialog.dismiss())
                .canceledOnTouchOutside(false)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.live_stream_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the host activity the player screen is active; onDestroyView sends false.
        mainActivityContainer.videoPlayerEvent(true);
        // Integer.MAX_VALUE ms with a 1000 ms interval is about 24.8 days, so the timer
        // effectively ticks every second until cancelled; it is started in onWebsocketStart.
        liveStreamTimer = new LiveStreamTimer(Integer.MAX_VALUE, 1000, this);
        videoView = view.findViewById(R.id.liveStreamTextureVideoView);
        videoViewFragmentContainer = view.findViewById(R.id.liveStreamVideoViewFragmentContainer);
        streamPlug = view.findViewById(R.id.streamPlug);
        final ViewPager viewPager = view.findViewById(R.id.liveStreamViewPager);
        liveStreamSlidingTabs = view.findViewById(R.id.liveStreamSlidingTabs);
        this.liveStreamPagerAdapter = new LiveStreamPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(liveStreamPagerAdapter);
        liveStreamSlidingTabs.setViewPager(viewPager);
        // Free lectures attach the player listeners and open the HLS gate now; paid lectures
        // attach listeners in onWebsocketStart and wait for the session to call setHLSState.
        if (isFreeLecture) {
            createVideoPlayer();
            setHLSState(true);
        }
        // The session's events reach the timer, tabs and player, so it connects once they exist;
        // webSocket is null when onCreate could not create it.
        if (webSocket != null) {
            webSocket.connectAsynchronously();
        }
    }

    @Override
    public void updateUsersCount(final int count) {
        // Calls the tab layout directly rather than through the Handler.
        liveStreamSlidingTabs.setUsersCountValue(count);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement MainActivityContainer; otherwise the cast failure
            // is recorded and rethrown with a clearer message.
            mainActivityContainer = (MainActivityContainer) context;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ClassCastException(context.toString() + " must implement MainActivityContainer");
        }
    }

    @Override
    public void addUsers(final ArrayList<UserInfo> userInfoList) {
        // Users are sent as a Parcelable list in the message data under "userInfoList".
        final Message msg = liveStreamFragmentHandler.obtainMessage();
        msg.what = LiveStreamFragmentHandler.ADD_USER_LIST;
        Bundle data = new Bundle();
        data.putParcelableArrayList("userInfoList", userInfoList);
        msg.setData(data);
        liveStreamFragmentHandler.sendMessage(msg);
    }

    @Override
    public void removeUserBy(final long userId) {
        final Message msg = liveStreamFragmentHandler.obtainMessage();
        msg.what = LiveStreamFragmentHandler.REMOVE_USER;
        Bundle data = new Bundle();
        data.putLong("userId", userId);
        msg.setData(data);
        liveStreamFragmentHandler.sendMessage(msg);
    }

    @Override
    public void addChatMessage(final ArrayList<ru.mivavik.agrikhno.live.model.Message> messageList) {
        final Message msg = liveStreamFragmentHandler.obtainMessage();
        msg.what = LiveStreamFragmentHandler.ADD_CHAT_MESSAGE;
        Bundle data = new Bundle();
        data.putParcelableArrayList("messageList", messageList);
        msg.setData(data);
        liveStreamFragmentHandler.sendMessage(msg);
    }

    @Override
    public void updateTimerValue(int seconds) {
        // Forwards to the timer, which picks count-up or count-down from the sign of seconds.
        liveStreamTimer.setInitialValue(seconds);
    }

    /**
     * The color is sent as arg1 of a SET_TIMER_COLOR message.
     */
    private void setTimerColor(int color) {
        final Message msg = liveStreamFragmentHandler.obtainMessage();
        msg.what = LiveStreamFragmentHandler.SET_TIMER_COLOR;
        msg.arg1 = color;
        liveStreamFragmentHandler.sendMessage(msg);
    }

    /**
     * Registers this fragment for all four player events, which together drive the retry loop and
     * the plug/video visibility.
     */
    private void createVideoPlayer() {
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
        videoView.setOnCompletionListener(this);
    }

    @Override
    public void setUpCDN(final String cdnUrl) {
        // Stores the URL before playing so later retries from onError and onCompletion reload the
        // same address.
        this.cdnUrl = cdnUrl;
        playCurrentCDN(0);
    }

    private void playCurrentCDN(final int delay) {
        // Returns without playing while the HLS gate is closed; a later setHLSState(true) replays
        // the stored cdnUrl.
        if (!hlsState.get()) {
            return;
        }
        // Runs on the main looper after delay ms, skipping the load if the view is gone or no URL
        // has been set.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (videoView != null &&  !TextUtils.isEmpty(cdnUrl)) {
                videoView.setVideoURI(Uri.parse(cdnUrl));
            }
        }, delay);
    }

    @Override
    public void tryReconnect() {
        // RECONNECT is sent after a 3 s delay. Repeated calls queue one message each.
        liveStreamFragmentHandler.sendEmptyMessageDelayed(LiveStreamFragmentHandler.RECONNECT, 3000);
    }

    @Override
    public void onDisconnected(final boolean isClosedByServer, final int statusCode) {
        // Free lectures never leave the screen on disconnect; they only retry when the client side
        // closed with a code other than NORMAL.
        if (isFreeLecture) {
            // For example a server close with any code, or a client close with NORMAL, leaves a
            // free lecture disconnected with no retry.
            if ((!isClosedByServer && (WebSocketCloseCode.NORMAL != statusCode))) {
                tryReconnect();
            }
        } else {
            // Paid lectures stop playback on every disconnect, then leave if the server closed the
            // connection, otherwise retry on any code other than NORMAL.
            stopVideoViewPlayback();
            if (isClosedByServer) {
                popBackStack();
            } else if ((WebSocketCloseCode.NORMAL != statusCode)) {
                tryReconnect();
            }
        }
    }

    @Override
    public void onWebsocketStart() {
        // The context is read before posting, and the posted block checks it so the Facebook event
        // is skipped when the fragment had no context at that moment.
        final Context context = getContext();
        // Analytics run on the main looper; the same "translation_open_event" goes to Firebase and
        // Yandex with open-source and type, and to Facebook with the same bundle.
        new Handler(Looper.getMainLooper()).post(() -> {
            final Bundle arguments = getArguments();
            final String translationOpenFrom = arguments.getString("from", "");
            Bundle bundle = new Bundle();
            bundle.putString("translation_open_from", translationOpenFrom);
            final Map<String, Object> yandexEventParamsMap = new HashMap<>();
            yandexEventParamsMap.put("translation_open_from", translationOpenFrom);
            // Replay campaigns report "replay_" plus the stored campaign day, for example
            // "replay_2"; other sessions report the "type" argument.
            final boolean isReplayCampaign = preference.getBoolean("REPLAY_FLAG", false);
            if (isReplayCampaign) {
                int replayCampaignDay = preference.getInt("REPLAY_CAMPAIGN_DAY", 0);
                bundle.putString("translation_type", "replay_" + replayCampaignDay);
                yandexEventParamsMap.put("translation_type", "replay_" + replayCampaignDay);
            } else {
                bundle.putString("translation_type", translationType);
                yandexEventParamsMap.put("translation_type", translationType);
            }
            // The Firebase user id and room name are added to the bundle only when present, so the
            // Yandex map never carries them.
            if (preference.contains("FIREBASE_USER_ID")) {
                bundle.putString("FIREBASE_USER_ID", preference.getString("FIREBASE_USER_ID", ""));
            }
            final String translationName = arguments.getString("roomName", "");
            if (StringUtils.isNotEmpty(translationName)) {
                bundle.putString("room", translationName);
            }
            firebaseAnalytics.logEvent("translation_open_event", bundle);
            YandexMetrica.reportEvent("translation_open_event", yandexEventParamsMap);
            // Firebase and Yandex have already been logged at this point, so only the Facebook
            // event depends on the context.
            if (context == null) {
                return;
            }
            facebookLogger.logEvent("translation_open_event", bundle);
        });
        // A successful (re)connect closes the reconnect dialog if it is open.
        if (notificationMaterialDialog.isShowing()) {
            notificationMaterialDialog.dismiss();
        }
        // Cancel before start so a reconnect restarts the same timer instead of running it twice.
        liveStreamTimer.cancel();
        liveStreamTimer.start();
        // Paid lectures reattach the player listeners on each connect because
        // stopVideoViewPlayback removed them on disconnect.
        if (!isFreeLecture) {
            createVideoPlayer();
        }
        // The chat and user list are cleared on each connect so that the session's new data does
        // not mix with old entries.
        liveStreamFragmentHandler.sendEmptyMessage(LiveStreamFragmentHandler.CLEAR_CHAT_MESSAGES);
        liveStreamFragmentHandler.sendEmptyMessage(LiveStreamFragmentHandler.CLEAR_USER_LIST);
    }

    @Override
    public void onLoginFailure() {
        if (notificationMaterialDialog.isShowing()) {
            notificationMaterialDialog.dismiss();
        }
        // A failed login leaves the screen in the same way as a server-side close.
        popBackStack();
    }

    private void popBackStack() {
        FragmentManager fm = getFragmentManager();
        // When opened from a notification there is no screen of the app to return to, so the whole
        // stack is cleared and the login screen replaces the container.
        if (fromNotification) {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            fm.beginTransaction()
                    .replace(R.id.fragment_container, new LiveStreamLoginScreenFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            // Otherwise one entry is popped, and only when the stack is not empty.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }
    }

    @Override
    public WebSocket getWebSocket() {
        return webSocket;
    }

    @Override
    public void setHLSState(boolean isOn) {
        // The flag is set before playing so that playCurrentCDN sees it at once.
        hlsState.set(isOn);
        if (isOn) {
            playCurrentCDN(0);
        } else {
            // Turning HLS off stops playback and shows the placeholder image on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                streamPlug.setVisibility(View.VISIBLE);
            });
        }
    }

    public LiveStreamPagerAdapter getLiveStreamPagerAdapter() {
        return liveStreamPagerAdapter;
    }

    public MaterialDialog getNotificationMaterialDialog() {
        return notificationMaterialDialog;
    }

    /**
     * Replaces the socket that getWebSocket returns to the session handler.
     */
    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    /**
     * Stops playback only if playing, then detaches all listeners so onError or onCompletion can
     * no longer schedule a retry.
     */
    private void stopVideoViewPlayback() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                videoView.setOnPreparedListener(null);
                videoView.setOnCompletionListener(null);
                videoView.setOnErrorListener(null);
                videoView.setOnInfoListener(null);
            }
        });
    }

    @Override
    public void onPause() {
        // The "isPopBackFromLiveStream" flag is written each time the fragment pauses.
        preference.edit().putBoolean("isPopBackFromLiveStream", true).apply();
        setUserVisibleHint(false);
        stopVideoViewPlayback();
        if (webSocket != null) {
            // Leaving the screen closes the socket, so the screen does not survive a pause: the
            // back stack is popped here as well.
            webSocket.disconnect();
        }
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainActivityContainer.videoPlayerEvent(false);
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);
        // remove all pending messages once the view is gone, and stop the timer that updates it
        liveStreamFragmentHandler.removeCallbacksAndMessages(null);
        liveStreamTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onPause and onResume set the user visible hint to false.
        setUserVisibleHint(false);
        // Toolbar scrolling is disabled while this screen is shown and enabled again in
        // onDestroyView.
        mainActivityContainer.setToolbarScrollFlagsEnabled(false);
    }

    public void loadMoreUsers() {
        // Both delegates use sessionEventHandler, which is null when the socket could not be
        // created.
        sessionEventHandler.loadMoreUsers();
    }

    public void sendChatMessage(final String stringMessage) {
        sessionEventHandler.sendChatMessage(stringMessage);
    }

    /**
     * Counts a network as online when it is connected or still connecting; a null active network
     * means offline.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public LiveStreamSlidingTabLayout getLiveStreamSlidingTabs() {
        return liveStreamSlidingTabs;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reloads the stream 2 s after it ends, so a live stream that drops keeps retrying as long
        // as the HLS gate is open.
        playCurrentCDN(2000);
        setVideoPlayerState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playCurrentCDN(2000);
        setVideoPlayerState();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; the 2 s reload is the only recovery.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int action, int extra) {
        switch (action) {
            // The first rendered frame hides the placeholder, shows the video, keeps the screen on
            // and focuses the view.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                streamPlug.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                mainActivityContainer.videoPlayerEvent(true);
                videoView.setKeepScreenOn(true);
                videoView.requestFocus();
            // Any other info code only refreshes the visibility through setVideoPlayerState.
            default:
                break;
        }
        setVideoPlayerState();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback as soon as the stream is prepared; no manual start is needed.
        if (videoView != null) {
            videoView.start();
            setVideoPlayerState();
        }
    }

    /**
     * Sets the video player state's transitions
     */
    private void setVideoPlayerState() {
        // isPlaying decides which of the video view and the placeholder is visible; the other is
        // hidden.
        if (videoView.isPlaying()) {
            Log.d("state: ", "playing");
            streamPlug.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        } else {
            Log.d("state: ", "stopped");
            streamPlug.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
        // The container's parent must be a LinearLayout, because its layout params are cast to
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoViewFragmentContainer.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        videoViewFragmentContainer.setLayoutParams(layoutParams);
        // The placeholder copies the container's width and height from its last layout pass, which
        // are 0 before the first layout.
        ViewGroup.LayoutParams videoViewLayoutParams = streamPlug.getLayoutParams();
        videoViewLayoutParams.width = videoViewFragmentContainer.getWidth();
        videoViewLayoutParams.height = videoViewFragmentContainer.getHeight();
        streamPlug.setLayoutParams(videoViewLayoutParams);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public AppEventsLogger getFacebookLogger() {
        return facebookLogger;
    }

    /**
     * The registration email wins over the anonymous one; with neither stored, the login data gets
     * a null email.
     */
    private String getUserEmail() {
        if (preference.contains("REGISTRATION_EMAIL")) {
            return preference.getString("REGISTRATION_EMAIL", null);
        } else if (preference.contains("QA_ANONYM_EMAIL")) {
            return preference.getString("QA_ANONYM_EMAIL", null);
        }
        return null;
    }

    /**
     * Detect if a device is emulated/rooted.
     *
     * @return true if device is emulator
     */
    private boolean isEmulatorOrRooted() {
        // try to detect emulated device
        final int[] devices = InputDevice.getDeviceIds();
        // Any input device whose lowercase name contains "bluestacks" or "virtualbox" counts as an
        // emulator.
        for (int deviceId : devices) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            String deviceName = dev.getName().toLowerCase();
            if (deviceName.contains("bluestacks") || deviceName.contains("virtualbox")) {
                return true;
            }
        }
        // try to detect VirtualBox disks
        Process process1 = null;
        Process process2 = null;
        try {
            // Reads the model of the first block disk; any line containing "vbox" counts as an
            // emulator.
            process1 = Runtime.getRuntime().exec(new String[]{"cat",
                    "/sys/block/sda/device/model"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process1.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("vbox")) {
                    return true;
                }
            }
            // The second disk is checked the same way, and both processes are destroyed in finally
            // however the method exits.
            process2 = Runtime.getRuntime().exec(new String[]{"cat",
                    "/sys/block/sdb/device/model"});
            reader = new BufferedReader(new InputStreamReader(
                    process2.getInputStream()));
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("vbox")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A failed disk read is recorded and the check continues to the root tests.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (process1 != null) {
                process1.destroy();
            }
            if (process2 != null) {
                process2.destroy();
            }
        }
        // With no emulator sign found, the result depends only on the root checks.
        return isDeviceRooted();
    }

    public static boolean isDeviceRooted() {
        // Short-circuits: the first test that returns true ends the check.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        // Build tags containing "test-keys" mark a build signed with test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        // Any of these su binary or superuser app paths existing counts as rooted.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // Runs "which su"; any output line means an su binary was found on the path.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            // Any failure, including a missing "which" binary, counts as not rooted.
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Counts the lecture clock once per second and shows it as HH:MM:SS in the tab layout; it also
     * tracks replay watch time. It holds the fragment weakly so that a running timer does not keep
     * a destroyed fragment alive.
     */
    private static class LiveStreamTimer extends CountDownTimer {
        /**
         * True counts up; false counts down toward zero.
         */
        private boolean direction;
        /**
         * Seconds shown on the clock; changed by one on each tick.
         */
        private long duration;
        private PeriodFormatter periodFormatter;

        private final WeakReference<LiveStreamFragment> liveStreamFragmentWeakReference;
        final boolean isReplayCampaign;
        final int replayCampaignDay;
        /**
         * Seconds ticked inside the evening window; compared with 600 and 1800 to fire the 10 and
         * 30 minute events.
         */
        final AtomicInteger replayWindowSeconds = new AtomicInteger();
        final int colorPrimary;
        final int defaultColor;
        final SharedPreferences sharedPreferences;
        /**
         * Hours for the replay window are read in this zone, not the device's own zone.
         */
        final DateTimeZone moscowTimeZone = DateTimeZone.forID("Europe/Moscow");

        LiveStreamTimer(final long millisInFuture,
                        final long countDownInterval,
                        final LiveStreamFragment liveStreamFragment) {
            // Colors and preferences are read now, so the fragment must have a context when the
            // timer is built.
            super(millisInFuture, countDownInterval);
            duration = 0;
            direction = true;
            liveStreamFragmentWeakReference = new WeakReference<>(liveStreamFragment);
            colorPrimary = ContextCompat.getColor(liveStreamFragment.getContext(), R.color.colorPrimary);
            defaultColor = ContextCompat.getColor(liveStreamFragment.getContext(), R.color.live_stream_view_pager_text_color);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(liveStreamFragment.getContext());
            isReplayCampaign = sharedPreferences.getBoolean("REPLAY_FLAG", false);
            replayCampaignDay = sharedPreferences.getInt("REPLAY_CAMPAIGN_DAY", 0);
            // Prints hours, minutes and seconds with at least two digits each, for example 3725 s
            // as 01:02:05.
            periodFormatter = new PeriodFormatterBuilder()
                    .printZeroAlways()
                    .minimumPrintedDigits(2) // gives the '01'
                    .appendHours()
                    .appendSeparator(":")
                    .appendMinutes()
                    .appendSeparator(":")
                    .appendSeconds()
                    .toFormatter();
        }

        @Nullable
        private LiveStreamFragment getLiveStreamFragment() {
            // Null once the fragment has been garbage collected; each caller checks for that.
            return liveStreamFragmentWeakReference.get();
        }

        @Nullable
        private LiveStreamSlidingTabLayout getLiveStreamSlidingTabLayout() {
            final LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
            if (liveStreamFragment == null) {
                return null;
            }
            return liveStreamFragment.getLiveStreamSlidingTabs();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Counting down, the clock turns back to counting up on reaching zero and switches to
            // the default color; for example from 3 it shows 2, 1, 0, then 1, 2.
            if (direction) {
                duration++;
            } else {
                duration--;
                if (0L == duration) {
                    direction = true;
                    setTimerColorBy(true);
                }
            }
            // Replay watch-time events are tracked only on campaign days below 3, and only while
            // the hour in Moscow is 21 to 23 or 0 to 2. replayWindowSeconds counts only ticks
            // inside that window, so it is roughly seconds watched during it, not total seconds.
            if (isReplayCampaign
                    && replayCampaignDay < 3) {
                // The hour is read on each tick, so the window opens and closes while the timer
                // runs.
                final LocalDateTime localDateTime = LocalDateTime.now(moscowTimeZone);
                final int hour = localDateTime.getHourOfDay();
                // The window covers 21:00 to 02:59, across midnight.
                if (hour >= 21 || hour <= 2) {
                    // Incremented only inside the window, so ticks outside it are not counted.
                    final int seconds = replayWindowSeconds.incrementAndGet();
                    // Past 600 seconds the 10 minute event is checked on every tick, but the
                    // preference key written below lets it fire only once per device and campaign
                    // day.
                    if (seconds > 10 * 60) {
                        // Campaign day 1 uses the SKIN keys and day 2 the ANAL keys; day 0 passes
                        // the day check but fires neither event.
                        int eventValue = 10;
                        if (1 == replayCampaignDay
                                && !sharedPreferences.contains("REPLAY_SKIN_TIMECODE_" + eventValue)) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("REPLAY_SKIN_TIMECODE_PARAM", eventValue);
                            LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
                            if (liveStreamFragment != null) {
                                liveStreamFragment.getFacebookLogger().logEvent("REPLAY_TIMECODE_EVENT", bundle);
                                // The preference is written only when the fragment still exists,
                                // so if it is gone the event is tried again on the next tick.
                                sharedPreferences.edit().putBoolean("REPLAY_SKIN_TIMECODE_" + eventValue, true).apply();
                                liveStreamFragment.getFirebaseAnalytics().setUserProperty("REPLAY_SKIN_TIMECODE", String.valueOf(eventValue));
                                YandexMetrica.reportUserProfile(UserProfile.newBuilder()
                                        .apply(Attribute.customNumber("REPLAY_SKIN_TIMECODE").withValue(eventValue)).build());
                            }
                        }
                        if (2 == replayCampaignDay
                                && !sharedPreferences.contains("REPLAY_ANAL_TIMECODE_" + eventValue)) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("REPLAY_ANAL_TIMECODE_PARAM", eventValue);
                            LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
                            if (liveStreamFragment != null) {
                                liveStreamFragment.getFacebookLogger().logEvent("REPLAY_TIMECODE_EVENT", bundle);
                                sharedPreferences.edit().putBoolean("REPLAY_ANAL_TIMECODE_" + eventValue, true).apply();
                                liveStreamFragment.getFirebaseAnalytics().setUserProperty("REPLAY_ANAL_TIMECODE", String.valueOf(eventValue));
                                YandexMetrica.reportUserProfile(UserProfile.newBuilder()
                                        .apply(Attribute.customNumber("REPLAY_ANAL_TIMECODE").withValue(eventValue)).build());
                            }
                        }
                    }
                    // The 30 minute event follows the same steps with 30 as its value and key
                    // suffix.
                    if (seconds > 30 * 60) {
                        int eventValue = 30;
                        if (1 == replayCampaignDay
                                && !sharedPreferences.contains("REPLAY_SKIN_TIMECODE_" + eventValue)) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("REPLAY_SKIN_TIMECODE_PARAM", eventValue);
                            LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
                            if (liveStreamFragment != null) {
                                liveStreamFragment.getFacebookLogger().logEvent("REPLAY_TIMECODE_EVENT", bundle);
                                sharedPreferences.edit().putBoolean("REPLAY_SKIN_TIMECODE_" + eventValue, true).apply();
                                liveStreamFragment.getFirebaseAnalytics().setUserProperty("REPLAY_SKIN_TIMECODE", String.valueOf(eventValue));
                                YandexMetrica.reportUserProfile(UserProfile.newBuilder()
                                        .apply(Attribute.customNumber("REPLAY_SKIN_TIMECODE").withValue(eventValue)).build());
                            }
                        }
                        if (2 == replayCampaignDay
                                && !sharedPreferences.contains("REPLAY_ANAL_TIMECODE_" + eventValue)) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("REPLAY_ANAL_TIMECODE_PARAM", eventValue);
                            LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
                            if (liveStreamFragment != null) {
                                liveStreamFragment.getFacebookLogger().logEvent("REPLAY_TIMECODE_EVENT", bundle);
                                sharedPreferences.edit().putBoolean("REPLAY_ANAL_TIMECODE_" + eventValue, true).apply();
                                liveStreamFragment.getFirebaseAnalytics().setUserProperty("REPLAY_ANAL_TIMECODE", String.valueOf(eventValue));
                                YandexMetrica.reportUserProfile(UserProfile.newBuilder()
                                        .apply(Attribute.customNumber("REPLAY_ANAL_TIMECODE").withValue(eventValue)).build());
                            }
                        }
                    }
                }
            }
            // Without the fragment or its tabs the tick still counts but nothing is displayed.
            final LiveStreamSlidingTabLayout liveStreamSlidingTabLayout = getLiveStreamSlidingTabLayout();
            if (liveStreamSlidingTabLayout == null) {
                return;
            }
            // The Period is built from milliseconds and split into hours, minutes and seconds; for
            // example 90 s becomes 00:01:30.
            Period period = new Period(duration * 1000);
            //Format the string
            liveStreamSlidingTabLayout.getLiveStreamTimerTextView().setText(periodFormatter.print(period));
        }

        @Override
        public void onFinish() {
        }

        private void setInitialValue(final int initialValue) {
            // Zero and positive values count up; negative values count down.
            this.direction = Integer.signum(initialValue) >= 0;
            // For example -90 gives direction false and duration 90, so the clock counts down from
            // 00:01:30.
            this.duration = direction ? initialValue : Math.abs(initialValue);
            setTimerColorBy(direction);
        }

        private void setTimerColorBy(boolean direction) {
            final LiveStreamSlidingTabLayout liveStreamSlidingTabLayout = getLiveStreamSlidingTabLayout();
            if (liveStreamSlidingTabLayout == null) {
                return;
            }
            // Counting up uses the default text color and counting down uses the primary color.
            final int color = direction ? defaultColor : colorPrimary;
            final LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
            if (liveStreamFragment != null) {
                liveStreamFragment.setTimerColor(color);
            }
        }

        private String getFormattedTimePart(final int timePart) {
            // Pads one-digit values with a leading zero, for example 5 becomes "05"; two or more
            // digits are returned as they are.
            String formatterTimePart = String.valueOf(timePart);
            if (formatterTimePart.length() < 2) {
                formatterTimePart = String.format("0%s", formatterTimePart);
            }
            return formatterTimePart;
        }
    }
}
