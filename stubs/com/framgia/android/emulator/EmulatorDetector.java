/*
 * Checks fixed Build values first, then installed package names against the words given to
 * addPackageName (case ignored), then, only after setCheckTelephony(true), the line number and
 * operator name; the first match stops the rest.
 */
package com.framgia.android.emulator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.framgia.android.emulator's EmulatorDetector (that library is not served): it
 * looks for an emulator in the Build fields, among the installed packages whose names hold one of
 * the given words, and (when asked) in the telephony values that emulators report, and tells the
 * listener at once.
 */
public class EmulatorDetector {
    private static final String[] EMULATOR_HARDWARE = {"goldfish", "ranchu", "vbox86", "nox"};
    private static final String[] EMULATOR_PRODUCTS = {"sdk", "google_sdk", "sdk_x86", "sdk_gphone", "vbox86p", "emulator", "simulator"};
    private static final String[] EMULATOR_NUMBERS = {"15555215554", "15555215556", "15555215558", "15555215560"};

    private final Context context;
    private final List<String> packageNames = new ArrayList<>();
    private boolean checkTelephony;

    private EmulatorDetector(Context context) {
        this.context = context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector addPackageName(String packageName) {
        packageNames.add(packageName);
        return this;
    }

    public void detect(final OnEmulatorDetectorListener listener) {
        listener.onResult(checkBuild() || checkPackages() || (checkTelephony && checkTelephony()));
    }

    private boolean checkBuild() {
        if (Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            return true;
        }
        for (String hardware : EMULATOR_HARDWARE) {
            if (Build.HARDWARE.equalsIgnoreCase(hardware)) return true;
        }
        for (String product : EMULATOR_PRODUCTS) {
            if (Build.PRODUCT.equalsIgnoreCase(product)) return true;
        }
        return false;
    }

    private boolean checkPackages() {
        for (ApplicationInfo application : context.getPackageManager().getInstalledApplications(0)) {
            for (String word : packageNames) {
                if (application.packageName.toLowerCase().contains(word.toLowerCase())) return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private boolean checkTelephony() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) return false;
        try {
            String number = telephony.getLine1Number();
            for (String emulatorNumber : EMULATOR_NUMBERS) {
                if (emulatorNumber.equals(number)) return true;
            }
        } catch (SecurityException e) {
            // without the phone permission the number cannot be read
        }
        return "android".equalsIgnoreCase(telephony.getNetworkOperatorName());
    }

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }
}
