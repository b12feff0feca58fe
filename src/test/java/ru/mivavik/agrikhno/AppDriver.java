package ru.mivavik.agrikhno;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: starts it, taps drawer entries, waits for the server's answers. */
final class AppDriver {
    private AppDriver() {
    }

    static MainActivity launch() {
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.mivavik.agrikhno.com.squareup.picasso");
        // a device lists its system features and has an Android id; Robolectric's starts with neither
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemAvailableFeature(touchscreen());
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5c8a1f0e2b7d4a93");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps the drawer entry at that position and returns the screen it shows. */
    static Fragment open(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return shown(activity);
    }

    /** Shows the fragment with those arguments in the container, as the app's screens open one another. */
    static <T extends Fragment> T show(MainActivity activity, T fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Lets the main looper run until the condition holds (the server's answers have landed), at
     * most 10 s; its clock moves on with the real one meanwhile, as a device's would.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs the step with the network down: a connection that the app opens then is refused, as
     * when the device is offline. The server's answers that it waits for land within the step.
     */
    static void offline(Runnable step) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            step.run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Pauses the screen, as leaving the app does, or resumes it again. */
    static void setResumed(MainActivity activity, Fragment screen, boolean resumed) {
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(screen,
                resumed ? androidx.lifecycle.Lifecycle.State.RESUMED : androidx.lifecycle.Lifecycle.State.STARTED).commitNow();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * The text of the snackbar that MainActivity.showError showed, or null. It then lets that
     * snackbar run out, so that the next call starts with none on screen.
     */
    static String shownError(MainActivity activity) {
        java.util.List<TextView> snackbars = new java.util.ArrayList<>();
        for (int i = 0; i < 30 && snackbars.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            collectSnackbarTexts(activity.getWindow().getDecorView(), snackbars);
        }
        String text = snackbars.isEmpty() ? null : snackbars.get(snackbars.size() - 1).getText().toString();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        return text;
    }

    private static void collectSnackbarTexts(View view, java.util.List<TextView> found) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) found.add((TextView) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectSnackbarTexts(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** A device's feature, as its package manager lists it. */
    static android.content.pm.FeatureInfo touchscreen() {
        android.content.pm.FeatureInfo feature = new android.content.pm.FeatureInfo();
        feature.name = android.content.pm.PackageManager.FEATURE_TOUCHSCREEN;
        return feature;
    }
}
