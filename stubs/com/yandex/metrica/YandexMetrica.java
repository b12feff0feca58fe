package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

import com.yandex.metrica.profile.UserProfile;

import java.util.Map;

/**
 * Stand-in for Yandex Metrica, an analytics service that cannot be had here (the real one rejects
 * the placeholder key that the app passes): it only logs what it is given.
 */
public class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activated with key " + config.apiKey);
    }

    public static void reportEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    public static void reportEvent(String name, Map<String, Object> attributes) {
        Log.i(TAG, "event " + name + " " + attributes);
    }

    public static void reportUserProfile(UserProfile profile) {
        Log.i(TAG, "user profile " + profile);
    }
}
