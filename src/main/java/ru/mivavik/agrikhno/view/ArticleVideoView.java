/*
 * Builds a fixed-height black frame that stacks a TextureVideoView under a full-size text
 * placeholder. Tapping the placeholder runs play(), which calls the fragment's
 * stopArticleVideoPlayback(), shows the loading text and starts a new YouTubeExtractor on the id
 * taken from videoFileName. Success hides the placeholder and starts the video. Failure records
 * the Error, restores the play text and shows a connection message.
 */
package ru.mivavik.agrikhno.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.fragments.ArticleFragment;
import ru.mivavik.agrikhno.support.YouTubeExtractor;
import ru.mivavik.agrikhno.support.YouTubeIdExtractor;

/**
 * A YouTube video embedded in an article: a placeholder until it is tapped, then the video. A tap
 * stops the article's other videos, asks YouTube for the stream and plays it; onVideoClick()
 * stops it again.
 */
public class ArticleVideoView extends FrameLayout {
    private final ArticleFragment articleFragment;
    private final String videoFileName;
    private final TextureVideoView videoView;
    private final TextView placeholder;
    /**
     * Kept only so onVideoClick() can cancel the run in flight; each tap replaces it.
     */
    private YouTubeExtractor extractor;

    public ArticleVideoView(Context context, ArticleFragment articleFragment, String videoFileName) {
        super(context);
        this.articleFragment = articleFragment;
        this.videoFileName = videoFileName;
        // Converts 200 density-independent pixels to device pixels: at density 2.0 this is 400,
        // and the cast drops any fraction.
        int height = (int) (200 * getResources().getDisplayMetrics().density);
        // LinearLayout parameters, so the height is honoured only inside a LinearLayout parent.
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(Color.BLACK);

        videoView = new TextureVideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        placeholder = new TextView(context);
        placeholder.setText(R.string.article_video_play);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        // Added after the video view, so it is drawn on top and receives the taps while visible.
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        placeholder.setOnClickListener(v -> play());
    }

    private void play() {
        // Called before the new extraction starts, so other videos in the article stop first.
        articleFragment.stopArticleVideoPlayback();
        placeholder.setText(R.string.article_video_loading);
        extractor = new YouTubeExtractor(YouTubeIdExtractor.getYouTubeIdFrom(videoFileName));
        extractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
            @Override
            public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {
                // Runs on the main thread, because the extractor posts its outcome there, so views
                // can be changed directly.
                placeholder.setVisibility(GONE);
                videoView.setVideoURI(result.getVideoUri());
                videoView.start();
            }

            @Override
            public void onFailure(Error error) {
                // The Error is recorded as a non-fatal report. The placeholder stays visible with
                // its play text, so the user can tap again.
                FirebaseCrashlytics.getInstance().recordException(error);
                placeholder.setText(R.string.article_video_play);
                MainActivity.showError(R.string.internet_connection_error, ArticleVideoView.this);
            }
        });
    }

    /** Stops the video, or its extraction, and shows the placeholder again. */
    public void onVideoClick() {
        // Cancelling stops a pending result from hiding the placeholder and starting the video
        // after this stop.
        if (extractor != null) extractor.cancelExtracting();
        videoView.stopPlayback();
        placeholder.setText(R.string.article_video_play);
        placeholder.setVisibility(VISIBLE);
    }
}
