/*
 * Serializable holder of two strings with plain accessors; both stay null until set, and
 * usersCount is kept as text, not a number.
 */
package ru.mivavik.agrikhno.model;

import java.io.Serializable;

public class FreeLectionDates implements Serializable {

    private String lectionDates;

    private String usersCount;

    public String getLectionDates() {
        return lectionDates;
    }

    public void setLectionDates(String lectionDates) {
        this.lectionDates = lectionDates;
    }

    public String getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(String usersCount) {
        this.usersCount = usersCount;
    }
}
