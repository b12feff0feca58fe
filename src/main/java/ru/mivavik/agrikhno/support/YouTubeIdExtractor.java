package ru.mivavik.agrikhno.support;

import android.text.TextUtils;

public class YouTubeIdExtractor {

    public static String getYouTubeIdFrom(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("embed")) {
                int end = 0;
                if (url.contains("?")) end = url.indexOf("?");
                return url.substring(url.indexOf("embed/") + 6, end > 0 ? end : url.length());
            } else {
                return url.substring(url.indexOf("watch?v=") + 8);
            }
        } else {
            return null;
        }
    }
}
