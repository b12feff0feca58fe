package ru.mivavik.agrikhno.model;

/**
 * The answer to the pay form: the address where the user pays.
 */
public class PayFormResponse {

    private String url;

    public String getUrl() {
        return url;
    }
}
