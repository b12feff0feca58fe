/*
 * Mutable holder of four values with plain accessors; unlike the Serializable model types here, it
 * cannot go into an intent extra as it is.
 */
package ru.mivavik.agrikhno.model;

public class LiveStreamTranslationState {
    private boolean free;
    private String headerText;
    /**
     * Stored as given; nothing here converts or checks it.
     */
    private long beginTimeSeconds;
    private String room;

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public long getBeginTimeSeconds() {
        return beginTimeSeconds;
    }

    public void setBeginTimeSeconds(long beginTimeSeconds) {
        this.beginTimeSeconds = beginTimeSeconds;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
