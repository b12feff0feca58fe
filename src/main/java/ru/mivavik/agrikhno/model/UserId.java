package ru.mivavik.agrikhno.model;

/**
 * The id under which the lectures site knows a registered user.
 */
public class UserId {

    private String id;

    public String getId() {
        return id;
    }
}
