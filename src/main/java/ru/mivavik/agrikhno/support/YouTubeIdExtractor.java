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
                // A watch link's id follows "v="; a short link's id is its last path segment. Query
                // parameters after the id are not part of it.
                int start = url.contains("watch?v=") ? url.indexOf("watch?v=") + 8 : url.lastIndexOf('/') + 1;
                return url.substring(start).split("[?&#]")[0];
            }
        } else {
            return null;
        }
    }
}
