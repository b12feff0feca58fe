/*
 * Robolectric drives the live lecture flow through AppDriver. Drawer position 7 opens the login
 * screen, and a successful login replaces it with LiveStreamFragment. The tests then check that
 * fragment's arguments, user list, chat, timer, reconnects and video. Server answers arrive
 * asynchronously, so steps poll with waitFor and idle the main looper, often by a set amount of
 * simulated time. The paid-login tests expect different replies for different login and password
 * pairs, listed in the answers table.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.shownError;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.type;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.neovisionaries.ws.client.WebSocket;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;
import ru.mivavik.agrikhno.fragments.live.LiveStreamFragment;
import ru.mivavik.agrikhno.fragments.live.LiveStreamLoginScreenFragment;
import ru.mivavik.agrikhno.view.TextureVideoView;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    /**
     * The header text is filled in only once the screen has loaded. Waiting for it means later
     * steps see the finished screen.
     */
    private static View openLoginScreen(MainActivity activity) {
        View login = open(activity, 7).getView();
        waitFor(() -> text(login, R.id.liveStreamHeaderTextView).length() > 0);
        return login;
    }

    /** Enters the free lecture from the login screen and waits for the chat's START. */
    private static LiveStreamFragment enterFreeLecture(MainActivity activity) {
        // The default login is used and the password field stays hidden, so this takes the free
        // path.
        openLoginScreen(activity).findViewById(R.id.liveStreamLoginScreenLoginButton).performClick();
        waitFor(() -> shown(activity) instanceof LiveStreamFragment);
        LiveStreamFragment stream = (LiveStreamFragment) shown(activity);
        waitFor(() -> timer(stream).length() > 0);
        return stream;
    }

    /**
     * The timer is read as text, so tests compare its formatted HH:MM:SS strings.
     */
    private static String timer(LiveStreamFragment stream) {
        return stream.getLiveStreamSlidingTabs().getLiveStreamTimerTextView().getText().toString();
    }

    /**
     * Returns null when there is no dialog or it has been dismissed, so a closed dialog never
     * matches an expected text.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For a dialog without a list view, the text is the first suitable TextView found in its
        // window's decor view.
        return dialog != null && dialog.isShowing() ? ((TextView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.list) == null
                ? firstText(dialog.getWindow().getDecorView()) : null)).getText().toString() : null;
    }

    /**
     * Searches depth first, checking each view before its children. It skips buttons, which are
     * TextViews too, empty texts, and the alert title, so it finds the dialog's message. Returns
     * null when nothing qualifies.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView && !(view instanceof android.widget.Button) && ((TextView) view).getText().length() > 0
                && view.getId() != androidx.appcompat.R.id.alertTitle) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theFreeLectureOpensItsStreamWithTheSessionCutFromTheCookie() {
        MainActivity activity = launch();
        View login = openLoginScreen(activity);
        // The free login field starts filled with the guest name.
        assertEquals("Гость", text(login, R.id.liveStreamLoginScreenLoginTextEdit));
        // Two simulated seconds let the countdown to the lecture tick and fill its fields.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.live_stream_login_screen_time_until_lection_begin_text), text(login, R.id.untilLectionStartDateTime));
        assertEquals("01", text(login, R.id.liveStreamLoginScreenDays));

        login.findViewById(R.id.liveStreamLoginScreenLoginButton).performClick();
        waitFor(() -> shown(activity) instanceof LiveStreamFragment);
        Bundle arguments = shown(activity).getArguments();
        assertEquals("free", arguments.getString("type"));
        assertEquals("YBRoom", arguments.getString("roomName"));
        // The session id must be exactly 32 lowercase hex characters. The value itself is the
        // failure message.
        assertTrue(arguments.getString("sessionId"), arguments.getString("sessionId").matches("[0-9a-f]{32}"));
    }

    @Test
    public void theRegisterWordOfTheHeaderOpensRegistration() {
        MainActivity activity = launch();
        TextView header = openLoginScreen(activity).findViewById(R.id.liveStreamHeaderTextView);
        Spanned text = (Spanned) header.getText();
        // Takes the first clickable span in the header. The next line checks that it covers
        // exactly the word for registering.
        ClickableSpan register = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("зарегистрироваться", text.subSequence(text.getSpanStart(register), text.getSpanEnd(register)).toString());
        register.onClick(header);
        // Idling runs the fragment transaction started by the click.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof RegistrationFormFragment);
        // The "from" argument records which screen opened registration.
        assertEquals("live_stream_login_screen", shown(activity).getArguments().getString("from"));
    }

    @Test
    public void theLoginScreenChecksItsFieldsAndTellsTheServersAnswers() {
        MainActivity activity = launch();
        View login = openLoginScreen(activity);
        View enter = login.findViewById(R.id.liveStreamLoginScreenLoginButton);
        // An empty login on the free form gives the free-form error at once, with no server call.
        type(login, R.id.liveStreamLoginScreenLoginTextEdit, "");
        enter.performClick();
        assertEquals(activity.getString(R.string.live_stream_free_login_screen_login_error), shownError(activity));

        // This switches to the paid form and shows the password field, so the next checks use the
        // paid errors: no login, then no password.
        login.findViewById(R.id.relayPlaceholder).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.liveStreamLoginScreenPasswordTextEdit).getVisibility());
        enter.performClick();
        assertEquals(activity.getString(R.string.live_stream_login_screen_login_error), shownError(activity));
        type(login, R.id.liveStreamLoginScreenLoginTextEdit, "student");
        enter.performClick();
        assertEquals(activity.getString(R.string.live_stream_login_screen_password_error), shownError(activity));

        // Each row holds a login, a password, and the name of the string the server's answer
        // should show in a dialog.
        String[][] answers = {
                {"student", "wrong", "live_stream_login_screen_auth_login_pass_error_description_text"},
                {"newcomer", "secret", "live_stream_login_screen_auth_no_group_error_description_text"},
                {"blocked", "secret", "live_stream_login_screen_auth_global_error_description_text"},
        };
        for (String[] answer : answers) {
            type(login, R.id.liveStreamLoginScreenLoginTextEdit, answer[0]);
            type(login, R.id.liveStreamLoginScreenPasswordTextEdit, answer[1]);
            enter.performClick();
            // Resolves the string name to its resource id at runtime.
            int id = activity.getResources().getIdentifier(answer[2], "string", activity.getPackageName());
            waitFor(() -> activity.getString(id).equals(dialogText()));
            // Dismissing the dialog lets the next attempt's wait see only its own dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }

        type(login, R.id.liveStreamLoginScreenLoginTextEdit, "student");
        type(login, R.id.liveStreamLoginScreenPasswordTextEdit, "secret");
        enter.performClick();
        waitFor(() -> shown(activity) instanceof LiveStreamFragment);
        // The paid login opens the stream as a closed session.
        assertEquals("closed", shown(activity).getArguments().getString("type"));
        // The stored "loginPass" must not contain the password as plain text.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(activity).getString("loginPass", "").contains("secret"));

        // next time the paid training's login and password are filled in from what was stored
        View again = openLoginScreen(activity);
        // Returning to the login screen refills both fields from the stored value.
        assertEquals("student", text(again, R.id.liveStreamLoginScreenLoginTextEdit));
        assertEquals("secret", text(again, R.id.liveStreamLoginScreenPasswordTextEdit));
    }

    @Test
    public void theStreamShowsUsersAndCarriesChatMessagesThroughTheServer() throws InterruptedException {
        MainActivity activity = launch();
        LiveStreamFragment stream = enterFreeLecture(activity);
        RecyclerView users = stream.getLiveStreamPagerAdapter().getLiveStreamUserListFragment().getView()
                .findViewById(R.id.liveStreamUserListRecyclerView);
        // The list first holds a page of 20 users; loadMoreUsers below fills it up to the count
        // shown on the tab.
        waitFor(() -> users.getAdapter().getItemCount() == 20);
        // The users tab is the second child of the sliding tabs' first child.
        TextView usersTab = (TextView) ((android.view.ViewGroup) stream.getLiveStreamSlidingTabs().getChildAt(0)).getChildAt(1);
        waitFor(() -> usersTab.getText().toString().matches("Пользователи \\(\\d+\\)"));
        // Removing every non-digit from "Пользователи (N)" leaves N.
        int count = Integer.parseInt(usersTab.getText().toString().replaceAll("\\D", ""));
        stream.loadMoreUsers();
        waitFor(() -> users.getAdapter().getItemCount() == count);

        // a user who ranks before those shown takes the first row
        stream.addUsers(new java.util.ArrayList<>(java.util.List.of(new ru.mivavik.agrikhno.live.model.UserInfo(
                999, "Аарон", -1, false, false, false, false, false, false, false))));
        // Idling lets the adapter apply the new user before the first row is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Аарон", text(users.findViewHolderForAdapterPosition(0).itemView, R.id.liveStreamUserListItemUserName));

        // the socket's thread reports the count; the screen is laid out again afterwards
        ShadowLooper.idleMainLooper();
        // Calls updateUsersCount from a separate thread, as the socket would, and join waits for
        // that thread to finish.
        Thread socket = new Thread(() -> stream.updateUsersCount(count + 1));
        socket.start();
        socket.join();
        // Runs whatever the call posted to the main thread, updating the tab and laying the screen
        // out again.
        ShadowLooper.idleMainLooper();
        assertEquals("Пользователи (" + (count + 1) + ")", usersTab.getText().toString());
        assertFalse(stream.getView().isLayoutRequested());
        // After the relayout, the timer must still have a nonzero width.
        assertTrue(stream.getLiveStreamSlidingTabs().getLiveStreamTimerTextView().getWidth() > 0);

        View chat = stream.getLiveStreamPagerAdapter().getLiveStreamChatFragment().getView();
        type(chat, R.id.liveStreamChatEditText, "Привет всем");
        chat.findViewById(R.id.liveStreamChatSendButton).performClick();
        RecyclerView messages = chat.findViewById(R.id.liveStreamChatRecyclerView);
        // The message counts only once it comes back from the server as a chat row.
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        // Creates and binds the first row by hand, so its text can be read without the list being
        // laid out.
        RecyclerView.ViewHolder row = messages.getAdapter().createViewHolder(messages, 0);
        messages.getAdapter().bindViewHolder(row, 0);
        assertEquals("[ Гость ] : Привет всем", ((TextView) row.itemView.findViewById(R.id.liveStreamChatItem)).getText().toString());
    }

    @Test
    public void theTimerCountsDownToTheLectureThenUp() {
        MainActivity activity = launch();
        LiveStreamFragment stream = enterFreeLecture(activity);
        // the server's TIMER_COUNTER_VALUE: the lecture begins in about 25 hours
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return timer(stream).startsWith("25:") || timer(stream).startsWith("24:");
        });
        String before = timer(stream);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Zero-padded times of equal length compare as strings the same way they compare as times,
        // so a smaller string means the countdown went down.
        assertTrue(before + " then " + timer(stream), timer(stream).compareTo(before) < 0);
        int strip = ((ColorDrawable) stream.getLiveStreamSlidingTabs().getBackground()).getColor();
        int countingDown = stream.getLiveStreamSlidingTabs().getLiveStreamTimerTextView().getCurrentTextColor();
        assertNotEquals(strip, countingDown);

        // Four seconds after a value of -2 the timer must read 00:00:02, meaning it has passed
        // zero and now counts up.
        stream.updateTimerValue(-2);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("00:00:02", timer(stream));
        int countingUp = stream.getLiveStreamSlidingTabs().getLiveStreamTimerTextView().getCurrentTextColor();
        // Counting up uses a color different from counting down and from the strip.
        assertNotEquals(countingDown, countingUp);
        assertNotEquals(strip, countingUp);

        // once the stream is left, its timer stops
        open(activity, 10);
        String left = timer(stream);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(left, timer(stream));
    }

    @Test
    public void aClientSideDropReconnectsAfterThreeSeconds() {
        MainActivity activity = launch();
        LiveStreamFragment stream = enterFreeLecture(activity);
        WebSocket first = stream.getWebSocket();
        // Closes the socket from the client side with code 1001, which means going away.
        first.disconnect(1001);
        // Polls in half-second steps until the fragment holds a new socket, then waits for that
        // socket to open.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return stream.getWebSocket() != first;
        });
        waitFor(() -> stream.getWebSocket().isOpen());
    }

    @Test
    public void aFreeLectureWithoutAStreamAddressPlaysTheFailoverVideo() {
        MainActivity activity = launch();
        // Registers the failover address with the shadow player: 60000 ms long and prepared
        // without delay, so the player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.lectures.example/video/failover.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        LiveStreamFragment stream = enterFreeLecture(activity);
        TextureVideoView player = stream.getView().findViewById(R.id.liveStreamTextureVideoView);
        // Five simulated seconds give the fragment time to fall back to the failover video.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(player::isPlaying);
    }

    /** Opens the stream screen over the login screen, as the login does. */
    private static Fragment openStream(MainActivity activity, String type, String sessionId) {
        // Opening the login screen first puts it under the stream on the back stack, so leaving
        // the stream returns to it.
        openLoginScreen(activity);
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putString("sessionId", sessionId);
        arguments.putString("roomName", "YBRoom");
        LiveStreamFragment stream = new LiveStreamFragment();
        stream.setArguments(arguments);
        // Replaces the container's fragment and adds the step to the back stack; idling then
        // commits the transaction.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, stream)
                .addToBackStack(null).commit();
        ShadowLooper.idleMainLooper();
        return stream;
    }

    @Test
    public void aLoginToAClosedSessionThatTheServerDoesNotKnowLeavesTheStream() {
        MainActivity activity = launch();
        // The server does not know this session id, so the stream must hand control back to the
        // login screen.
        openStream(activity, "closed", "unknownsession");
        waitFor(() -> shown(activity) instanceof LiveStreamLoginScreenFragment);
    }

    @Test
    public void aPaidStreamOnAnEmulatorLeavesTheScreen() {
        MainActivity activity = launch();
        // A fingerprint beginning with "generic" makes the device look like an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        View login = openLoginScreen(activity);
        login.findViewById(R.id.relayPlaceholder).performClick();
        type(login, R.id.liveStreamLoginScreenLoginTextEdit, "student");
        type(login, R.id.liveStreamLoginScreenPasswordTextEdit, "secret");
        login.findViewById(R.id.liveStreamLoginScreenLoginButton).performClick();
        // The stored "loginPass" shows that the login went through before the stream turned the
        // emulator away.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("loginPass"));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof LiveStreamLoginScreenFragment);
    }
}
