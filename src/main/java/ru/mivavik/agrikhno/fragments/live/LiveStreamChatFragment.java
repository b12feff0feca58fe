/*
 * Shows the live-stream chat: a RecyclerView bound to an adapter that is created in onCreate, so
 * the messages outlast view recreation, plus an input field and a send button. Other code adds or
 * clears messages through getLiveStreamChatRecyclerViewAdapter. An adapter observer watches
 * insertions and, when the reader is near the bottom, sends a message to a handler that holds the
 * fragment weakly and scrolls to the last item. Sent text goes to the parent fragment, which must
 * be a LiveStreamFragment. The keyboard is hidden when the input loses focus, after a send and on
 * configuration changes.
 */
package ru.mivavik.agrikhno.fragments.live;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LiveStreamChatRecyclerViewAdapter;

public class LiveStreamChatFragment extends Fragment {

    /**
     * Created once per fragment and attached again to each new RecyclerView in onViewCreated.
     */
    private LiveStreamChatRecyclerViewAdapter liveStreamChatRecyclerViewAdapter;
    private RecyclerView liveStreamChatRecyclerView;
    /** Scrolls this view's list to new messages; unregistered with the view. */
    private RecyclerView.AdapterDataObserver scrollToNewMessagesObserver;
    /**
     * Holds the fragment only through a WeakReference, so scroll messages still queued do not keep
     * it reachable.
     */
    private final Handler scrollLiveStreamChatViewHandler = new ScrollLiveStreamChatViewHandler(LiveStreamChatFragment.this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //чат
        liveStreamChatRecyclerViewAdapter = new LiveStreamChatRecyclerViewAdapter(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", this.getClass().getSimpleName());
        return inflater.inflate(R.layout.live_stream_chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        liveStreamChatRecyclerView = (RecyclerView) view.findViewById(R.id.liveStreamChatRecyclerView);
        //настройка списка сообщений чата
        liveStreamChatRecyclerView.setHasFixedSize(true);
        // The layout manager is captured by the observer below and used to find the last fully
        // visible row.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        liveStreamChatRecyclerView.setLayoutManager(linearLayoutManager);
        liveStreamChatRecyclerView.setAdapter(liveStreamChatRecyclerViewAdapter);
        final RobotoEditText liveStreamChatEditText = (RobotoEditText) view.findViewById(R.id.liveStreamChatEditText);
        // The cast requires this fragment to be nested inside a LiveStreamFragment.
        final LiveStreamFragment parentFragment = (LiveStreamFragment) getParentFragment();
        // Stored in a field so that onDestroyView can unregister it; the adapter outlives the
        // view, and without this it would keep observers from earlier views.
        liveStreamChatRecyclerViewAdapter.registerAdapterDataObserver(scrollToNewMessagesObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Returns -1 when no row is fully visible, for example when the list was empty.
                int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                // The count already includes the new rows. Example: with 50 items and row 46 last
                // visible, 50 < 51 scrolls; with row 40 last visible, 50 < 45 is false and the
                // view stays where the reader scrolled.
                boolean positionIsAtBottom = liveStreamChatRecyclerViewAdapter.getItemCount() < (lastVisiblePosition + 5);
                if (positionIsAtBottom || lastVisiblePosition == -1) {
                    //прокрутка чата к последнему сообщению
                    Message message = scrollLiveStreamChatViewHandler.obtainMessage();
                    // The handler does not check what, so any message it receives leads to a
                    // scroll.
                    message.what = 1;
                    // The scroll is sent through the handler, so it happens after this insertion
                    // notice has finished.
                    scrollLiveStreamChatViewHandler.sendMessage(message);
                }
            }
        });
        // Touching the list removes focus from the input, which hides the keyboard through its
        // focus listener; returning false still lets the list scroll.
        liveStreamChatRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
                liveStreamChatEditText.clearFocus();
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
                // Заглушка
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
                // Заглушка
            }
        });
        liveStreamChatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // The keyboard is hidden only when focus is lost, not when it is gained.
                    hideKeyboard(view);
                }
            }
        });
        ((ImageButton) view.findViewById(R.id.liveStreamChatSendButton)).setOnClickListener((View v) -> {
            // Empty input sends nothing and leaves the keyboard as it is.
            String userMessage = liveStreamChatEditText.getText().toString();
            if (TextUtils.isEmpty(userMessage)) {
                return;
            }
            // Text is cut to 1500 characters; a 2000-character entry sends only the first 1500.
            parentFragment.sendChatMessage(userMessage.length() > 1500 ? userMessage.substring(0, 1500) : userMessage);
            liveStreamChatEditText.getText().clear();
            // Uses the fragment's root view to get the window token after the field has been
            // cleared.
            hideKeyboard(LiveStreamChatFragment.this.getView());
        });
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, because the adapter lives past this view.
        liveStreamChatRecyclerViewAdapter.unregisterAdapterDataObserver(scrollToNewMessagesObserver);
        super.onDestroyView();
    }

    public LiveStreamChatRecyclerViewAdapter getLiveStreamChatRecyclerViewAdapter() {
        return liveStreamChatRecyclerViewAdapter;
    }

    /**
     * Static, so it holds no implicit reference to the fragment.
     */
    private static class ScrollLiveStreamChatViewHandler extends Handler {
        private final WeakReference<LiveStreamChatFragment> liveStreamChatFragmentWeakReference;

        ScrollLiveStreamChatViewHandler(LiveStreamChatFragment fragment) {
            liveStreamChatFragmentWeakReference = new WeakReference<LiveStreamChatFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveStreamChatFragment fragment = liveStreamChatFragmentWeakReference.get();
            // If the fragment has already been collected, the message is dropped.
            if (fragment == null) {
                return;
            }
            RecyclerView liveStreamChatRecyclerView = fragment.liveStreamChatRecyclerView;
            // Null until the first view has been created.
            if (liveStreamChatRecyclerView != null) {
                liveStreamChatRecyclerView.scrollToPosition(liveStreamChatRecyclerView.getAdapter().getItemCount() - 1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard to
        // hide.
        View currentFocusView = getActivity().getCurrentFocus();
        if (currentFocusView == null) {
            return;
        }
        hideKeyboard(currentFocusView);
    }

    private void hideKeyboard(View currentFocusView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Asks to hide the keyboard only while the input method reports that it is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

}
