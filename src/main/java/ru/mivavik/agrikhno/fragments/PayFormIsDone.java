/*
 * Fragment shown once a payment form is done. In onCreate it logs a completion event to Firebase
 * Analytics, Yandex AppMetrica and the Facebook app events logger, then opens the payUrl argument
 * with an ACTION_VIEW intent when one is given. onCreateView tags Crashlytics reports with the
 * fragment's class name and inflates the layout, and onViewCreated fills its two texts from the
 * name and email arguments.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.YandexMetrica;

import ru.mivavik.agrikhno.R;

public class PayFormIsDone extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String payUrl = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("pay_form_param", "true");

        // The stored id is attached only when the key exists, so events from users without one
        // carry just pay_form_param.
        if (sp.contains("FIREBASE_USER_ID")) {
            bundle.putString("FIREBASE_USER_ID", sp.getString("FIREBASE_USER_ID", ""));
        }

        firebaseAnalytics.logEvent("pay_form_complete_event", bundle);

        // AppMetrica gets only the event name, without the bundle's parameters.
        YandexMetrica.reportEvent("pay_form_complete_event");
        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
        logger.logEvent("pay_form_complete_event", bundle);

        Bundle arguments = getArguments();
        if (arguments != null) {
            payUrl = arguments.getString("payUrl");
        }
        // isEmpty is true for null as well as an empty string, so no intent starts when there are
        // no arguments or no payUrl key.
        if (!TextUtils.isEmpty(payUrl)) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(payUrl));
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Crashlytics attaches this key to later reports until some code sets the same key again.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", this.getClass().getSimpleName());
        View view = inflater.inflate(R.layout.pay_form_is_done, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        String name = bundle.getString("name");
        String email = bundle.getString("email");
        TextView payFormIsDoneText1 = view.findViewById(R.id.payFormIsDoneText1);
        TextView payFormIsDoneText2 = view.findViewById(R.id.payFormIsDoneText2);
        payFormIsDoneText1.setText(name + ", Ваша заявка получена");
        payFormIsDoneText2.setText("Проверьте email " + email + " - на него было отправлено письмо с дальнейшими инструкциями по оплате.");
    }
}
