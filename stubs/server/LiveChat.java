package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Part of the stand-in for the app's servers: the live stream's chat over a WebSocket. Events are
 * {"source": {...}, "type": code}. A login (LOG_IN) for a session that the login endpoints opened
 * gets START, the first page of users (NEW_USER_LOGIN), the users count (USERS_COUNT, sent to
 * every client) and the lecture timer (TIMER_COUNTER_VALUE: seconds since the lecture began,
 * negative before); any other login gets LOG_IN_FAILURE. A chat message (NETWORK_MESSAGE) goes
 * back to every client as CHAT_MESSAGE; NEXT_USERS sends the next page of users.
 */
class LiveChat {
    static final int START = 0x1A, LOG_IN = 0x08, NEW_USER_LOGIN = 0x26, NETWORK_MESSAGE = 0x1D, NEXT_USERS = 0x2C,
            LOG_IN_FAILURE = 0x0C, USERS_COUNT = 0x2B, CHAT_MESSAGE = 0x28, TIMER_COUNTER_VALUE = 0x3D;
    static final int USERS_PAGE = 20;

    private final StubServer server;
    /** Session id to the user's name, for every session that the login endpoints opened. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    LiveChat(StubServer server) {
        this.server = server;
    }

    WebSocketListener newClient() {
        return new Client();
    }

    private class Client extends WebSocketListener {
        private WebSocket socket;
        private String name;
        private int usersSent;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JsonNode event = StubServer.JSON.readTree(text);
                JsonNode source = event.path("source");
                switch (event.path("type").asInt()) {
                    case LOG_IN:
                        logIn(source.path("sessionID").asText());
                        break;
                    case NETWORK_MESSAGE:
                        if (name == null) return;
                        ObjectNode message = StubServer.JSON.createObjectNode().put("uN", name)
                                .put("msg", source.path("msg").asText()).put("style", source.path("style").asText(""));
                        ObjectNode chat = StubServer.JSON.createObjectNode();
                        chat.putArray("mL").add(message);
                        for (Client client : clients) client.send(CHAT_MESSAGE, chat);
                        break;
                    case NEXT_USERS:
                        if (name != null) sendUsers();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void logIn(String sessionId) throws Exception {
            name = sessions.get(sessionId);
            if (name == null) {
                send(LOG_IN_FAILURE, StubServer.JSON.createObjectNode());
                return;
            }
            clients.add(this);
            send(START, StubServer.JSON.createObjectNode());
            sendUsers();
            int usersCount = server.data("live").get("users").size() + clients.size();
            for (Client client : clients) client.send(USERS_COUNT, StubServer.JSON.createObjectNode().put("uCnt", usersCount));
            long secondsSinceBegin = System.currentTimeMillis() / 1000 - server.lectureBeginSeconds();
            send(TIMER_COUNTER_VALUE, StubServer.JSON.createObjectNode().put("uCnt", secondsSinceBegin));
        }

        /** The next page of the room's users: the stored ones, then the clients logged in. */
        private void sendUsers() throws Exception {
            ArrayNode users = StubServer.JSON.createArrayNode();
            for (JsonNode user : server.data("live").get("users")) users.add(user);
            for (Client client : clients) {
                users.addObject().put("recid", 100000 + clients.indexOf(client)).put("uN", client.name).put("r", 5);
            }
            ObjectNode page = StubServer.JSON.createObjectNode();
            page.set("uiL", StubServer.page(users, usersSent, USERS_PAGE));
            usersSent += page.get("uiL").size();
            send(NEW_USER_LOGIN, page);
        }

        void send(int type, JsonNode source) throws Exception {
            ObjectNode event = StubServer.JSON.createObjectNode().put("type", type);
            event.set("source", source);
            socket.send(StubServer.JSON.writeValueAsString(event));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            clients.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            clients.remove(this);
        }
    }
}
