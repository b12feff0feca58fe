/*
 * Logs an analytics event each time the screen is created, tagged with where it was opened from
 * and the stored Firebase user id when there is one. It then shows a title with the user's name
 * and, when dates were passed, the lecture dates.
 */
package ru.mivavik.agrikhno.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.AnalyticKeys;
import ru.mivavik.agrikhno.model.SharedPreferenceKeys;

/**
 * Tells the user that the registration for the free lecture is done, with the lecture dates. Its
 * arguments are "user.name", "lectureDates" (absent when the dates did not load) and "from".
 */
public class RegistrationCompleteFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        // The arguments bundle must exist. A missing "from" is logged as an empty string.
        bundle.putString(AnalyticKeys.REG_FORM_OPEN_FROM_PARAM, getArguments().getString("from", ""));
        // The user id is added only when one has been stored, so the event may go out without it.
        String userId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SharedPreferenceKeys.FIREBASE_USER_ID, null);
        if (userId != null) {
            bundle.putString(AnalyticKeys.FIREBASE_USER_ID, userId);
        }
        // onCreate runs again when the fragment is recreated, such as after rotation, so the event
        // is logged again then.
        FirebaseAnalytics.getInstance(getContext()).logEvent(AnalyticKeys.COMPLETE_REG_FORM_OPEN_EVENT, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.registration_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        ((TextView) view.findViewById(R.id.registrationCompleteTitle)).setText(
                getString(R.string.registration_complete_title, arguments.getString("user.name")));
        String lectureDates = arguments.getString("lectureDates");
        TextView datesView = view.findViewById(R.id.registrationCompleteDates);
        // With no dates, the dates line is hidden instead of showing the format string with a null
        // in it.
        if (lectureDates != null) {
            datesView.setText(getString(R.string.registration_complete_dates, lectureDates));
        } else {
            datesView.setVisibility(View.GONE);
        }
    }
}
