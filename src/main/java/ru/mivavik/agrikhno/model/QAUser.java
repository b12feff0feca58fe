package ru.mivavik.agrikhno.model;

/**
 * The author of a question or an answer: name and avatar address.
 */
public class QAUser {

    private String name;
    private String avatar;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
