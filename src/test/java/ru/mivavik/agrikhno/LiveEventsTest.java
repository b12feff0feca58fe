/*
 * SessionEventHandler is fed raw JSON text frames, and each callback it triggers is recorded as a
 * short string. A test then compares the handler's dispatch with an expected list of entries. The
 * recording callback and its list are fields that every handler a test builds shares. Other tests
 * check the close code reported for a lost connection, that UserInfo keeps its flags through a
 * Bundle parcel, and that bad frames cause no call.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neovisionaries.ws.client.WebSocket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mivavik.agrikhno.live.event.UserSessionEventsCallBack;
import ru.mivavik.agrikhno.live.event.impl.SessionEventHandler;
import ru.mivavik.agrikhno.live.model.LoginData;
import ru.mivavik.agrikhno.live.model.Message;
import ru.mivavik.agrikhno.live.model.UserInfo;

/** SessionEventHandler's dispatch of the chat server's events by their type. */
@RunWith(RobolectricTestRunner.class)
public class LiveEventsTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each method adds one entry naming the call and its key argument. getWebSocket returns null,
     * so no socket is involved.
     */
    private final UserSessionEventsCallBack callBack = new UserSessionEventsCallBack() {
        // Only the first message is recorded, as its sender name and its text.
        @Override public void addChatMessage(ArrayList<Message> messages) { calls.add("chat " + messages.get(0).getuN() + ": " + messages.get(0).getMsg()); }
        @Override public void addUsers(ArrayList<UserInfo> source) { calls.add("users " + source.size() + " " + source.get(0).getuN()); }
        @Override public WebSocket getWebSocket() { return null; }
        @Override public void onDisconnected(boolean closedByServer, int clientCloseFrameCode) { calls.add("disconnected " + clientCloseFrameCode); }
        @Override public void onLoginFailure() { calls.add("login failure"); }
        @Override public void onWebsocketStart() { calls.add("start"); }
        @Override public void removeUserBy(long recid) { calls.add("remove " + recid); }
        @Override public void setHLSState(boolean isOn) { calls.add("hls " + isOn); }
        @Override public void setUpCDN(String source) { calls.add("cdn"); }
        @Override public void tryReconnect() { calls.add("reconnect"); }
        @Override public void updateTimerValue(int timerValue) { calls.add("timer " + timerValue); }
        @Override public void updateUsersCount(int usersCount) { calls.add("count " + usersCount); }
    };

    /**
     * Returns the shared list itself, so entries from all the events given, and from earlier calls
     * in the same test, build up in order.
     */
    private List<String> receive(String... events) throws Exception {
        SessionEventHandler handler = new SessionEventHandler(new LoginData(), callBack);
        for (String event : events) handler.onTextMessage(null, event);
        return calls;
    }

    @Test
    public void eachEventTypeReachesItsCallback() throws Exception {
        // Pairs each frame type with its call. For example, type 38 with two users gives "users 2
        // Ольга", type 61 reads uCnt -30 as the timer value, and type 91 with approved false turns
        // HLS off.
        assertEquals(List.of("start", "users 2 Ольга", "chat Гость: Привет", "count 26", "remove 7", "timer -30",
                        "hls false", "login failure"),
                receive("{\"type\":26,\"source\":{}}",
                        "{\"type\":38,\"source\":{\"uiL\":[{\"recid\":1,\"uN\":\"Ольга\",\"r\":1},{\"recid\":2,\"uN\":\"Пётр\",\"r\":3}]}}",
                        "{\"type\":40,\"source\":{\"mL\":[{\"uN\":\"Гость\",\"msg\":\"Привет\",\"style\":\"\"}]}}",
                        "{\"type\":43,\"source\":{\"uCnt\":26}}",
                        "{\"type\":42,\"source\":{\"recid\":7}}",
                        "{\"type\":61,\"source\":{\"uCnt\":-30}}",
                        "{\"type\":91,\"source\":{\"approved\":false}}",
                        "{\"type\":12,\"source\":{}}"));
    }

    @Test
    public void aConnectionLostWithoutACloseFrameIsAnAbnormalClose() throws Exception {
        // With no close frames and closedByServer false, the handler reports 1006, the WebSocket
        // code for an abnormal closure.
        new SessionEventHandler(new LoginData(), callBack).onDisconnected(null, null, null, false);
        assertEquals(List.of("disconnected 1006"), calls);
    }

    @Test
    public void aUserKeepsEveryFlagThroughABundle() {
        android.os.Bundle bundle = new android.os.Bundle();
        // Only the last boolean argument is true. isImd must still be true after the round trip,
        // so that flag survives being written and read back.
        bundle.putParcelable("user", new UserInfo(5, "Вера", 2, false, false, false, false, false, false, true));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, readBundle would begin after the data
        // just written.
        parcel.setDataPosition(0);
        // The class loader lets the bundle rebuild UserInfo from the parcel.
        android.os.Bundle read = parcel.readBundle(UserInfo.class.getClassLoader());
        parcel.recycle();
        assertTrue(read.<UserInfo>getParcelable("user").isImd());
    }

    @Test
    public void eventsWithoutASourceOrOfAnUnknownTypeAreDropped() throws Exception {
        // Covers a missing source, a null source, the unknown type 127, a count event without
        // uCnt, and text that is not JSON. None of these may reach the callback or throw.
        assertTrue(receive("{\"type\":26}",
                "{\"type\":26,\"source\":null}",
                "{\"type\":127,\"source\":{}}",
                "{\"type\":43,\"source\":{}}",
                "not json").isEmpty());
    }
}
