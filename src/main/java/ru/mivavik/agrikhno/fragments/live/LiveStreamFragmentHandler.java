/*
 * Applies live-stream events to the UI of LiveStreamFragment on the main thread, using the codes
 * in msg.what. The fragment is held weakly, and each action finds its target through a chain of
 * getters: fragment, pager adapter, child fragment, then RecyclerView adapter. Any null link makes
 * the action return without doing anything. Data comes in the message's Bundle under
 * "userInfoList", "userId" or "messageList", or in arg1 for the timer colour. Each action changes
 * the adapter's backing list in place and then sends a matching change notice.
 */
package ru.mivavik.agrikhno.fragments.live;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.neovisionaries.ws.client.WebSocket;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.mivavik.agrikhno.adapter.LiveStreamChatRecyclerViewAdapter;
import ru.mivavik.agrikhno.adapter.LiveStreamPagerAdapter;
import ru.mivavik.agrikhno.adapter.LiveStreamUserListRecyclerViewAdapter;
import ru.mivavik.agrikhno.live.model.UserInfo;
import ru.mivavik.agrikhno.view.LiveStreamSlidingTabLayout;

/**
 * Обработчик сообщений фрагмента прямой трансляции
 */
class LiveStreamFragmentHandler extends Handler {

    /**
     * Senders put one of these codes in msg.what; handleMessage ignores any other code.
     */
    static final int ADD_USER_LIST = 4;
    static final int REMOVE_USER = 5;
    static final int CLEAR_USER_LIST = 3;
    static final int RECONNECT = 1;
    static final int ADD_CHAT_MESSAGE = 6;
    static final int CLEAR_CHAT_MESSAGES = 2;
    static final int SET_TIMER_COLOR = 7;

    /**
     * Weak, so messages waiting in the queue do not keep the fragment reachable.
     */
    private final WeakReference<LiveStreamFragment> liveStreamFragmentWeakReference;

    LiveStreamFragmentHandler(LiveStreamFragment fragment) {
        // Bound to the main looper, so messages sent from any thread run on the UI thread, where
        // adapters and views may be changed.
        super(Looper.getMainLooper());
        liveStreamFragmentWeakReference = new WeakReference<>(fragment);
    }

    private LiveStreamFragment getLiveStreamFragment() {
        return liveStreamFragmentWeakReference.get();
    }

    /**
     * Each getter rebuilds the chain from the weak reference and returns null as soon as any link
     * is missing.
     */
    private LiveStreamPagerAdapter getLiveStreamPagerAdapter() {
        if (getLiveStreamFragment() == null) {
            return null;
        }
        return getLiveStreamFragment().getLiveStreamPagerAdapter();
    }

    private LiveStreamUserListFragment getLiveStreamUserListFragment() {
        if (getLiveStreamPagerAdapter() == null) {
            return null;
        }
        return getLiveStreamPagerAdapter().getLiveStreamUserListFragment();
    }

    private LiveStreamChatFragment getLiveStreamChatFragment() {
        if (getLiveStreamPagerAdapter() == null) {
            return null;
        }
        return getLiveStreamPagerAdapter().getLiveStreamChatFragment();
    }

    private LiveStreamUserListRecyclerViewAdapter getLiveStreamUserListRecyclerViewAdapter() {
        if (getLiveStreamUserListFragment() == null) {
            return null;
        }
        return getLiveStreamUserListFragment().getLiveStreamUserListRecyclerViewAdapter();
    }

    private LiveStreamChatRecyclerViewAdapter getLiveStreamChatRecyclerViewAdapter() {
        if (getLiveStreamChatFragment() == null) {
            return null;
        }
        return getLiveStreamChatFragment().getLiveStreamChatRecyclerViewAdapter();
    }

    private LiveStreamSlidingTabLayout getLiveStreamSlidingTabLayout() {
        if (getLiveStreamFragment() == null) {
            return null;
        }
        return getLiveStreamFragment().getLiveStreamSlidingTabs();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case RECONNECT:
                tryReconnect();
                break;
            case ADD_USER_LIST:
                addUserList(msg);
                break;
            case CLEAR_USER_LIST:
                clearUserList();
                break;
            case REMOVE_USER:
                removeUser(msg);
                break;
            case ADD_CHAT_MESSAGE:
                addChatMessage(msg);
                break;
            case CLEAR_CHAT_MESSAGES:
                clearChatMessages();
                break;
            case SET_TIMER_COLOR:
                setLiveStreamTimerColor(msg);
                break;
            default:
        }
    }

    /**
     * Shows the notification dialog if the activity window has focus and the dialog is not already
     * showing, then closes the current socket and connects a new one built from the same settings.
     */
    private void tryReconnect() {
        LiveStreamFragment liveStreamFragment = getLiveStreamFragment();
        if (liveStreamFragment == null) {
            return;
        }
        MaterialDialog materialDialog = liveStreamFragment.getNotificationMaterialDialog();
        if (getLiveStreamFragment().getActivity().hasWindowFocus() && !materialDialog.isShowing()) {
            materialDialog.show();
        }
        Log.d("websocket", "Try reconnect");
        WebSocket webSocket = null;
        try {
            liveStreamFragment.getWebSocket().disconnect();
            // recreate builds a new WebSocket with the old one's settings and can throw
            // IOException; connectAsynchronously returns that same socket while the connection is
            // made in the background.
            webSocket = liveStreamFragment.getWebSocket().recreate().connectAsynchronously();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // After an IOException the failure has been logged, and the fragment keeps its old, now
        // disconnected socket.
        if (webSocket == null) {
            return;
        }
        // The fragment holds the new socket only when it was created.
        liveStreamFragment.setWebSocket(webSocket);
    }

    private void clearUserList() {
        LiveStreamUserListRecyclerViewAdapter liveStreamUserListRecyclerViewAdapter = getLiveStreamUserListRecyclerViewAdapter();
        if (liveStreamUserListRecyclerViewAdapter == null) {
            return;
        }
        // The size is read before clearing so the exact range can be reported; for example, 12
        // users gives notifyItemRangeRemoved(0, 12), and an empty list sends no notice.
        int currentListSize = liveStreamUserListRecyclerViewAdapter.getItemCount();
        if (currentListSize > 0) {
            liveStreamUserListRecyclerViewAdapter.getUserInfoList().clear();
            liveStreamUserListRecyclerViewAdapter.notifyItemRangeRemoved(0, currentListSize);
        }
    }

    private void clearChatMessages() {
        LiveStreamChatRecyclerViewAdapter liveStreamChatRecyclerViewAdapter = getLiveStreamChatRecyclerViewAdapter();
        if (liveStreamChatRecyclerViewAdapter == null) {
            return;
        }
        // The count is taken before clearing, because the removal notice needs the old size.
        int messageListSize = liveStreamChatRecyclerViewAdapter.getItemCount();
        //проверка наличия сообщений в чате
        if (messageListSize > 0) {
            liveStreamChatRecyclerViewAdapter.getMessageList().clear();
            liveStreamChatRecyclerViewAdapter.notifyItemRangeRemoved(0, messageListSize);
        }
    }

    private void addUserList(Message msg) {
        LiveStreamUserListRecyclerViewAdapter liveStreamUserListRecyclerViewAdapter = getLiveStreamUserListRecyclerViewAdapter();
        if (liveStreamUserListRecyclerViewAdapter == null) {
            return;
        }
        List<UserInfo> userInfoList = liveStreamUserListRecyclerViewAdapter.getUserInfoList();
        // A missing key yields null and nothing changes.
        ArrayList<UserInfo> additionalUserList = msg.getData().getParcelableArrayList("userInfoList");
        if (additionalUserList == null) {
            return;
        }
        //проходимся по новым пользователям и добавляем отсутствующих
        for (UserInfo user : additionalUserList) {
            // Users already present, by equals, are skipped, so a repeated list adds nothing. The
            // list is then ordered by ascending getR(), which can move any row, so the whole list
            // is redrawn.
            if (userInfoList.contains(user)) {
                continue;
            }
            userInfoList.add(user);
        }
        Collections.sort(userInfoList, (u1, u2) -> u1.getR() - u2.getR());
        liveStreamUserListRecyclerViewAdapter.notifyDataSetChanged();
    }

    private void removeUser(Message msg) {
        LiveStreamUserListRecyclerViewAdapter liveStreamUserListRecyclerViewAdapter = getLiveStreamUserListRecyclerViewAdapter();
        if (liveStreamUserListRecyclerViewAdapter == null) {
            return;
        }
        List<UserInfo> userInfoList = liveStreamUserListRecyclerViewAdapter.getUserInfoList();
        // getLong returns 0 when the key is missing, so only a user whose id is 0 would match.
        long userId = msg.getData().getLong("userId");
        //проходимся по списку пользователей и находим нужного для удаления
        for (int i = 0; i < userInfoList.size(); i++) {
            // Only the first user with this id is removed, and that position is reported; for
            // example, a match at index 3 sends notifyItemRemoved(3).
            if (userId == userInfoList.get(i).getRecid()) {
                userInfoList.remove(i);
                liveStreamUserListRecyclerViewAdapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    private void addChatMessage(Message msg) {
        LiveStreamChatRecyclerViewAdapter liveStreamChatRecyclerViewAdapter = getLiveStreamChatRecyclerViewAdapter();
        if (liveStreamChatRecyclerViewAdapter == null) {
            return;
        }
        // A missing or empty list changes nothing and sends no notice.
        ArrayList<ru.mivavik.agrikhno.live.model.Message> additionalMessageList = msg.getData().getParcelableArrayList("messageList");
        if (additionalMessageList != null && !additionalMessageList.isEmpty()) {
            //удаление из сообщений HTML разметки
            for (ru.mivavik.agrikhno.live.model.Message message : additionalMessageList) {
                // The lazy pattern removes each span from '<' to the nearest '>'; for example,
                // "<b>hi</b> all" becomes "hi all". The incoming message objects are changed in
                // place.
                message.setMsg(message.getMsg().replaceAll("<.*?>", ""));
            }
            liveStreamChatRecyclerViewAdapter.getMessageList().addAll(additionalMessageList);
            // New rows go at the end: 10 existing plus 3 new gives size 13, so the range starts at
            // 13 - 3 = 10 with count 3. This notice also fires the chat fragment's scroll
            // observer.
            liveStreamChatRecyclerViewAdapter.notifyItemRangeInserted(liveStreamChatRecyclerViewAdapter.getMessageList().size() - additionalMessageList.size(), additionalMessageList.size());
        }
    }

    private void setLiveStreamTimerColor(Message msg) {
        // arg1 holds a colour int that is passed unchanged to setTextColor.
        int commonTextColor = msg.arg1;
        LiveStreamSlidingTabLayout liveStreamSlidingTabLayout = getLiveStreamSlidingTabLayout();
        if (liveStreamSlidingTabLayout == null) {
            return;
        }
        liveStreamSlidingTabLayout.getLiveStreamTimerTextView().setTextColor(commonTextColor);
    }

}
