package com.yandex.metrica.profile;

/**
 * Stand-in for Yandex Metrica's profile attribute (see com.yandex.metrica.YandexMetrica): a named
 * number.
 */
public class Attribute {
    final String name;
    final double value;

    private Attribute(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public static Attribute customNumber(String name) {
        return new Attribute(name, 0);
    }

    public Attribute withValue(double value) {
        return new Attribute(name, value);
    }
}
