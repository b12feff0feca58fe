/*
 * Holds the type codes of session events and a helper that builds a DefaultEvent from a source and
 * a code.
 */
package ru.mivavik.agrikhno.live.event.impl;

import ru.mivavik.agrikhno.live.event.Event;

public class Events {

    // java byte is signed -128 .. 127
    static final byte START = 0x1A;
    /**
     * All codes here are positive, so widening to int for setType or for the switch on getType
     * keeps the same value.
     */
    static final byte LOG_IN = 0x08;

    static final byte USER_LOG_OUT = 0x2A;
    static final byte NEW_USER_LOGIN = 0x26;

    static final byte NETWORK_MESSAGE = 0x1D;
    static final byte NEXT_USERS = 0x2C;
    static final byte LOG_IN_FAILURE = 0x0C;
    static final byte CDN_SETTINGS = 0x46;
    static final byte USERS_COUNT = 0x2B;
    static final byte CHAT_MESSAGE = 0x28;
    static final byte TIMER_COUNTER_VALUE = 0x3D;
    /**
     * The only code visible outside this package.
     */
    public static final byte BROADCAST_HLS_STATE = 0x5B;

    static public Event event( final Object source, final int type ) {

        DefaultEvent event = new DefaultEvent();
        event.setSource( source );
        event.setType( type );
        return event;
    }
}
