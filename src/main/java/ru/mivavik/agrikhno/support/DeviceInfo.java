/*
 * Gathers build, version, system-feature and Android ID details into a map and derives a hex
 * identifier from them. The constructor keeps the content resolver, used for the Android ID, and
 * the package manager, used for system features. getDeviceInfo combines Build fields with the
 * results of the two private helpers, and getDeviceId hashes the joined text of that map's values.
 */
package ru.mivavik.agrikhno.support;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    /**
     * Shared empty array used for the ABI entries on releases before Lollipop, where those Build
     * fields do not exist.
     */
    private static final String[] EMPTY_STRING_LIST = new String[0];

    private final ContentResolver contentResolver;
    private final PackageManager packageManager;

    public DeviceInfo(Context context) {
        contentResolver = context.getContentResolver();
        packageManager = context.getPackageManager();
    }

    public Map<String, Object> getDeviceInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("board", Build.BOARD);
        map.put("bootloader", Build.BOOTLOADER);
        map.put("brand", Build.BRAND);
        map.put("device", Build.DEVICE);
        map.put("display", Build.DISPLAY);
        map.put("fingerprint", Build.FINGERPRINT);
        map.put("hardware", Build.HARDWARE);
        map.put("host", Build.HOST);
        map.put("", Build.ID);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("product", Build.PRODUCT);

        // The SUPPORTED_*_ABIS fields exist only from API 21, so older devices get empty lists and
        // the ABI entries are still present.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            map.put("", Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
            map.put("", Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
            map.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
        } else {
            map.put("", Arrays.asList(EMPTY_STRING_LIST));
            map.put("", Arrays.asList(EMPTY_STRING_LIST));
            map.put("supportedAbis", Arrays.asList(EMPTY_STRING_LIST));
        }

        map.put("tags", Build.TAGS);
        map.put("type", Build.TYPE);
        map.put("androidId", getAndroidId());
        // Wrapping the array as a List makes its toString list the feature names, which
        // getDeviceId concatenates, rather than an array identity.
        map.put("systemFeatures", Arrays.asList(getSystemFeatures()));

        Map<String, Object> versionMap = new HashMap<>();
        // BASE_OS, PREVIEW_SDK_INT and SECURITY_PATCH exist only from API 23, so on older releases
        // the nested map lacks these three keys.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            versionMap.put("baseOS", Build.VERSION.BASE_OS);
            versionMap.put("previewSdkInt", Build.VERSION.PREVIEW_SDK_INT);
            versionMap.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        }
        versionMap.put("codename", VERSION.CODENAME);
        versionMap.put("incremental", VERSION.INCREMENTAL);
        versionMap.put("release", VERSION.RELEASE);
        versionMap.put("sdkInt", VERSION.SDK_INT);
        map.put("version", versionMap);
        return map;
    }

    private String[] getSystemFeatures() {
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        String[] res = new String[featureInfos.length];
        for (int i = 0; i < featureInfos.length; i++) {
            res[i] = featureInfos[i].name;
        }
        return res;
    }

    private String getAndroidId() {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * The values are appended in HashMap iteration order, with the nested version map and the
     * lists rendered by their toString. The text is encoded with the platform default charset
     * before hashing, so the identifier stays the same only while the same values and charset are
     * used.
     */
    public String getDeviceId() {
        Map<String,Object> map = getDeviceInfo();
        StringBuilder string = new StringBuilder();
        for (Object o : map.values()) {
            string.append(o.toString());
        }

        // If the algorithm lookup fails, bytes stays empty, and BigInteger of an empty magnitude
        // is zero, so the result is 32 zeros.
        byte[] bytes = new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(string.toString().getBytes());
            bytes = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // hex string of the digest, left-padded with zeros to 32 characters
        BigInteger bi = new BigInteger(1, bytes);
        // Signum 1 reads the digest as non-negative, so there is no minus sign. toString(16) drops
        // leading zero digits, e.g. a 16-byte digest starting with 0x00 yields at most 30 digits,
        // and the loop restores them.
        StringBuilder hex = new StringBuilder(bi.toString(16));
        while (hex.length() < 32)
            hex.insert(0, "0");
        return hex.toString();
    }
}
