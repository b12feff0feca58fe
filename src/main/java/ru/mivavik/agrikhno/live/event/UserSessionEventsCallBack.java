/*
 * Receiver of session outcomes. SessionEventHandler calls these methods with the users, chat
 * messages, counts, timer and stream settings taken from server messages, and on connection loss,
 * connect errors or login failure. It also reads the WebSocket through getWebSocket before
 * sending.
 */
package ru.mivavik.agrikhno.live.event;

import com.neovisionaries.ws.client.WebSocket;

import java.util.ArrayList;

import ru.mivavik.agrikhno.live.model.Message;
import ru.mivavik.agrikhno.live.model.UserInfo;

public interface UserSessionEventsCallBack {

    void addChatMessage        ( final ArrayList<Message> messages );
    void addUsers              ( final ArrayList<UserInfo> source );
    WebSocket getWebSocket     ();
    void onDisconnected        ( final boolean closedByServer, int clientCloseFrameCode );
    void onLoginFailure        ();
    void onWebsocketStart      ();
    void removeUserBy          ( final long recid );
    void setHLSState           ( final boolean isOn );
    void setUpCDN              ( final String source );
    void tryReconnect          ();
    void updateTimerValue      ( final int timerValue );
    void updateUsersCount      ( final int usersCount );
}
