package ru.mivavik.agrikhno.model;

/**
 * The answer to a paid training login: its result, "true" or an error code (1 wrong login or
 * password, 2 no group, 3 any other error).
 */
public class LiveStreamAuthorizationData {

    private String result;

    public String getResult() {
        return result;
    }
}
