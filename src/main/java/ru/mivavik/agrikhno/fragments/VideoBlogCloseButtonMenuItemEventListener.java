/*
 * Single-method callback passing one boolean for a close-button menu item's visibility.
 */
package ru.mivavik.agrikhno.fragments;

public interface VideoBlogCloseButtonMenuItemEventListener {
    void setCloseButtonMenuItemVisibility(boolean isEnabled);
}
