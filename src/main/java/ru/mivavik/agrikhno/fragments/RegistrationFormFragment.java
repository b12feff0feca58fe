/*
 * Shows a registration form for a free lecture, logs its opening to several analytics services,
 * and submits the entered name, email and phone through Retrofit. onCreate builds three Retrofit
 * clients whose callbacks are posted to the main thread. onViewCreated wires the submit button and
 * starts two lookups that fill in the lecture dates and the registered-user count. A single Bundle
 * is shared between the lecture-dates callback and the submit callback, and it becomes the
 * arguments of the completion screen. The user visible hint is set true in onResume and false in
 * onPause, and the submit, lecture-dates and user-count callbacks check it before touching views.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.devspark.robototextview.widget.RobotoEditText;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.YandexMetrica;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.FreeLectionDates;
import ru.mivavik.agrikhno.model.UserId;
import ru.mivavik.agrikhno.service.FreeLectureService;
import ru.mivavik.agrikhno.service.RegistrationService;
import ru.mivavik.agrikhno.service.UserIdService;

public class RegistrationFormFragment extends Fragment {

    /**
     * Set in onAttach from the hosting activity. onResume and onPause use it to turn the toolbar
     * scroll flags off while this form is shown and back on when it leaves.
     */
    private MainActivityContainer mainActivityContainer;
    /**
     * Created once in onCreate; registrationService serves both the form submission and the
     * registered-user count.
     */
    private RegistrationService registrationService;
    private FreeLectureService freeLectureService;
    private UserIdService userIdService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments Bundle. A missing "from" key becomes the empty string and is logged as such.
        String openFrom = getArguments().getString("from", "");

        Bundle bundle = new Bundle();
        bundle.putString("reg_form_open_from", openFrom);
        // The stored user id is attached only when the preference exists, so opens before it is
        // saved are logged without it. The same bundle feeds both the Firebase logger and the app
        // events logger.
        if (settings.contains("FIREBASE_USER_ID")) {
            bundle.putString("FIREBASE_USER_ID",
                    settings.getString("FIREBASE_USER_ID", ""));
        }
        firebaseAnalytics.logEvent("reg_form_open_event", bundle);

        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
        logger.logEvent("reg_form_open_event", bundle);

        // Yandex Metrica takes a map rather than a Bundle, and only the opening source is sent
        // there, without the user id.
        Map<String, Object> yandexMetricaParams = new HashMap<>();
        yandexMetricaParams.put("reg_form_open_from", openFrom);
        YandexMetrica.reportEvent("reg_form_open_event", yandexMetricaParams);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar is looked up in the activity layout; if it is absent, the title is simply
        // left unchanged.
        if (toolbar != null) {
            toolbar.setTitle(R.string.registration_form_title);
        }

        // Each client gets an executor that posts callbacks to the main looper, so every
        // onResponse and onFailure below runs on the UI thread and may touch views directly. The
        // three clients differ only in base URL.
        Retrofit regRetrofit = new Retrofit.Builder()
                .baseUrl("https://www.lectures.example/")
                .callbackExecutor(new Executor() {

                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        Retrofit freeLecRetrofit = new Retrofit.Builder()
                .baseUrl("https://raw.githubusercontent.com/")
                .callbackExecutor(new Executor() {

                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        Retrofit userIdRetrofit = new Retrofit.Builder()
                .baseUrl("https://userid.lectures.example/")
                .callbackExecutor(new Executor() {

                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        // Kept in fields because onViewCreated and the click listener use them after onCreate
        // returns.
        registrationService = regRetrofit.create(RegistrationService.class);
        freeLectureService = freeLecRetrofit.create(FreeLectureService.class);
        userIdService = userIdRetrofit.create(UserIdService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Tags crash reports with the fragment class name so that a crash raised while this screen
        // is shown can be traced to it.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.registration_form, container, false);

        Button btn = (Button) view.findViewById(R.id.registrationButton);
        // The font is loaded from assets on each view creation. The same button is looked up again
        // by id in onViewCreated to attach its listener.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");
        btn.setTypeface(font);

        return view;
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
     * has returned, but before any saved state has been restored in to the view.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.regFormProgressBar);
        Button registrationButton = (Button) view.findViewById(R.id.registrationButton);

        // Filled from two places: the lecture-dates callback adds "lectureDates", and a successful
        // submission adds "user.name" and "from". The completion screen therefore receives the
        // dates only when that lookup succeeded before the user submitted.
        final Bundle bundle = new Bundle();

        final Bundle arguments = getArguments();

        registrationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checks run in order, and the first failing one shows its message and stops:
                // connectivity, non-empty name, non-empty email, email pattern, then phone.
                if (!isOnline()) {
                    MainActivity.showError(R.string.internet_connection_error, view);
                    return;
                }

                final RobotoEditText nameField = (RobotoEditText) view.findViewById(R.id.regFormName);
                final RobotoEditText emailField = (RobotoEditText) view.findViewById(R.id.regFormEmail);
                final RobotoEditText phoneField = (RobotoEditText) view.findViewById(R.id.regFormPhoneNumber);

                String name = nameField.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MainActivity.showError(R.string.pay_form_step_two_name_error, view);
                    return;
                }

                String email = emailField.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    MainActivity.showError(R.string.pay_form_step_two_email_error, view);
                    return;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    MainActivity.showError(R.string.pay_form_step_two_correct_email_error, view);
                    return;
                }

                // Phone is optional. An empty value passes, while a non-empty one must match
                // Patterns.PHONE, so "" is accepted and "abc" shows the phone error.
                String phone = phoneField.getText().toString().trim();
                if (!TextUtils.isEmpty(phone)
                        && !Patterns.PHONE.matcher(phone).matches()) {
                    MainActivity.showError(R.string.pay_form_step_two_phone_correct_error, view);
                    return;
                }

                // Values are saved with apply() before the request, so they stay stored even if
                // the submission then fails.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("REGISTRATION_NAME", name)
                        .putString("REGISTRATION_EMAIL", email)
                        .putString("REGISTRATION_PHONE", phone)
                        .apply();

                // The last argument is a fixed source label sent with every submission from this
                // screen.
                final Call<Void> call = registrationService.sendRegistrationForm(name, email, phone, "android_app");

                // The progress bar stays visible until the submit response arrives. On success it
                // is hidden before the user id lookup starts, so the later navigation happens with
                // no indicator.
                progressBar.setVisibility(View.VISIBLE);
                call.enqueue(new Callback<Void>() {

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (!getUserVisibleHint()) {
                            // The fragment is paused; skip UI updates.
                            return;
                        }
                        // A non-2xx status is treated like a network problem and shows the same
                        // connection error.
                        if (response.isSuccessful()) {
                            // arguments is the Bundle the fragment was created with; "from" is
                            // passed on unchanged, or as null if absent.
                            String from = arguments.getString("from");
                            bundle.putString("user.name", name);
                            bundle.putString("from", from);
                            final RegistrationCompleteFragment fragment = new RegistrationCompleteFragment();
                            fragment.setArguments(bundle);

                            progressBar.setVisibility(View.GONE);
                            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            // Navigation waits for the user id lookup. Both outcomes open the
                            // completion screen, so a failed lookup never blocks registration, even
                            // when the app was left meanwhile (state loss is allowed then). The
                            // Firebase user id is set only when the lookup succeeds with a
                            // non-null id.
                            userIdService.getUserId(email, phone).enqueue(new Callback<UserId>() {
                                @Override
                                public void onResponse(Call<UserId> call, Response<UserId> response) {
                                    // A successful response is taken to have a non-null body.
                                    // Setting the id on Firebase Analytics makes later events from
                                    // this device carry it.
                                    if (response.isSuccessful() && response.body().getId() != null) {
                                        FirebaseAnalytics.getInstance(view.getContext()).setUserId(response.body().getId());
                                    }
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.fragment_container, fragment)
                                            .addToBackStack(null)
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .commitAllowingStateLoss();
                                }

                                @Override
                                public void onFailure(Call<UserId> call, Throwable t) {
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.fragment_container, fragment)
                                            .addToBackStack(null)
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .commitAllowingStateLoss();
                                }
                            });

                        } else {
                            progressBar.setVisibility(View.GONE);
                            MainActivity.showError(R.string.internet_connection_error, view);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // Failures are reported to Crashlytics before the visibility check, so
                        // they are recorded even when the fragment is paused.
                        FirebaseCrashlytics.getInstance().recordException(t);
                        if (!getUserVisibleHint()) {
                            // The fragment is paused; skip UI updates.
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        MainActivity.showError(R.string.internet_connection_error, view);
                    }
                });
            }
        });

        // The current time in milliseconds is passed as the request argument each time the view is
        // created.
        Call<FreeLectionDates> freeLectureCall = freeLectureService.getFreeLectureDates(new Date().getTime());
        freeLectureCall.enqueue(new Callback<FreeLectionDates>() {

            @Override
            public void onResponse(Call<FreeLectionDates> call, Response<FreeLectionDates> response) {
                if (!getUserVisibleHint()) {
                    return;
                }
                // This response hides the progress bar whatever its status.
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    FreeLectionDates lectureDates = response.body();

                    TextView dateView = ((TextView) view.findViewById(R.id.lectionDate));
                    // The dates string is shown here and also stored in the shared bundle for the
                    // completion screen.
                    dateView.setText(lectureDates.getLectionDates());
                    bundle.putString("lectureDates", lectureDates.getLectionDates());
                } else {
                    MainActivity.showError(R.string.internet_connection_error, view);
                }
            }

            @Override
            public void onFailure(Call<FreeLectionDates> call, Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                if (!getUserVisibleHint()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // Only a host that cannot be resolved shows the connection error. Any other
                // failure just hides the progress bar without a message.
                if (t instanceof UnknownHostException) {
                    MainActivity.showError(R.string.internet_connection_error, view);
                }
            }
        });

        // The count arrives as a plain string body and is not parsed.
        Call<String> alreadyRegisteredCall = registrationService.getAlreadyRegistered();
        alreadyRegisteredCall.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!getUserVisibleHint()) {
                    return;
                }
                if (response.isSuccessful()) {
                    String usersCount = response.body();

                    TextView usersCountView = ((TextView) view.findViewById(R.id.usersCount));
                    // The resource text is used as a format string with the body as its argument.
                    // For example, a resource "%s registered" and a body "120" give "120
                    // registered".
                    usersCountView.setText(String.format(getResources().getText(R.string.reg_form_user_count).toString(), usersCount));
                } else {
                    MainActivity.showError(R.string.internet_connection_error, view);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                if (!getUserVisibleHint()) {
                    return;
                }
                // This follows the same rule as the lecture-dates call: only unknown-host failures
                // show an error. This call never touches the progress bar.
                if (t instanceof UnknownHostException) {
                    MainActivity.showError(R.string.internet_connection_error, view);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marking the fragment visible lets callbacks that arrive from now on update the views
        // again.
        setUserVisibleHint(true);
        mainActivityContainer.setToolbarScrollFlagsEnabled(false);
    }

    @Override
    public void onPause() {
        // The keyboard is hidden and the flag cleared before super.onPause. Because callbacks run
        // on the main thread, any that arrive afterwards see the flag false and skip the UI.
        hideSoftKeyboard(getView());
        setUserVisibleHint(false);
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        /**
         * This makes sure that the container activity has implemented
         * the callback interface. If not, it throws an exception.
         */
        mainActivityContainer = (MainActivityContainer) context;
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as offline. A
        // connection still being set up counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method is asked to hide only when it is active; flags 0 request no special
        // hide behaviour.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
