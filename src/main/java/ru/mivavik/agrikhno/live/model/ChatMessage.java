package ru.mivavik.agrikhno.live.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A chat message that a client sends: its text and its style (a colour code, empty for the
 * default). Written as JSON by its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ChatMessage {
    private final String msg;
    private final String style;

    public ChatMessage(String msg, String style) {
        this.msg = msg;
        this.style = style;
    }
}
