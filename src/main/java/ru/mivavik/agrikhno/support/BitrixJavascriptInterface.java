/*
 * Builds one pipe-separated string for web page JavaScript, through a WebView JavaScript
 * interface, describing the app version, device model and Android release, plus a stored e-mail
 * when there is one. The constructor keeps the context and the default shared preferences, getData
 * reads the package info, and getUserEmail looks up the preferences.
 */
package ru.mivavik.agrikhno.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

public class BitrixJavascriptInterface {

    SharedPreferences preference;

    Context mContext;

    /** Instantiate the interface and set the context */
    public BitrixJavascriptInterface(Context c) {
        mContext = c;
        preference = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /** Returns app version, device model, Android version and, if known, the user's e-mail */
    @JavascriptInterface
    public String getData() {


        PackageInfo pinfo = null;
        try {
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appVersion;
        // If the package lookup failed, the stack trace was printed and appVersion stays null, so
        // the result contains the text "appVersion:null".
        if (pinfo != null){
            appVersion = pinfo.versionName;
        } else {
            appVersion = null;
        }

        String data = "";
        data += "appVersion:" + appVersion + "|";
        data += "model:" + Build.MODEL + "|";
        data += "androidVersion:" + Build.VERSION.RELEASE;

        String userEmail = getUserEmail();
        if (userEmail != null) {
            data += "|email:" + userEmail;
        }

        return data;
    }

    private String getUserEmail() {

        // The registration e-mail wins over the anonymous one; with neither key stored, null is
        // returned and getData leaves out the email field.
        if (preference.contains("REGISTRATION_EMAIL")) {
            return preference.getString("REGISTRATION_EMAIL", null);
        } else if (preference.contains("QA_ANONYM_EMAIL")){
            return preference.getString("QA_ANONYM_EMAIL", null);
        } else {
            return null;
        }
    }
}
