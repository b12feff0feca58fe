/*
 * Immutable holder of one replay campaign setup: a free flag, a room name, login screen text, a
 * day count and an hour, each fixed once by the constructor and read back through a getter.
 */
package ru.mivavik.agrikhno.model;

public class ReplayCampaignConfig {
    private final boolean free;
    private final String roomName;
    private final String loginScreenDescription;
    private final int plusDays;
    private final int lectureBeginHour;

    /**
     * Values are stored exactly as given: null strings and negative or out-of-range numbers are
     * not rejected here.
     */
    public ReplayCampaignConfig(boolean free, String roomName, String loginScreenDescription, int plusDays, int lectureBeginHour) {
        this.free = free;
        this.roomName = roomName;
        this.loginScreenDescription = loginScreenDescription;
        this.plusDays = plusDays;
        this.lectureBeginHour = lectureBeginHour;
    }

    public boolean isFree() {
        return free;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getLoginScreenDescription() {
        return loginScreenDescription;
    }

    public int getPlusDays() {
        return plusDays;
    }

    public int getLectureBeginHour() {
        return lectureBeginHour;
    }
}
