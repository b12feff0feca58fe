/*
 * Turns a video id into one stream address on a background thread and reports back on the main
 * thread. startExtracting() runs extract(). extract() fetches the info text, splits it with
 * parseQuery(), checks status, maps each stream format by itag and returns the first preferred one
 * found. The worker thread then posts one outcome to a Handler on the main looper, which checks
 * the cancelled flag just before calling the listener.
 */
package ru.mivavik.agrikhno.support;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds a playable stream of a YouTube video: asks YouTube's video info for the id off the main
 * thread, picks the best of the offered formats (itag 22, 18, then 36) and hands the result, or an
 * Error, to the listener on the main thread. cancelExtracting() stops the delivery.
 */
public class YouTubeExtractor {
    private static final String INFO_URL = "https://www.youtube.com/get_video_info?video_id=";
    /**
     * The order is the priority. If the info offers itags 18 and 36 but not 22, the loop in
     * extract() returns the 18 address.
     */
    private static final String[] PREFERRED_ITAGS = {"22", "18", "36"};

    private final String videoId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by callers of startExtracting() and cancelExtracting() and read inside the posted
     * task; volatile makes the latest write visible there.
     */
    private volatile boolean cancelled;

    public YouTubeExtractor(String videoId) {
        this.videoId = videoId;
    }

    public void startExtracting(final YouTubeExtractorListener listener) {
        // Reset on each start, so a cancel made before this call does not block the new result.
        cancelled = false;
        new Thread(() -> {
            Uri uri = null;
            Error error = null;
            try {
                uri = extract();
            } catch (Exception e) {
                error = new Error(e);
            }
            final Uri videoUri = uri;
            // Picks the failure: a thrown exception first, else an Error when extract() returned
            // null because no preferred itag was found, else none, which means success.
            final Error failure = error != null ? error : uri == null ? new Error("no playable stream for " + videoId) : null;
            handler.post(() -> {
                // A cancel that lands after the network work but before this task runs still
                // suppresses both callbacks.
                if (cancelled) return;
                if (failure != null) {
                    listener.onFailure(failure);
                } else {
                    listener.onSuccess(new YouTubeExtractorResult(videoUri));
                }
            });
        }).start();
    }

    public void cancelExtracting() {
        cancelled = true;
    }

    private Uri extract() throws Exception {
        Request request = new Request.Builder().url(INFO_URL + Uri.encode(videoId)).build();
        // A new client per call; try-with-resources closes the response even when the status check
        // throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            Map<String, String> info = parseQuery(response.body().string());
            // Any status other than ok, including a missing one, throws. If reason is absent, the
            // message ends in null.
            if (!"ok".equals(info.get("status"))) {
                throw new IOException("video info: " + info.get("reason"));
            }
            Map<String, String> urlsByItag = new HashMap<>();
            // A missing map becomes an empty string, which splits into one empty format.
            // parseQuery() turns that into an empty map, so nothing matches and the caller reports
            // no playable stream.
            for (String format : info.getOrDefault("url_encoded_fmt_stream_map", "").split(",")) {
                Map<String, String> stream = parseQuery(format);
                if (stream.containsKey("itag") && stream.containsKey("url")) {
                    // If two formats share an itag, the later one wins.
                    urlsByItag.put(stream.get("itag"), stream.get("url"));
                }
            }
            for (String itag : PREFERRED_ITAGS) {
                if (urlsByItag.containsKey(itag)) return Uri.parse(urlsByItag.get(itag));
            }
            return null;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        // Each pair is split at its first '=' only, so a value may contain '='. For example
        // "itag=22&url=a%3Db" gives itag 22 and url a=b. Pairs with no '=' or an empty key are
        // skipped, so an empty input yields an empty map.
        for (String pair : query.trim().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
        }
        return values;
    }

    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    public static class YouTubeExtractorResult {
        private final Uri videoUri;

        YouTubeExtractorResult(Uri videoUri) {
            this.videoUri = videoUri;
        }

        public Uri getVideoUri() {
            return videoUri;
        }
    }
}
