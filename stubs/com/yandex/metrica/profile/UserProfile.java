/*
 * Keeps each attribute's last value by name, in first-applied order, printed as a map.
 */
package com.yandex.metrica.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Yandex Metrica's user profile (see com.yandex.metrica.YandexMetrica): the
 * attributes applied to it.
 */
public class UserProfile {
    private final Map<String, Double> attributes;

    private UserProfile(Map<String, Double> attributes) {
        this.attributes = attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    public static class Builder {
        private final Map<String, Double> attributes = new LinkedHashMap<>();

        public Builder apply(Attribute attribute) {
            attributes.put(attribute.name, attribute.value);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(attributes);
        }
    }
}
