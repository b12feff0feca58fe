/*
 * Callbacks a host activity provides for toolbar scrolling and video playback.
 */
package ru.mivavik.agrikhno.fragments;

public interface MainActivityContainer {
    void setToolbarScrollFlagsEnabled(boolean enabled);
    void videoPlayerEvent(boolean isStarted);
}
