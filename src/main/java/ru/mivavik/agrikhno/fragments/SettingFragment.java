/*
 * Shows the preferences screen defined in the XML resource on a dark background. While the screen
 * is resumed it keeps the host's toolbar from scrolling: scroll flags are turned off in onResume
 * and back on in onPause, through the host cast in onAttach.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.mivavik.agrikhno.R;

public class SettingFragment extends PreferenceFragmentCompat {

    private MainActivityContainer mainActivityContainer;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.preference_background_dark));
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivityContainer.setToolbarScrollFlagsEnabled(false);
    }

    @Override
    public void onPause() {
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainActivityContainer, or this cast throws a
        // ClassCastException; onResume and onPause rely on the field set here.
        mainActivityContainer = (MainActivityContainer) context;
    }
}
