/*
 * Plays a video from a URI on this TextureView through a MediaPlayer that it creates anew for each
 * URI. setVideoURI releases any old player, routes the new player's callbacks through the prepared
 * and startRequested flags to the listeners held here, and prepares asynchronously. start() only
 * records the wish until preparation ends, and the prepared callback then starts playback. The
 * drawing surface comes and goes with the SurfaceTexture callbacks and is attached to whichever
 * player exists at that moment, so either one may arrive first. A controller, if set, is shown on
 * each start and hidden on completion.
 */
package ru.mivavik.agrikhno.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Plays a video from an address on a TextureView with a MediaPlayer. The player is prepared as
 * soon as the address is set; start() before it is prepared starts it once it is. The listeners
 * set here are the player's own.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * True only from the prepared callback until release, and guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Set by start() and cleared on completion and release, so a start() made before setVideoURI
     * is dropped by the release inside it.
     */
    private boolean startRequested;
    private String videoTitle;
    private VideoControllerView mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoURI(Uri uri) {
        // Releasing first frees the old player and resets both flags, so callbacks of the old
        // video can no longer reach this view's state.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
            // A start() made before preparation only set startRequested, so playback begins here.
            if (startRequested) start();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            startRequested = false;
            if (mediaController != null) mediaController.setVisibility(GONE);
            if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
        });
        // Without a listener this returns false, which MediaPlayer treats as an unhandled error
        // and then calls the completion callback, which clears startRequested and hides the
        // controller.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> onErrorListener != null && onErrorListener.onError(mp, what, extra));
        mediaPlayer.setOnInfoListener((mp, what, extra) -> onInfoListener != null && onInfoListener.onInfo(mp, what, extra));
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // With no surface yet, onSurfaceTextureAvailable attaches it later.
            if (surface != null) mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource or prepareAsync is recorded and reported to the error
            // listener with MEDIA_ERROR_UNKNOWN and extra 0. prepared stays false, so start() then
            // only sets its flag.
            FirebaseCrashlytics.getInstance().recordException(e);
            if (onErrorListener != null) onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        startRequested = true;
        if (prepared) {
            mediaPlayer.start();
            if (mediaController != null) mediaController.show(videoTitle);
        }
    }

    public void pause() {
        // isPlaying is false for an unprepared or released player, so pause is never called on
        // either.
        if (isPlaying()) mediaPlayer.pause();
    }

    public void stopPlayback() {
        release();
    }

    public boolean isPlaying() {
        // prepared is checked first, and release always clears it, so a null mediaPlayer is never
        // dereferenced here.
        return prepared && mediaPlayer.isPlaying();
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    /** Lays the controls over this player; null takes the present ones away. */
    public void setMediaController(VideoControllerView controller) {
        // The old controller is detached before it is replaced, which also asks its listener to
        // hide the close button.
        if (mediaController != null) mediaController.detach();
        mediaController = controller;
        if (controller != null) controller.setMediaPlayer(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    /**
     * Shared by setVideoURI and stopPlayback. It leaves the surface alone, because that belongs to
     * the TextureView's lifecycle.
     */
    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startRequested = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture so that MediaPlayer can draw into it.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player drops the surface before it is released. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
