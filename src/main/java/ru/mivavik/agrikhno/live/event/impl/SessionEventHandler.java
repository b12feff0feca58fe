/*
 * Drives a live session over a WebSocket. After connecting it sends a login message, then parses
 * each incoming text frame into a SessionMessageEvent and dispatches it by type code to a handler.
 * Each handler forwards the payload to the UserSessionEventsCallBack. Outgoing requests for more
 * users and chat messages use the callback's socket and are sent only while it is open.
 * Disconnects and connect errors are also passed to the callback, which owns reconnection.
 */
package ru.mivavik.agrikhno.live.event.impl;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.mivavik.agrikhno.live.event.EventFactory;
import ru.mivavik.agrikhno.live.event.UserSessionEventsCallBack;
import ru.mivavik.agrikhno.live.model.ChatMessage;
import ru.mivavik.agrikhno.live.model.LoginData;
import ru.mivavik.agrikhno.live.model.Message;
import ru.mivavik.agrikhno.live.model.UserInfo;
import ru.mivavik.agrikhno.support.XORDecodeSupport;

public class SessionEventHandler extends WebSocketAdapter {

    private final LoginData loginData;
    private final     UserSessionEventsCallBack userSessionEventsCallBack;
    /**
     * Each handler has its own factory and thus its own Jackson mapper.
     */
    private final EventFactory eventFactory = new EventFactoryImpl();

    public SessionEventHandler( final LoginData loginData,
                                final UserSessionEventsCallBack userSessionEventsCallBack ) {

        this.loginData                = loginData;
        this.userSessionEventsCallBack = userSessionEventsCallBack;
    }

    @Override
    public void onTextMessage( WebSocket websocket, String text ) throws Exception {

        super.onTextMessage( websocket, text );
        // A null event means the text could not be parsed. The factory has already recorded the
        // failure, so the frame is simply dropped.
        SessionMessageEvent event = eventFactory.createEventFrom( text );
        if( event == null ) {
            return;
        }
        handleMethodLookUpByEventType( event );
    }

    @Override
    public void onConnected( WebSocket websocket, Map<String, List<String>> headers )
            throws Exception {

        super.onConnected( websocket, headers );
        // Login is sent as soon as each connection opens. If serialization fails nothing is sent,
        // and the socket stays open without logging in.
        final String loginJson = eventFactory.loginEvent( loginData );
        if( loginJson == null ) {
            return;
        }
        websocket.sendText( loginJson );
    }

    /**
     * This and the other overrides that only call super leave the adapter's behavior unchanged;
     * frame, send and unexpected errors are not forwarded to the callback.
     */
    @Override
    public void onStateChanged( WebSocket websocket, WebSocketState newState ) throws Exception {
        super.onStateChanged( websocket, newState );
    }

    @Override
    public void onCloseFrame( WebSocket websocket, WebSocketFrame frame ) throws Exception {
        super.onCloseFrame( websocket, frame );
    }

    @Override
    public void onDisconnected( WebSocket websocket, WebSocketFrame serverCloseFrame,
                                WebSocketFrame clientCloseFrame, boolean closedByServer )
            throws Exception {

        super.onDisconnected( websocket, serverCloseFrame, clientCloseFrame,
                closedByServer );
        // Passes on who closed the socket and the close code from the client's close frame; a
        // connection lost without a close handshake has none and counts as abnormal.
        userSessionEventsCallBack.onDisconnected(
                closedByServer, clientCloseFrame != null ? clientCloseFrame.getCloseCode() : WebSocketCloseCode.ABNORMAL );
    }

    @Override
    public void onConnectError( WebSocket websocket, WebSocketException cause ) throws Exception {
        super.onConnectError( websocket, cause );
        // A failed connection attempt is handed to the callback to retry; this handler does not
        // retry by itself.
        userSessionEventsCallBack.tryReconnect();
    }

    @Override
    public void onMessageError( WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames ) throws Exception {
        super.onMessageError( websocket, cause, frames );
    }

    @Override
    public void onSendError( WebSocket websocket, WebSocketException cause, WebSocketFrame frame ) throws Exception {
        super.onSendError( websocket, cause, frame );
    }

    @Override
    public void onUnexpectedError( WebSocket websocket, WebSocketException cause ) throws Exception {
        super.onUnexpectedError( websocket, cause );
    }

    @Override
    public void handleCallbackError( WebSocket websocket, Throwable cause ) throws Exception {
        super.handleCallbackError( websocket, cause );

    }

    /**
     * Messages without a source are logged and dropped before dispatch. The int type is matched
     * against the byte codes. Codes with no case are ignored, including LOG_IN, NETWORK_MESSAGE
     * and NEXT_USERS, which this handler only sends.
     */
    private void handleMethodLookUpByEventType( SessionMessageEvent event ) {
        Message message = event.getSource();

        if( message == null ) {
            Log.e( "handleMethodLookUp", "source of event is null" );
            return;
        }
        switch( event.getType() ) {
            case Events.START:
                startEvent( message );
                break;
            case Events.USER_LOG_OUT:
                onUserLogOut( message );
                break;
            case Events.NEW_USER_LOGIN:
                newUserLogin( message );
                break;
            case Events.CHAT_MESSAGE:
                incomeChatMessage( message );
                break;
            case Events.USERS_COUNT:
                onUsersCount( message );
                break;
            case Events.LOG_IN_FAILURE:
                onLoginFailure( message );
                break;
            case Events.CDN_SETTINGS:
                onCDNSettings( message );
                break;
            case Events.TIMER_COUNTER_VALUE:
                onTimerValue( message );
                break;
            case Events.BROADCAST_HLS_STATE:
                onHLSState( message );
                break;
        }
    }

    private void startEvent( final Message source ) {

        userSessionEventsCallBack.onWebsocketStart();
    }

    private void onUsersCount( final Message source ) {

        final Integer count = source.getuCnt();
        // The null check avoids unboxing a missing count into the int parameter.
        if( count == null ) {
            return;
        }
        userSessionEventsCallBack.updateUsersCount( count );
    }

    private void newUserLogin( final Message source ) {

        // The user list is passed on as parsed, without copying or checks.
        final ArrayList<UserInfo> usersInfo = source.getUiL();

        userSessionEventsCallBack.addUsers( usersInfo );
    }

    private void incomeChatMessage( final Message source ) {

        final ArrayList<Message> chatMessages = source.getmL();
        userSessionEventsCallBack.addChatMessage( chatMessages );
    }

    private void onUserLogOut( final Message source ) {

        // The recid of the message identifies the user to remove.
        final long value = source.getRecid();
        userSessionEventsCallBack.removeUserBy( value );
    }

    private void onTimerValue( final Message source ) {

        // The timer value comes from the same uCnt field used for the user count; as there, a
        // missing value skips the update.
        final Integer timerValue = source.getuCnt();
        if( timerValue == null ) {
            return;
        }
        userSessionEventsCallBack.updateTimerValue( timerValue );
    }

    private void onLoginFailure( final Message source ) {

        userSessionEventsCallBack.onLoginFailure();
    }

    private void onCDNSettings( final Message source ) {

        // Both fields are decoded by XORDecodeSupport and joined with a slash, so decoded values a
        // and b give a/b.
        final String host = XORDecodeSupport.decodeFromBase64( source.getuN() );
        final String style = XORDecodeSupport.decodeFromBase64( source.getStyle() );
        userSessionEventsCallBack.setUpCDN( host + "/" + style );
    }

    private void onHLSState( final Message source ) {

        // The approved value of the message sets the HLS state.
        userSessionEventsCallBack.setHLSState( source.getApproved() );
    }

    /**
     * Asks the server for more users by sending a next-users event with no source. Nothing is sent
     * unless the callback's socket exists and is open.
     */
    public void loadMoreUsers() {

        WebSocket websocket = userSessionEventsCallBack.getWebSocket();
        if( websocket != null && websocket.isOpen() ) {
            final String loadMoreUsers = eventFactory.nextUsersEvent( null );
            websocket.sendText( loadMoreUsers );
        }
    }

    /**
     * Wraps the text in a ChatMessage and sends it as a network-message event. The message is
     * dropped silently if the socket is missing or closed, or if serialization fails.
     */
    public void sendChatMessage( final String message ) {

        WebSocket websocket = userSessionEventsCallBack.getWebSocket();
        if( websocket != null && websocket.isOpen() ) {
            ChatMessage chatMessage = new ChatMessage( message, "" );
            final String chatMessageJson = eventFactory.chatMessageEvent( chatMessage );
            if( chatMessageJson == null ) {
                return;
            }
            websocket.sendText( chatMessageJson );
        }
    }
}
