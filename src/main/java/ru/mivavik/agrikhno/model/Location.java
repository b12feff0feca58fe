package ru.mivavik.agrikhno.model;

/**
 * The user's location as the geo service tells it: the address and its country code.
 */
public class Location {

    private String ip;
    private String country;

    public String getIp() {
        return ip;
    }

    public String getCountry() {
        return country;
    }
}
