package ru.mivavik.agrikhno.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.fragments.VideoBlogCloseButtonMenuItemEventListener;

/**
 * The controls over a playing TextureVideoView: the video's title and a pause / play button. It
 * lies over the player in the player's own container. While a video plays it asks the given
 * listener, if any, to show its close button.
 */
public class VideoControllerView extends FrameLayout {
    private final VideoBlogCloseButtonMenuItemEventListener closeButtonListener;
    private final TextView title;
    private final Button pauseButton;
    private TextureVideoView player;

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, VideoBlogCloseButtonMenuItemEventListener closeButtonListener) {
        super(context);
        this.closeButtonListener = closeButtonListener;
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0x80000000);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        pauseButton = new Button(context);
        pauseButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            updatePauseButton();
        });
        addView(pauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        setVisibility(GONE);
    }

    /** Lays the controls over that player, in its container. */
    void setMediaPlayer(TextureVideoView player) {
        this.player = player;
        if (player.getParent() instanceof ViewGroup) {
            ((ViewGroup) player.getParent()).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Takes the controls away from their player. */
    void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (closeButtonListener != null) closeButtonListener.setCloseButtonMenuItemVisibility(false);
    }

    void show(String videoTitle) {
        title.setText(videoTitle);
        title.setVisibility(videoTitle == null ? GONE : VISIBLE);
        updatePauseButton();
        setVisibility(VISIBLE);
        if (closeButtonListener != null) closeButtonListener.setCloseButtonMenuItemVisibility(true);
    }

    private void updatePauseButton() {
        pauseButton.setText(player.isPlaying() ? R.string.video_pause : R.string.video_play);
    }
}
