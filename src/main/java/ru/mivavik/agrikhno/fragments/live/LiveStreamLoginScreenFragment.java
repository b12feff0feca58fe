/*
 * Runs a login screen for a live lecture stream in two modes: a free mode that needs only a name,
 * and a paid mode that needs a login and password. The user switches modes by tapping a
 * placeholder. onCreate builds the Retrofit services and dialogs, and onCreateView and
 * onViewCreated bind the views and wire up input. onResume starts a countdown, either from the
 * stored replay campaign config or from a fetched broadcast state, and then loads failover
 * settings from Remote Config. A login tap goes through onClick, which either calls
 * tryToEnterToFreeLecture or enqueues an authorize call answered by this class's onResponse and
 * onFailure. Async callbacks check the user-visible hint, which onResume sets and onPause clears,
 * before touching views.
 */
package ru.mivavik.agrikhno.fragments.live;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.robototextview.widget.RobotoCheckBox;
import com.devspark.robototextview.widget.RobotoEditText;
import com.devspark.robototextview.widget.RobotoTextView;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.fragments.MainActivityContainer;
import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;
import ru.mivavik.agrikhno.model.LiveStreamAuthorizationData;
import ru.mivavik.agrikhno.model.LiveStreamTranslationState;
import ru.mivavik.agrikhno.model.ReplayCampaignConfig;
import ru.mivavik.agrikhno.service.LiveStreamAuthorizationService;

public class LiveStreamLoginScreenFragment extends Fragment
    implements View.OnClickListener, Callback<LiveStreamAuthorizationData> {

  /**
   * Room used for free entry when replay is off. It starts with this fixed name and is replaced by
   * the room from the translation-state response fetched in onResume.
   */
  private String room = "YBRoom";
  /**
   * Set only by the Remote Config callback in onResume. When true, tryToEnterToFreeLecture skips
   * the authorizeFree request and passes failoverSessionId to the stream screen instead.
   */
  private boolean failoverEnabled = false;
  private String failoverSessionId = null;

  /**
   * Used as a one-second ticker that keeps its own seconds count and ignores millisUntilFinished.
   * onResume creates it with Integer.MAX_VALUE milliseconds, which is about 24.8 days, so it
   * effectively runs until onPause cancels it. A weak reference is held so that a running timer
   * does not keep the fragment strongly reachable.
   */
  private static class LiveStreamLoginScreenCountDown extends CountDownTimer {

    private final WeakReference<LiveStreamLoginScreenFragment> liveStreamFragmentWeakReference;

    LiveStreamLoginScreenCountDown(
        long millisInFuture, long countDownInterval, LiveStreamLoginScreenFragment liveStreamLoginScreenFragment) {
      super(millisInFuture, countDownInterval);
      liveStreamFragmentWeakReference = new WeakReference<>(liveStreamLoginScreenFragment);
    }

    private LiveStreamLoginScreenFragment getLiveStreamLoginScreenFragment() {
      return liveStreamFragmentWeakReference.get();
    }

    /**
     * True means the timer counts seconds since the lecture began. False means it counts down the
     * seconds until the lecture begins.
     */
    private boolean direction = true;
    private int duration = 0; // seconds
    private int day = 24 * 60 * 60; // seconds in one day
    private int hour = 60 * 60; // seconds in one hour

    @Override
    public void onTick(final long millisUntilFinished) {

      if (direction) {
        duration++;
      } else {
        // Если было 1, т.е. таймер дошел до нуля
        if (1 == duration--) {
          direction = true;
        }
      }

      final LiveStreamLoginScreenFragment liveStreamLoginScreenFragment =
          getLiveStreamLoginScreenFragment();

      // The counter has already moved by this point, so ticks that arrive after the fragment is
      // gone still advance duration; they just stop drawing.
      if (liveStreamLoginScreenFragment == null) {
        return;
      }

      // Лекция началась слишком давно, новая дата еще не назначена
      if (direction && duration > 172000) {
        liveStreamLoginScreenFragment.liveStreamTimerText.setText(
            "Дата лекции скоро будет назначена");
      } else if (direction) {
        liveStreamLoginScreenFragment.liveStreamTimerText.setText(
            R.string.live_stream_login_screen_lecture_began_text);
      } else {
        liveStreamLoginScreenFragment.liveStreamTimerText.setText(
            R.string.live_stream_login_screen_time_until_lection_begin_text);
      }

      // Splits duration into day, hour, minute and second fields. For example, 90061 gives 1 day,
      // leaving 3661, which gives 1 hour, leaving 61, which gives 1 minute and 1 second, displayed
      // as 01 01 01 01.
      int days = duration / day;
      int remainderSeconds = duration - (days * day);
      int hours = remainderSeconds / hour;
      remainderSeconds = remainderSeconds - (hours * hour);
      int minutes = remainderSeconds / 60;
      int seconds = remainderSeconds - (minutes * 60);

      liveStreamLoginScreenFragment.liveStreamTimerDays.setText(getFormattedTimePart(days));
      liveStreamLoginScreenFragment.liveStreamTimerHours.setText(getFormattedTimePart(hours));
      liveStreamLoginScreenFragment.liveStreamTimerMinutes.setText(getFormattedTimePart(minutes));
      liveStreamLoginScreenFragment.liveStreamTimerSeconds.setText(getFormattedTimePart(seconds));
    }

    /**
     * Left-pads single digits with a zero, so 5 becomes "05". Values of two or more digits, such
     * as a day count of 100, are shown unchanged.
     */
    private String getFormattedTimePart(int timePart) {
      String timePartStr = String.valueOf(timePart);
      return timePartStr.length() < 2 ? String.format("0%s", timePartStr) : timePartStr;
    }

    /**
     * The argument is seconds until the lecture starts, computed by onResume. If the fragment is
     * already gone, the previous direction and duration are kept.
     */
    private void setInitialValue(int totalSeconds) {

      // Если фрагмент мертвый, то более ничего не делаем
      if (getLiveStreamLoginScreenFragment() == null) {
        return;
      }

      // A negative value means the start time has passed, so the timer counts up from the absolute
      // value. For example, -120 gives an up-count starting at 2 minutes, and 3600 gives a
      // countdown from 1 hour.
      direction = Integer.signum(totalSeconds) < 0;

      duration = Math.abs(totalSeconds);
    }

    /**
     * Nothing happens on finish. The timer is stopped only through cancel in onPause.
     */
    @Override
    public void onFinish() {}
  }

  private RobotoTextView liveStreamHeaderTextView;
  private RobotoTextView liveStreamTimerText;
  private RobotoTextView liveStreamTimerDays;
  private RobotoTextView liveStreamTimerHours;
  private RobotoTextView liveStreamTimerMinutes;
  private RobotoTextView liveStreamTimerSeconds;
  private RobotoEditText loginView;
  private RobotoEditText passwordView;
  private RobotoCheckBox showPasswordCheckBox;
  private Button liveStreamLoginScreenLoginButton;
  private RelativeLayout liveStreamLoginScreenTimerLayout;
  private MaterialProgressBar liveStreamLoginScreenProgressBar;
  /**
   * Both fields use the same service interface but come from different Retrofit instances. This
   * one is used only for getTranslationState, and the next one for authorize and authorizeFree.
   */
  private LiveStreamAuthorizationService liveStreamTranslationStateService;
  private LiveStreamAuthorizationService liveStreamAuthorizationService;
  /**
   * Holds the latest paid authorize call so that dismissing the progress dialog can cancel it
   * while it is in flight.
   */
  private Call<LiveStreamAuthorizationData> liveStreamAuthorizationDataCall;
  // Диалоги для авторизации
  private MaterialDialog notificationMaterialDialog;
  private MaterialDialog authorizationLoginPassErrorMaterialDialog;
  private MaterialDialog authorizationNoGroupErrorMaterialDialog;
  private MaterialDialog authorizationGlobalErrorMaterialDialog;
  private LiveStreamLoginScreenCountDown liveStreamLoginScreenCountDown;
  private MainActivityContainer mainActivityContainer;
  private SharedPreferences preference;
  private View rootView;
  /**
   * Starts as true only when no credentials are stored. The placeholder tap in onViewCreated
   * toggles it.
   */
  private boolean isFreeMode;
  /**
   * A random 26-character id made once per onCreate. It is sent with every paid authorize call and
   * handed to LiveStreamFragment on paid entry.
   */
  private String sessionId;
  /**
   * Assigned only in onResume from the REPLAY_FLAG preference. onClick reads the preference into
   * its own local variable instead of using this field.
   */
  private boolean replayFlag;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    JodaTimeAndroid.init(getContext());

    preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // onResume resets the toolbar title only when this key reads true, so after this write the
    // title set below in onCreate stays in place.
    preference.edit().putBoolean("isPopBackFromLiveStream", false).apply();

    /* create sessionId which passed to backend during
     * authorization and live stream activities
     */
    sessionId = createSessionId();

    // Saved paid credentials make the screen open in paid mode.
    isFreeMode = !preference.contains("loginPass");

    // The cast requires the host to be an AppCompatActivity. onAttach likewise requires it to
    // implement MainActivityContainer.
    final AppCompatActivity activity = (AppCompatActivity) getActivity();

    // Set title for toolbar
    final ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(
          isFreeMode ? "Вход на бесплатную лекцию" : "Вход на платный тренинг");
    }

    // With redirects disabled, a redirect response reaches the callbacks with its own headers.
    // tryToEnterToFreeLecture reads the Set-Cookie header from such a response.
    OkHttpClient okHttpClient =
        new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
    Retrofit retrofit =
        new Retrofit.Builder()
            .baseUrl("https://www.lectures.example/")
            .client(okHttpClient)
            .callbackExecutor(
                new Executor() {

                  Handler handler = new Handler(Looper.getMainLooper());

                  @Override
                  public void execute(@NonNull Runnable runnable) {
                    handler.post(runnable);
                  }
                })
            .addConverterFactory(JacksonConverterFactory.create())
            .build();

    // This second instance uses the default OkHttp client, so it follows redirects. It serves only
    // the translation-state request.
    Retrofit retrofitRaw =
        new Retrofit.Builder()
            .baseUrl("https://raw.githubusercontent.com/")
            .callbackExecutor(
                new Executor() {

                  Handler handler = new Handler(Looper.getMainLooper());

                  @Override
                  public void execute(@NonNull Runnable runnable) {
                    handler.post(runnable);
                  }
                })
            .addConverterFactory(JacksonConverterFactory.create())
            .build();

    liveStreamAuthorizationService = retrofit.create(LiveStreamAuthorizationService.class);
    liveStreamTranslationStateService = retrofitRaw.create(LiveStreamAuthorizationService.class);

    // Indeterminate progress dialog shown while a request runs. It can be dismissed by its Cancel
    // button, by onResponse, or by onPause, and each dismissal cancels the stored authorize call.
    // onFailure then ignores the cancelled call.
    notificationMaterialDialog =
        new MaterialDialog.Builder(getActivity())
            .title(R.string.live_stream_login_screen_auth_text)
            .content(R.string.live_stream_login_screen_auth_description_text)
            .progress(true, 0)
            .progressIndeterminateStyle(true)
            .negativeText(R.string.cancel)
            .onNegative(
                new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                    materialDialog.dismiss();
                  }
                })
            .dismissListener(
                new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                    if (liveStreamAuthorizationDataCall != null) {
                      liveStreamAuthorizationDataCall.cancel();
                    }
                  }
                })
            .canceledOnTouchOutside(false)
            .build();

    // The three error dialogs differ only in their message. onResponse picks one based on the
    // result code, and onFailure uses the global one.
    authorizationLoginPassErrorMaterialDialog =
        createAuthLoginPassErrorDialog(
            R.string.live_stream_login_screen_auth_login_pass_error_description_text);
    authorizationNoGroupErrorMaterialDialog =
        createAuthLoginPassErrorDialog(
            R.string.live_stream_login_screen_auth_no_group_error_description_text);
    authorizationGlobalErrorMaterialDialog =
        createAuthLoginPassErrorDialog(
            R.string.live_stream_login_screen_auth_global_error_description_text);
  }

  // Диалог с сообщением об ошибке авторизации
  private MaterialDialog createAuthLoginPassErrorDialog(
      final int contentResourceId) {
    return new MaterialDialog.Builder(getActivity())
        .title(R.string.live_stream_login_screen_auth_error_text)
        .content(contentResourceId)
        .positiveText("Ok")
        .onPositive(
            new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                materialDialog.dismiss();
              }
            })
        .build();
  }

  @Override
  public View onCreateView(
      LayoutInflater layoutInflater,
      ViewGroup viewGroup,
      Bundle savedInstanceState) {
    super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

    // Tags crash reports with this fragment's class name so recorded exceptions can be traced to
    // this screen.
    FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

    rootView =
        layoutInflater.inflate(
            R.layout.live_stream_login_screen_fragment, viewGroup, false);

    liveStreamLoginScreenProgressBar =
        rootView.findViewById(R.id.liveStreamLoginScreenProgressBar);
    // The progress bar stays visible until the replay branch of onResume or the translation-state
    // callback hides it.
    liveStreamLoginScreenProgressBar.setVisibility(View.VISIBLE);
    liveStreamLoginScreenLoginButton =
        rootView.findViewById(R.id.liveStreamLoginScreenLoginButton);

    // Loads the font from assets each time the view is created. It is applied to the login button
    // and the days caption.
    Typeface font =
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");
    liveStreamLoginScreenLoginButton.setTypeface(font);

    TextView daysTextView = rootView.findViewById(R.id.liveStreamLoginScreenDaysTitle);
    daysTextView.setTypeface(font);

    final TextView relayPlaceholderTextView = rootView.findViewById(R.id.relayPlaceholder);
    // The underlined placeholder names the other mode: paid training while in free mode, and the
    // free lecture while in paid mode. This tells the user what a tap switches to.
    SpannableString content =
        new SpannableString(isFreeMode ? "платный тренинг" : "бесплатную лекцию");
    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    relayPlaceholderTextView.setText(content);

    liveStreamLoginScreenTimerLayout =
        rootView.findViewById(R.id.liveStreamLoginScreenTimerLayout);
    liveStreamHeaderTextView = rootView.findViewById(R.id.liveStreamHeaderTextView);

    // Paid mode hides the timer and header from the start. setStateByLectureType applies the same
    // rule again once the remaining views are bound.
    if (!isFreeMode) {
      liveStreamLoginScreenTimerLayout.setVisibility(View.INVISIBLE);
      liveStreamHeaderTextView.setVisibility(View.INVISIBLE);
    }

    return rootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    liveStreamTimerDays = view.findViewById(R.id.liveStreamLoginScreenDays);
    liveStreamTimerHours = view.findViewById(R.id.liveStreamLoginScreenHours);
    liveStreamTimerMinutes = view.findViewById(R.id.liveStreamLoginScreenMinutes);
    liveStreamTimerSeconds = view.findViewById(R.id.liveStreamLoginScreenSeconds);
    liveStreamTimerText = view.findViewById(R.id.untilLectionStartDateTime);
    loginView = view.findViewById(R.id.liveStreamLoginScreenLoginTextEdit);
    passwordView = view.findViewById(R.id.liveStreamLoginScreenPasswordTextEdit);

    showPasswordCheckBox = view.findViewById(R.id.showPasswordCheckBox);
    showPasswordCheckBox.setOnCheckedChangeListener(
        (buttonView, isChecked) -> {
          // The input type and the transformation method are switched together. Unchecked restores
          // the password variation with masking, and checked shows plain text.
          passwordView.setInputType(
              (!isChecked) ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
          passwordView.setTransformationMethod(
              !isChecked ? PasswordTransformationMethod.getInstance() : null);
        });

    final Button button = view.findViewById(R.id.liveStreamLoginScreenLoginButton);
    button.setOnClickListener(this);

    // Нажатие Enter или Done на клавиатуре выполняет вход
    passwordView.setOnEditorActionListener(
        (textView, actionId, keyEvent) -> {
          // Both a hardware Enter key event and the IME Done action trigger the same path as the
          // login button. Returning false lets the editor also run its default action.
          boolean handled = false;
          if ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            handled = true;
          }
          if ((actionId == EditorInfo.IME_ACTION_DONE) || handled) {
            button.callOnClick();
          }
          return false;
        });

    // Must run after all the fields above are bound, because it changes the login, password,
    // checkbox and timer views.
    setStateByLectureType();

    final AppCompatActivity activity = (AppCompatActivity) getActivity();

    final ActionBar actionBar = activity.getSupportActionBar();
    final RobotoTextView relayPlaceholderTextView = view.findViewById(R.id.relayPlaceholder);
    relayPlaceholderTextView.setOnClickListener(
        view1 -> {
          // Flipping the mode redraws the placeholder, the title and the input views. It does not
          // refetch anything or restart the countdown.
          isFreeMode = !isFreeMode;

          SpannableString content =
              new SpannableString(isFreeMode ? "платный тренинг" : "бесплатную лекцию");
          content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
          relayPlaceholderTextView.setText(content);

          // Set title for toolbar
          if (actionBar != null) {
            actionBar.setTitle(
                isFreeMode ? "Вход на бесплатную лекцию" : "Вход на платный тренинг");
          }

          setStateByLectureType();
        });
  }

  /**
   * Sets the hint, visibility and prefilled text of the inputs for the current mode. On the first
   * view of a new fragment, replayFlag is still false here, because only onResume assigns it;
   * onResume repeats the replay-specific setup.
   */
  private void setStateByLectureType() {
    Resources resources = getResources();
    loginView.setHint(resources.getString(isFreeMode ? R.string.fio_city : R.string.login));

    passwordView.setVisibility(isFreeMode ? View.INVISIBLE : View.VISIBLE);
    showPasswordCheckBox.setVisibility(isFreeMode ? View.INVISIBLE : View.VISIBLE);

    liveStreamLoginScreenTimerLayout.setVisibility(
        isFreeMode ? View.VISIBLE : View.INVISIBLE);

    liveStreamHeaderTextView.setVisibility(isFreeMode ? View.VISIBLE : View.INVISIBLE);

    if (isFreeMode) {
      if (replayFlag) {
        String roomName = MainActivity.getRoomName(getContext());
        // During a replay, the login field and button appear only when MainActivity reports a room
        // name. Without one there is no lecture to enter.
        liveStreamLoginScreenLoginButton.setVisibility(
            roomName != null ? View.VISIBLE : View.INVISIBLE);
        loginView.setVisibility(roomName != null ? View.VISIBLE : View.INVISIBLE);
      } else {
        // Подставляем в качестве логина имя пользователя, если задано
        String userName = getUserName();

        if (userName == null) {
          userName = "Гость";
        }

        loginView.setText(userName);
        liveStreamLoginScreenLoginButton.setVisibility(View.VISIBLE);
      }
    } else {
      loginView.setVisibility(View.VISIBLE);
      liveStreamLoginScreenLoginButton.setVisibility(View.VISIBLE);

      // Restores the stored pair written on successful paid login. The value is decoded with
      // decodePass and split on ':' into the login and the password.
      String loginPass = preference.getString("loginPass", null);
      if (loginPass != null) {
        loginPass = decodePass(loginPass);
        String[] loginPassFields = loginPass.split(":");
        loginView.setText(loginPassFields[0]);
        passwordView.setText(loginPassFields[1]);
      } else {
        // Clears the name that free mode may have filled in, so paid mode starts with an empty
        // login.
        loginView.setText(null);
      }
    }
  }

  @Override
  public void onResponse(
      Call<LiveStreamAuthorizationData> call,
      Response<LiveStreamAuthorizationData> response) {

    // The visible hint is cleared in onPause, so a response arriving after the screen was left is
    // dropped without touching dialogs.
    if (!getUserVisibleHint()) {
      return;
    }

    notificationMaterialDialog.dismiss();

    if (response.isSuccessful()) {
      if (response.body() == null) {
        authorizationGlobalErrorMaterialDialog.show();
        return;
      }
      // The result is turned into a string and tested with contains, in this order: 1, 2, 3, true.
      // For example, a result of 2 shows the no-group error, "true" proceeds to the stream, and
      // any other value just closes the progress dialog.
      String result = String.valueOf(response.body().getResult());
      if (result.contains("1")) {

        authorizationLoginPassErrorMaterialDialog.show();

      } else if (result.contains("2")) {

        authorizationNoGroupErrorMaterialDialog.show();

      } else if (result.contains("3")) {

        authorizationGlobalErrorMaterialDialog.show();

      } else if (result.contains("true")) {

        // Paid entry passes the session id used to authorize and the type "closed". The room is
        // the campaign room only for a paid replay reached from free mode; otherwise it is a fixed
        // room name, not the room field.
        LiveStreamFragment liveStreamFragment = new LiveStreamFragment();

        String lectureName = MainActivity.getRoomName(getContext());

        Bundle bundle = new Bundle();
        bundle.putString("sessionId", sessionId);
        bundle.putString("from", "login_screen");
        bundle.putString("type", "closed");

        if (isFreeMode) {
          bundle.putString("roomName", replayFlag ? lectureName : "YBRoom");
        } else {
          bundle.putString("roomName", "YBRoom");
        }

        liveStreamFragment.setArguments(bundle);

        // Записываем в настройки результат авторизации
        String loginPass =
            String.format(
                "%s:%s",
                loginView.getText().toString().trim(),
                passwordView.getText().toString().trim());
        preference.edit().putString("loginPass", encodePass(loginPass)).apply();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // The stream screen replaces this one on the back stack, so Back returns to the login
        // screen.
        fragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                liveStreamFragment,
                liveStreamFragment.getClass().getSimpleName())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(null)
            .commit();
      }
    } else {
      // Any non-2xx status is reported with the global error dialog.
      authorizationGlobalErrorMaterialDialog.show();
    }
  }

  @Override
  public void onFailure(Call<LiveStreamAuthorizationData> call, Throwable t) {
    // Every failure is recorded, including a call cancelled through the progress dialog, before
    // the guard decides whether to show anything.
    FirebaseCrashlytics.getInstance().recordException(t);

    // A call cancelled from the progress dialog is no error.
    if (!getUserVisibleHint() || call.isCanceled()) {
      return;
    }

    notificationMaterialDialog.dismiss();
    authorizationGlobalErrorMaterialDialog.show();
  }

  @Override
  public void onClick(View view) {
    // Checks run in this order: connectivity, then a non-empty login, then the mode-specific path.
    // Each failed check shows an error message and stops.
    if (!isOnline()) {
      MainActivity.showError(R.string.internet_connection_error, view);
      return;
    }

    String login = loginView.getText().toString().trim();
    if (TextUtils.isEmpty(login)) {
      int errorMsg =
          isFreeMode
              ? R.string.live_stream_free_login_screen_login_error
              : R.string.live_stream_login_screen_login_error;
      MainActivity.showError(errorMsg, view);
      return;
    }

    String password = passwordView.getText().toString().trim();

    if (isFreeMode) {

      // Read fresh from preferences into a local variable. This shadows the field set in onResume.
      boolean replayFlag = preference.getBoolean("REPLAY_FLAG", false);

      Map<Integer, Map<Integer, ReplayCampaignConfig>> replayCampaignCalendarMap =
          MainActivity.getReplayConfig(getContext());
      // Если включен повторный просмотр
      if (replayFlag) {
        // Если заранее заполнили настройки лекций
        if ((replayCampaignCalendarMap != null) && !replayCampaignCalendarMap.isEmpty()) {
          // The outer map is keyed by the campaign day stored in preferences, which is 0 when
          // unset. MainActivity then picks the entry for the current time from that day's map.
          int replayCampaignDay = preference.getInt("REPLAY_CAMPAIGN_DAY", 0);
          Map<Integer, ReplayCampaignConfig> replayCampaignConfigMap =
              replayCampaignCalendarMap.get(replayCampaignDay);
          // Это значит, что лекции за сегодняшний день нет в кампании
          if (null == replayCampaignConfigMap) return;
          ReplayCampaignConfig replayCampaignConfig =
              MainActivity.getReplayConfigByCurrentTime(replayCampaignConfigMap);
          if (replayCampaignConfig != null) {
            // Бесплатная лекция: вход только по имени
            if (replayCampaignConfig.isFree()) {
              // The typed name is saved so getUserName can prefill it next time, unless a
              // registration name exists.
              preference.edit().putString("FREE_LECTURE_NAME", login).apply();
              tryToEnterToFreeLecture(login);
            } else { // Запрашиваем пассворд при повторном просмотре платной лекции
              if (TextUtils.isEmpty(password)) {
                MainActivity.showError(R.string.live_stream_login_screen_password_error, view);
                return;
              }

              notificationMaterialDialog.show();

              // A paid replay lecture uses the same authorize call and callbacks as paid training.
              liveStreamAuthorizationDataCall =
                  liveStreamAuthorizationService.authorize(login, password, sessionId);
              liveStreamAuthorizationDataCall.enqueue(this);
            }
          }
        }
      } else { // Если лекция бесплатная но запись не включена
        preference.edit().putString("FREE_LECTURE_NAME", login).apply();
        tryToEnterToFreeLecture(login);
      }
    } else { // Для платного тренинга запрашиваем пассворд
      if (TextUtils.isEmpty(password)) {
        MainActivity.showError(R.string.live_stream_login_screen_password_error, view);
        return;
      }

      notificationMaterialDialog.show();

      liveStreamAuthorizationDataCall =
          liveStreamAuthorizationService.authorize(login, password, sessionId);
      liveStreamAuthorizationDataCall.enqueue(this);
    }
  }

  /**
   * Shows the progress dialog and prepares the stream screen's arguments, then gets a session id
   * either from Remote Config or from the authorizeFree response. The dialog is not dismissed on
   * success; onPause dismisses it when this fragment is replaced.
   */
  private void tryToEnterToFreeLecture(final String login) {

    // Ставим надпись в диалоге, что обрабатываем запрос
    notificationMaterialDialog.show();

    // Извлекаем email
    String email = "";

    if (preference != null) {
      // The email defaults to an empty string when no registration email is stored.
      email = preference.getString("REGISTRATION_EMAIL", "");
    }

    // Получаем переданные аргументы
    Bundle args = getArguments();

    // Устанавливаем источник, откуда был осуществлен вход на лекцию
    String from = "login_screen";
    // Callers can override the reported entry source through a "from" argument. Otherwise it is
    // "login_screen".
    if (args != null && args.containsKey("from")) {
      from = args.getString("from");
    }

    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    final LiveStreamFragment liveStreamFragment = new LiveStreamFragment();

    final String lectureName = MainActivity.getRoomName(getContext());

    final Bundle bundle = new Bundle();
    bundle.putString("from", from);
    bundle.putString("type", "free");
    // During a replay, the room comes from MainActivity. Otherwise it is the room from the
    // translation-state response, or the fixed default if that response never arrived.
    bundle.putString("roomName", replayFlag ? lectureName : room);
    liveStreamFragment.setArguments(bundle);

    if (failoverEnabled) {
      // On failover, the session id from Remote Config is used as is, which is an empty string
      // when the config has no sessionId. No request is made.
      bundle.putString("sessionId", failoverSessionId);
      fragmentManager
          .beginTransaction()
          .replace(
              R.id.fragment_container,
              liveStreamFragment,
              liveStreamFragment.getClass().getSimpleName())
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .addToBackStack(null)
          .commit();
    } else {
      liveStreamAuthorizationService
          .authorizeFree(login, email)
          .enqueue(
              new Callback<Void>() {
                @Override
                public void onResponse(
                    Call<Void> call, Response<Void> response) {

                  if (!getUserVisibleHint()) {
                    return;
                  }

                  // The session id is read from the Set-Cookie header rather than the body.
                  // Without that header, the attempt is reported as a connection error.
                  String xSessionCookie = response.headers().get("Set-Cookie");

                  if (xSessionCookie == null) {
                    notificationMaterialDialog.dismiss();
                    MainActivity.showError(R.string.internet_connection_error, getView());
                    return;
                  }

                  // Takes the text from index 10 up to the first ';'. For example, a header
                  // "SESSIONID=abc123; Path=/" yields "abc123", because the prefix "SESSIONID=" is
                  // ten characters long.
                  String sessionId = xSessionCookie.substring(10, xSessionCookie.indexOf(";"));

                  bundle.putString("sessionId", sessionId);

                  fragmentManager
                      .beginTransaction()
                      .replace(
                          R.id.fragment_container,
                          liveStreamFragment,
                          liveStreamFragment.getClass().getSimpleName())
                      .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                      .addToBackStack(null)
                      .commit();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                  FirebaseCrashlytics.getInstance().recordException(t);

                  if (!getUserVisibleHint()) {
                    return;
                  }

                  notificationMaterialDialog.dismiss();
                  MainActivity.showError(R.string.internet_connection_error, getView());
                }
              });
    }
  }

  @Override
  public void onPause() {
    // Clearing the visible hint is the signal that makes every pending callback in this class
    // return early.
    setUserVisibleHint(false);

    hideSoftKeyboard(getView());
    mainActivityContainer.setToolbarScrollFlagsEnabled(true);
    if (liveStreamLoginScreenCountDown != null) {
      liveStreamLoginScreenCountDown.cancel();
    }

    // Dismissing the progress dialog also cancels any authorize call still in flight, through its
    // dismiss listener.
    if (notificationMaterialDialog.isShowing()) {
      notificationMaterialDialog.dismiss();
    }

    if (authorizationLoginPassErrorMaterialDialog.isShowing()) {
      authorizationLoginPassErrorMaterialDialog.dismiss();
    }

    if (authorizationNoGroupErrorMaterialDialog.isShowing()) {
      authorizationNoGroupErrorMaterialDialog.dismiss();
    }

    if (authorizationGlobalErrorMaterialDialog.isShowing()) {
      authorizationGlobalErrorMaterialDialog.dismiss();
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The hint is set before any request starts, so callbacks from this resume are allowed to
    // update the views.
    setUserVisibleHint(true);
    mainActivityContainer.setToolbarScrollFlagsEnabled(false);

    if (preference.getBoolean("isPopBackFromLiveStream", true)) {

      AppCompatActivity activity = (AppCompatActivity) getActivity();

      // Set title for toolbar
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(
            isFreeMode ? "Вход на бесплатную лекцию" : "Вход на платный тренинг");
      }
    }

    liveStreamLoginScreenProgressBar =
        rootView.findViewById(R.id.liveStreamLoginScreenProgressBar);

    final Resources resources = getResources();
    // A new timer is made on each resume. The previous one was cancelled in onPause, so only one
    // ticks at a time.
    liveStreamLoginScreenCountDown = new LiveStreamLoginScreenCountDown(Integer.MAX_VALUE, 1000, this);

    Map<Integer, Map<Integer, ReplayCampaignConfig>> replayCampaignCalendarMap =
        MainActivity.getReplayConfig(getContext());

    replayFlag = preference.getBoolean("REPLAY_FLAG", false);

    // Если задана кампания и включен режим повторного просмотра
    if (replayFlag && (replayCampaignCalendarMap != null)) {
      liveStreamLoginScreenProgressBar.setVisibility(View.GONE);

      int replayCampaignDay = preference.getInt("REPLAY_CAMPAIGN_DAY", 0);
      Map<Integer, ReplayCampaignConfig> replayCampaignConfigMap =
          replayCampaignCalendarMap.get(replayCampaignDay);
      // Это значит, что лекции за сегодняшний день нет в кампании
      if (null == replayCampaignConfigMap) return;
      ReplayCampaignConfig replayCampaignConfig =
          MainActivity.getReplayConfigByCurrentTime(replayCampaignConfigMap);
      if (replayCampaignConfig == null) return;

      LocalDateTime dateTimeNow =
          LocalDateTime.now(DateTimeZone.forID("Europe/Moscow"));
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", new Locale("ru"));

      String loginScreenDescription = replayCampaignConfig.getLoginScreenDescription();

      // The lecture time is today plus plusDays, at the configured hour, in the Moscow time zone.
      // For example, with plusDays 1 and hour 19 at 18:00 now, the lecture is tomorrow at 19:00
      // and leftSeconds is 90000, which shows as 1 day 01:00:00.
      LocalDateTime lectureDateTime =
          dateTimeNow
              .plusDays(replayCampaignConfig.getPlusDays())
              .withTime(replayCampaignConfig.getLectureBeginHour(), 0, 0, 0);

      // The description text is a template. Each occurrence of "date" becomes the formatted day
      // and month, and each occurrence of "hour" becomes the start hour.
      liveStreamHeaderTextView.setText(
          loginScreenDescription
              .replace("date", sdf.format(lectureDateTime.toDate()))
              .replace("hour", String.valueOf(replayCampaignConfig.getLectureBeginHour())));

      final int leftSeconds =
          (int)
              ((lectureDateTime.toDateTime().getMillis() - dateTimeNow.toDateTime().getMillis())
                  / 1000L);

      liveStreamLoginScreenCountDown.setInitialValue(leftSeconds);

      liveStreamLoginScreenCountDown.start();

      // Настраиваем поля ввода в зависимости от того, платная ли лекция
      if (isFreeMode) {

        // In free mode, the inputs show only when a room name is known. A paid replay config also
        // reveals the password field and checkbox and switches the hint to a login.
        String lectureName = MainActivity.getRoomName(getContext());

        if (lectureName != null) {
          loginView.setVisibility(View.VISIBLE);

          if (!replayCampaignConfig.isFree()) {
            passwordView.setVisibility(View.VISIBLE);
            showPasswordCheckBox.setVisibility(View.VISIBLE);
          }

        } else {

          loginView.setVisibility(View.INVISIBLE);
          liveStreamLoginScreenLoginButton.setVisibility(View.INVISIBLE);
          passwordView.setVisibility(View.INVISIBLE);
          showPasswordCheckBox.setVisibility(View.INVISIBLE);
        }

        loginView.setHint(resources.getString(
                replayCampaignConfig.isFree() ? R.string.fio_city : R.string.login));
      }

    } else { // Это значит, что повторный просмотр не активирован

      // Выполняем запрос на статус лекции
      liveStreamTranslationStateService
          .getTranslationState(new Date().getTime())
          .enqueue(
              new Callback<LiveStreamTranslationState>() {
                @Override
                public void onResponse(
                    Call<LiveStreamTranslationState> call,
                    Response<LiveStreamTranslationState> response) {

                  if (!getUserVisibleHint()) {
                    return;
                  }

                  liveStreamLoginScreenProgressBar.setVisibility(View.GONE);
                  LiveStreamTranslationState liveStreamTranslationState = response.body();

                  // An empty body leaves the progress bar hidden but the countdown unstarted and
                  // the header unchanged.
                  if (liveStreamTranslationState == null) {
                    return;
                  }
                  room = liveStreamTranslationState.getRoom();

                  // Время в секундах
                  long nowSeconds = Instant.now().getMillis() / 1000L;

                  // Вычисляем сколько секунд осталось до начала трансляции
                  int leftSeconds =
                      (int) (liveStreamTranslationState.getBeginTimeSeconds() - nowSeconds);

                  // Прячем первый таймер, если лекция должна была начаться около двух суток назад
                  if (leftSeconds < -172000) {
                    rootView.findViewById(R.id.loginScreenTimer).setVisibility(View.INVISIBLE);
                  }

                  // Инициализируем счетчик с оставшимся временем
                  liveStreamLoginScreenCountDown.setInitialValue(leftSeconds);
                  liveStreamLoginScreenCountDown.start();

                  liveStreamHeaderTextView.setText(
                      createSpannableStringBuilder(liveStreamTranslationState.getHeaderText()));

                  // The link movement method is what makes the registration span from
                  // createSpannableStringBuilder respond to taps.
                  liveStreamHeaderTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                @Override
                public void onFailure(Call<LiveStreamTranslationState> call, Throwable t) {
                  FirebaseCrashlytics.getInstance().recordException(t);

                  if (!getUserVisibleHint()) {
                    return;
                  }

                  liveStreamLoginScreenProgressBar.setVisibility(View.GONE);

                  MainActivity.showError(R.string.internet_connection_error, rootView);
                }
              });

      // Refills the inputs on every resume from the preferences: the known user name in free mode,
      // or the saved credentials in paid mode.
      if (isFreeMode) {
        // Подставляем в качестве логина имя пользователя, если задано
        String userName = getUserName();

        if (userName == null) {
          userName = "Гость";
        }

        loginView.setText(userName);

      } else {
        // Восстанавливаем хранимые данные авторизации
        String loginPass = preference.getString("loginPass", null);
        if (loginPass != null) {
          loginPass = decodePass(loginPass);
          String[] loginPassFields = loginPass.split(":");
          loginView.setText(loginPassFields[0]);
          passwordView.setText(loginPassFields[1]);
        }
      }
    }

    // Загружаем из remote config настройки резервной сессии
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    // Remote Config fetches at most once every 300 seconds, and the bundled defaults apply until a
    // fetch succeeds.
    FirebaseRemoteConfigSettings configSettings =
        new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(300)
            .build();
    remoteConfig.setConfigSettingsAsync(configSettings);
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    // The listener is tied to the activity's lifecycle and reads the result only while this screen
    // is visible. The value is parsed as a JSON object with the fields enabled (default false) and
    // sessionId (default empty string).
    remoteConfig
            .fetchAndActivate()
            .addOnCompleteListener(
                    getActivity(),
                    task -> {
                      if (task.isSuccessful()) {
                        if (!getUserVisibleHint()) {
                          return;
                        }

                        final String configString = remoteConfig.getString("failover_session_id");
                        final JsonObject config = Json.parse(configString).asObject();
                        failoverEnabled = config.getBoolean("enabled", false);
                        failoverSessionId = config.getString("sessionId", "");
                      }
                    });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement MainActivityContainer. onPause and onResume use it to
    // toggle the toolbar scroll flags.
    mainActivityContainer = (MainActivityContainer) context;
  }

  protected boolean isOnline() {
    ConnectivityManager conMgr =
        (ConnectivityManager)
            getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

    // A network that is still connecting also counts as online, so a request may be sent before
    // the link is fully up.
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }

  /**
   * Builds 26 characters, each chosen by SecureRandom from a 35-character alphabet of lowercase
   * letters and the digits 1 to 9.
   */
  private static String createSessionId() {
    String alphabet = "abcdefghijklmnopqrstuvwxyz123456789";
    SecureRandom random = new SecureRandom();
    StringBuilder sessionId = new StringBuilder();

    for (int index = 0; index < 26; index++) {
      sessionId.append(alphabet.charAt(random.nextInt(alphabet.length())));
    }

    return sessionId.toString();
  }

  /**
   * XORs each byte of the text with the key byte at the same position, cycling through the key by
   * index modulo its length, and then Base64-encodes the result. decodePass must use the same key
   * and charset, because b XOR k XOR k gives back b.
   */
  private String encodePass(String pass) {

    byte[] loginPass = pass.getBytes(Charset.defaultCharset());

    String keyPass =
        "712370598712358765097878436018346876573465026020347860519870591374659283406501465";
    byte[] keyPassBytes = keyPass.getBytes();
    byte[] encodedBytes = new byte[loginPass.length];

    // Если длина передаваемой строки loginPass больше размера keyPassBytes, то просто конкатенируем
    // строку keyPassBytes с самой собой. При этом устанавливаем условие, что должен быть пароль все
    // еще меньше. В противном случае, будет восстановлен пароль не того размера, который нужен
    if (pass.length() > keyPassBytes.length) {
      keyPass = new String(keyPassBytes).concat(new String(keyPassBytes));
      keyPassBytes = keyPass.getBytes();
    }

    for (int byteIndex = 0; byteIndex < loginPass.length; byteIndex++) {
      encodedBytes[byteIndex] =
          (byte) (loginPass[byteIndex] ^ keyPassBytes[byteIndex % keyPassBytes.length]);
    }

    // Base64.DEFAULT may insert line breaks into the result. decodePass's Base64.decode accepts
    // them.
    return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
  }

  /**
   * Reverses encodePass: it Base64-decodes the stored text, then XORs each byte with the same
   * cycling key and builds a string in the default charset.
   */
  private String decodePass(String pass) {
    byte[] encodedPassBytes = pass.getBytes();
    encodedPassBytes = Base64.decode(encodedPassBytes, Base64.DEFAULT);
    String keyPass =
        "712370598712358765097878436018346876573465026020347860519870591374659283406501465";

    byte[] keyPassBytes = keyPass.getBytes();
    byte[] decodedBytes = new byte[encodedPassBytes.length];

    if (pass.length() > keyPassBytes.length) {
      keyPass = new String(keyPassBytes).concat(new String(keyPassBytes));
      keyPassBytes = keyPass.getBytes();
    }

    for (int byteIndex = 0; byteIndex < encodedPassBytes.length; byteIndex++) {
      decodedBytes[byteIndex] =
          (byte) (encodedPassBytes[byteIndex] ^ keyPassBytes[byteIndex % keyPassBytes.length]);
    }

    return new String(decodedBytes, Charset.defaultCharset());
  }

  private SpannableStringBuilder createSpannableStringBuilder(String text) {
    // The word is found in a lowercased copy, and its index is applied to the original text. A
    // header without the word is returned without a link.
    int spannableBegin = text.toLowerCase().indexOf("зарегистрироваться");
    int spannableEnd = spannableBegin + "зарегистрироваться".length();

    SpannableStringBuilder ssb = new SpannableStringBuilder(text);

    if (spannableBegin < 0) {
      return ssb;
    }

    // Tapping the span opens the registration form on the back stack and tags it with its source.
    // The span only responds to taps because the caller sets a LinkMovementMethod.
    ClickableSpan registerClickableSpan =
        new ClickableSpan() {
          @Override
          public void onClick(View view) {
            RegistrationFormFragment registrationFormFragment = new RegistrationFormFragment();

            Bundle bundle = new Bundle();
            bundle.putString("from", "live_stream_login_screen");

            registrationFormFragment.setArguments(bundle);

            getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .replace(R.id.fragment_container, registrationFormFragment)
                .commit();
          }
        };

    ssb.setSpan(
        registerClickableSpan, spannableBegin, spannableEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return ssb;
  }

  /**
   * Uses the window token of the given view. onPause passes this fragment's root view.
   */
  public void hideSoftKeyboard(View view) {
    InputMethodManager inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    if (inputMethodManager.isActive()) {
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Checks four stored names in a fixed priority order and returns the first key present: the
   * registration name, then the name typed for a free lecture, then the two Q&A names. It returns
   * null when none exist, and the callers then fall back to a guest name.
   */
  protected String getUserName() {

    if (preference.contains("REGISTRATION_NAME")) {
      return preference.getString("REGISTRATION_NAME", null);
    }

    if (preference.contains("FREE_LECTURE_NAME")) {
      return preference.getString("FREE_LECTURE_NAME", null);
    }

    if (preference.contains("QA_AUTHORIZED_NAME")) {
      return preference.getString("QA_AUTHORIZED_NAME", null);
    }

    if (preference.contains("QA_ANONYM_NAME")) {
      return preference.getString("QA_ANONYM_NAME", null);
    }

    return null;
  }
}
