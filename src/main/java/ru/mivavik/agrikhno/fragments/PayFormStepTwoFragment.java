/*
 * Second step of the payment form: it shows the training and payment details passed in the
 * arguments, collects the buyer's name, surname, email, phone and Skype, checks them, and posts
 * them together with the argument values through a Retrofit PayService. onCreate logs an open
 * event, builds the Retrofit client and starts a background download of the offer page, whose main
 * content becomes a dialog stored in ofertaMaterialDialog. onViewCreated wires the fields and the
 * send button. When a request finishes, it opens PayFormIsDone with the name, the email and any
 * payment URL. The user-visible hint is set in onResume and cleared in onPause, so request
 * callbacks that arrive after the screen is paused return early.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.robototextview.widget.RobotoEditText;
import com.devspark.robototextview.widget.RobotoTextView;
import com.facebook.appevents.AppEventsLogger;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.PayFormResponse;
import ru.mivavik.agrikhno.service.PayService;

/**
 * Expects an arguments bundle from the first step, and a host activity that implements
 * MainActivityContainer, because onAttach casts the context to it.
 */
public class PayFormStepTwoFragment extends Fragment {

    /**
     * Built in onCreate, so it is set before any send-button click in onViewCreated can use it.
     */
    private PayService payService;
    /**
     * The host activity, cast in onAttach; used to turn toolbar scrolling off while resumed and
     * back on when paused.
     */
    private MainActivityContainer mainActivityContainer;
    /**
     * Null until the offer page has been downloaded and parsed, and stays null if the download
     * fails; in that case tapping the offer text shows a connection error instead.
     */
    private MaterialDialog ofertaMaterialDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The open event carries a fixed pay_form_param flag and, only when one is stored in
        // default preferences, the saved user id; the same bundle also goes to the Facebook logger
        // below.
        Bundle eventBundle = new Bundle();
        eventBundle.putString("pay_form_param", "true");
        if (sharedPreferences.contains("FIREBASE_USER_ID")) {
            eventBundle.putString("FIREBASE_USER_ID", sharedPreferences.getString("FIREBASE_USER_ID", ""));
        }
        firebaseAnalytics.logEvent("pay_form_step_two_open_event", eventBundle);

        // Yandex metrika
        YandexMetrica.reportEvent("pay_form_step_two_open_event");

        // Facebook metrika
        AppEventsLogger facebookMetrikaLogger = AppEventsLogger.newLogger(getContext());
        facebookMetrikaLogger.logEvent("pay_form_step_two_open_event", eventBundle);

        /** Create client for sending the payment form */
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets the JSON parser accept empty slots in arrays, such as [1,,2], reading them as null
        // instead of failing.
        objectMapper.configure(JsonParser.Feature.ALLOW_MISSING_VALUES, true);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.site.example/")
                .callbackExecutor(new Executor() {
                    // Callbacks are posted to the main looper, so onResponse and onFailure can
                    // touch views directly.
                    private Handler handler = new Handler(Looper.getMainLooper());
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();
        payService = retrofit.create(PayService.class);

        // Downloads the offer page off the main thread; on an IOException the error is recorded
        // and null is passed on, which leaves the dialog unset.
        AsyncTask<String, Integer, Document> getOfertaTask = new AsyncTask<String, Integer, Document>() {
            @Override
            protected Document doInBackground(String... strings) {
                Document doc = null;
                try {
                    doc = Jsoup.connect("https://www.site.example/ru/oferta").get();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return doc;
            }

            @Override
            protected void onPostExecute(Document doc) {
                // Nothing to show, or the screen was left before the page came.
                if (doc == null || getContext() == null) {
                    return;
                }
                // Only the first element carrying both the content and clearfix classes is used;
                // every link inside it is removed before its HTML is turned into styled text for
                // the dialog body.
                Element articleContent = doc.select("div.content.clearfix").first();
                articleContent.getElementsByTag("a").remove();
                Spanned spanned = Html.fromHtml(articleContent.html());
                // The dialog is only built here, not shown; a click on the offer text shows it.
                ofertaMaterialDialog = new MaterialDialog.Builder(getContext())
                        .title(R.string.pay_form_step_two_oferta_title)
                        .content(spanned)
                        .positiveText(R.string.ok)
                        .build();
            }
        };
        // The string argument is not read by doInBackground.
        getOfertaTask.execute("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.pay_form_step_two, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded from the app assets each time the view is created; only the send button gets this
        // font.
        Typeface italic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRomanItalic.ttf");

        /** Set fonts to view */
        final Button sendPayFormButton = (Button) view.findViewById(R.id.stepTwoPayOnlineButton);
        sendPayFormButton.setTypeface(italic);

        final ProgressBar sendPayProgressBar = (ProgressBar) view.findViewById(R.id.payFormStepTwoProgressBar);
        // Arguments from the first step; every key read below falls back to null, false or 0 when
        // it is missing.
        Bundle bundle = this.getArguments();

        /** Set views var from layout */
        final TextView trainingNameValueView = (TextView) view.findViewById(R.id.payFormStepTwoTrainingNameValue);
        final TextView payMethodValueView = (TextView) view.findViewById(R.id.payFormStepTwoPayMethodValue);
        final TextView taxValueView = (TextView) view.findViewById(R.id.payFormStepTwoTaxValue);
        final TextView payMethodDescriptionView = (TextView) view.findViewById(R.id.payFormStepTwoPayMethodDescription);
        final RobotoEditText nameEditView = (RobotoEditText) view.findViewById(R.id.stepTwoName);
        final RobotoEditText surenameEditView = (RobotoEditText) view.findViewById(R.id.stepTwoSurename);
        final RobotoEditText emailEditView = (RobotoEditText) view.findViewById(R.id.stepTwoEmail);
        final RobotoEditText phoneEditView = (RobotoEditText) view.findViewById(R.id.stepTwoPhone);
        final RobotoEditText skypeEditView = (RobotoEditText) view.findViewById(R.id.stepTwoSkype);
        final CheckBox agreenmentCheckBox = (CheckBox) view.findViewById(R.id.stepTwoAgreenmentCheckBox);

        /** Hide soft keyboard */
        nameEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each text field hides the keyboard when it loses focus, so moving to another
                // field or control closes it.
                if (!hasFocus) hideSoftKeyboard(v);
            }
        });
        surenameEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideSoftKeyboard(v);
            }
        });
        emailEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideSoftKeyboard(v);
            }
        });
        phoneEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideSoftKeyboard(v);
            }
        });
        skypeEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideSoftKeyboard(v);
            }
        });

        agreenmentCheckBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus toggles the box, and clearing focus right after lets the next
                // focus gain toggle it again rather than leaving the box focused.
                if (hasFocus) {
                    agreenmentCheckBox.setChecked(!agreenmentCheckBox.isChecked());
                    agreenmentCheckBox.clearFocus();
                }
            }
        });

        RobotoTextView ofertaTextView = view.findViewById(R.id.ofertaTextView);
        ofertaTextView.setOnClickListener(v -> {
            // Null means the offer page is still loading or failed to load.
            if (ofertaMaterialDialog == null) {
                MainActivity.showError(R.string.internet_connection_error, getView());
            }
            else {
                ofertaMaterialDialog.show();
            }
        });

        /** Set text view data */
        trainingNameValueView.setText(bundle.getString("trainingName"));
        payMethodValueView.setText(bundle.getString("payMethod"));
        taxValueView.setText(bundle.getString("tax"));
        payMethodDescriptionView.setText(bundle.getString("description"));

        sendPayFormButton.setOnClickListener(v -> {
            // Checks run in a fixed order and stop at the first failure, each with its own
            // message: connection, name, surname, email, then the offer agreement; the phone field
            // is not checked.
            if (!isOnline()) {
                MainActivity.showError(R.string.internet_connection_error, getView());
                return;
            }

            // Check input name
            Pattern namePattern = Pattern.compile("[A-Za-z\\u0410-\\u044F-]+");
            Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9]{1}[-_a-zA-Z0-9\\.]{0,28}@{1}[-_a-zA-Z0-9\\.]{1,28}[\\.]{1}[a-zA-Z]{2,4}$");
            String nameString = nameEditView.getText().toString();
            if (TextUtils.isEmpty(nameString)) {
                MainActivity.showError(R.string.pay_form_step_two_name_error, getView());
                return;
            }
            else {
                // Whitespace is stripped only for matching, so 'Anna Maria' is checked as
                // 'AnnaMaria' and passes, while the unstripped text is what gets sent; the pattern
                // allows Latin letters, the Cyrillic range А to я and hyphens, so an apostrophe
                // fails, and so do Ё and ё, which lie outside that range.
                Matcher nameMatcher = namePattern.matcher(nameString.replaceAll("\\s+",""));
                if (!nameMatcher.matches()) {
                    MainActivity.showError(R.string.pay_form_step_two_correct_name_error, getView());
                    return;
                }
            }

            // Check input sureName
            String surenameString = surenameEditView.getText().toString();
            if (TextUtils.isEmpty(surenameString)) {
                MainActivity.showError(R.string.pay_form_step_two_surename_error, getView());
                return;
            }
            else {
                // Same pattern and whitespace stripping as the first name.
                Matcher nameMatcher = namePattern.matcher(surenameString.replaceAll("\\s+",""));
                if (!nameMatcher.matches()) {
                    MainActivity.showError(R.string.pay_form_step_two_correct_surename_error, getView());
                    return;
                }
            }

            // Check input email
            String emailString = emailEditView.getText().toString();
            if (TextUtils.isEmpty(emailString)) {
                MainActivity.showError(R.string.pay_form_step_two_email_error, getView());
                return;
            }
            else {
                // The email is matched exactly as typed, with no trimming, so a trailing space
                // makes it fail.
                Matcher emailMatcher = emailPattern.matcher(emailString);
                if (!emailMatcher.matches()) {
                    MainActivity.showError(R.string.pay_form_step_two_correct_email_error, getView());
                    return;
                }
            }

            // Read input phone
            String phoneString = phoneEditView.getText().toString();

            if (!agreenmentCheckBox.isChecked()) {
                MainActivity.showError(R.string.pay_form_step_two_oferta_agreenment_error, getView());
                return;
            }

            // Shown before the request and hidden in both callbacks, unless the screen was paused
            // first.
            sendPayProgressBar.setVisibility(View.VISIBLE);
            // Boolean arguments are sent as the strings on or off; a missing key reads as false
            // and gives off.
            String firstLevelDone = bundle.getBoolean("firstLevelIsDone") ? "on" : "off";
            String secondLevelDone = bundle.getBoolean("secondLevelIsDone") ? "on" : "off";
            String payByTwoSteps = bundle.getBoolean("payByTwoSteps") ? "on" : "off";
            String trainingType = bundle.getString("trainingType");
            String payMethodType = bundle.getString("payMethodType");
            // A missing key gives 0, which is sent as the string "0".
            String themeTrainingTypeId = String.valueOf(bundle.getInt("themeTrainingTypeId"));
            int cost = bundle.getInt("cost");
            String skypeString = skypeEditView.getText().toString();

            Call<PayFormResponse> call = payService.sendPaymentForm(firstLevelDone,
                    secondLevelDone,
                    payByTwoSteps,
                    trainingType,
                    payMethodType,
                    themeTrainingTypeId,
                    cost,
                    nameString,
                    surenameString,
                    emailString,
                    phoneString,
                    skypeString);

            /** Send data to isDone fragment */
            final Bundle isDoneBundle = new Bundle();
            // The done screen receives only the name and the email, plus payUrl when the server
            // returns one.
            isDoneBundle.putString("name", nameString);
            isDoneBundle.putString("email", emailString);

            // The request runs in the background, and its callbacks arrive on the main thread
            // through the executor set in onCreate.
            call.enqueue(new Callback<PayFormResponse>() {
                @Override
                public void onResponse(Call<PayFormResponse> call, Response<PayFormResponse> response) {
                    // A false hint means onPause has run, so the callback leaves the views and the
                    // fragment manager alone; the progress bar then keeps its state.
                    if (!getUserVisibleHint()) {
                        return;
                    }

                    sendPayProgressBar.setVisibility(View.GONE);
                    // A non-success HTTP status only hides the progress bar and leaves the user on
                    // this form.
                    if (response.isSuccessful()) {

                        // Pass the payment url if the server returned one
                        PayFormResponse responseForm = response.body();
                        // The body may be null or carry no URL; in either case PayFormIsDone gets
                        // no payUrl key.
                        if (responseForm != null && !TextUtils.isEmpty(responseForm.getUrl())) {
                            isDoneBundle.putString("payUrl", responseForm.getUrl());
                        }

                        PayFormIsDone payFormIsDone = new PayFormIsDone();
                        payFormIsDone.setArguments(isDoneBundle);
                        // Replaces the form in fragment_container and adds the change to the back
                        // stack, so Back returns to this form.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, payFormIsDone, null)
                                .addToBackStack(null)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                    }
                }

                @Override
                public void onFailure(Call<PayFormResponse> call, Throwable t) {
                    // Recorded before the visibility check, so failures are logged even after the
                    // screen has been left.
                    FirebaseCrashlytics.getInstance().recordException(t);
                    if (!getUserVisibleHint()) {
                        return;
                    }

                    sendPayProgressBar.setVisibility(View.GONE);

                    // A network failure still opens the done screen, with the name and email but
                    // never a payUrl.
                    PayFormIsDone payFormIsDone = new PayFormIsDone();
                    payFormIsDone.setArguments(isDoneBundle);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, payFormIsDone, null)
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
            });
        });
    }

    /** Disable toolbar scrolling while the form is shown */
    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment visible so that request callbacks arriving from now on update the
        // screen.
        setUserVisibleHint(true);
        mainActivityContainer.setToolbarScrollFlagsEnabled(false);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that callbacks arriving later return early.
        setUserVisibleHint(false);
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);

        // Closes an open offer dialog so it does not stay on screen after the form is left.
        if (ofertaMaterialDialog != null && ofertaMaterialDialog.isShowing()) ofertaMaterialDialog.dismiss();

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement MainActivityContainer.
        mainActivityContainer = (MainActivityContainer) context;
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as offline; a network that is still
        // connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void hideSoftKeyboard(View v) {
        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method is active, using the window token of the
        // view that lost focus.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
