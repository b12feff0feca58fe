/*
 * Turns outgoing login, next-users and chat data into strings to send, and parses an incoming
 * string into a SessionMessageEvent.
 */
package ru.mivavik.agrikhno.live.event;

import ru.mivavik.agrikhno.live.event.impl.SessionMessageEvent;
import ru.mivavik.agrikhno.live.model.ChatMessage;
import ru.mivavik.agrikhno.live.model.LoginData;

public interface EventFactory {

    String            loginEvent       ( final LoginData  source );
    String            nextUsersEvent   ( final ChatMessage source );
    String            chatMessageEvent ( final ChatMessage source );
    SessionMessageEvent createEventFrom( final String input );
}
