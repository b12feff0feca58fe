package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.stephentuso.welcome's configuration (that library is not served): the pages
 * that WelcomeActivity shows, each an image and a title.
 */
public class WelcomeConfiguration {
    final List<Integer> images;
    final List<CharSequence> titles;

    private WelcomeConfiguration(Builder builder) {
        images = builder.images;
        titles = builder.titles;
    }

    public static class Builder {
        private final List<Integer> images = new ArrayList<>();
        private final List<CharSequence> titles = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder page(int imageResId, CharSequence title) {
            images.add(imageResId);
            titles.add(title);
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
