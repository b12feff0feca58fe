/*
 * Converts between session events and JSON with Jackson. Each outgoing method wraps its data in an
 * event with a fixed type code and serializes it, and createEventFrom reads incoming JSON into a
 * SessionMessageEvent. Failures are reported to Crashlytics and turned into a null return, so
 * every caller must check for null.
 */
package ru.mivavik.agrikhno.live.event.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import ru.mivavik.agrikhno.live.event.EventFactory;
import ru.mivavik.agrikhno.live.model.ChatMessage;
import ru.mivavik.agrikhno.live.model.LoginData;

public class EventFactoryImpl implements EventFactory {

    /**
     * One mapper is reused for every call on this factory.
     */
    private final ObjectMapper jacksonObjectMapper = new ObjectMapper();

    /**
     * Package-private, so only classes in this package can create the factory.
     */
    EventFactoryImpl() {

    }

    /**
     * Builds the event for chat-side requests; the caller picks the type code.
     */
    private static DefaultEvent event( final ChatMessage source, final int type ) {

        DefaultEvent event = new DefaultEvent();
        event.setSource( source );
        event.setType( type );
        return event;
    }

    /**
     * Login events always carry the LOG_IN code.
     */
    private static LoginEvent event( final LoginData source ) {

        LoginEvent event = new LoginEvent();
        event.setSource( source );
        event.setType( Events.LOG_IN );
        return event;
    }

    @Override
    public String loginEvent( final LoginData source ) {

        String content = null;
        try {
            content = jacksonObjectMapper.writeValueAsString( event( source ) );
        }
        catch( JsonProcessingException e )
        {
            FirebaseCrashlytics.getInstance().recordException( e );
        }
        return content;
    }

    @Override
    public String nextUsersEvent( final ChatMessage source ) {

        String content = null;
        try {
            content = jacksonObjectMapper.writeValueAsString( event( source, Events.NEXT_USERS ) );
        }
        catch( JsonProcessingException e )
        {
            FirebaseCrashlytics.getInstance().recordException( e );
        }
        return content;
    }

    @Override
    public String chatMessageEvent( final ChatMessage source ) {

        String content = null;
        try {
            content = jacksonObjectMapper.writeValueAsString( event( source,
                            Events.NETWORK_MESSAGE ) );
        }
        catch( JsonProcessingException e )
        {
            FirebaseCrashlytics.getInstance().recordException( e );
        }
        return content;
    }

    @Override
    public SessionMessageEvent createEventFrom( final String input ) {

        SessionMessageEvent event = null;
        try {
            event = jacksonObjectMapper.readValue( input, SessionMessageEvent.class );
        }
        catch (IOException e ) {
            FirebaseCrashlytics.getInstance().recordException( e );
        }
        return event;
    }
}
