/*
 * Robolectric checks MainActivity's shell: its navigation drawer, the screens opened from drawer
 * positions 8, 9 and 10, and showError's snackbar. AppDriver.launch starts the activity, and
 * open(activity, position) is used with drawer positions and returns the fragment that is then
 * shown.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.mivavik.agrikhno.fragments.PayOnlineFragment;
import ru.mivavik.agrikhno.fragments.SupportChatFragment;
import ru.mivavik.agrikhno.support.BitrixJavascriptInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheLauncherIntentWithItsDrawer() {
        MainActivity activity = launch();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
        // The drawer has one row per entry in nav_drawer_items, and row 9 shows the title at index
        // 9.
        assertEquals(titles.length, drawer.getAdapter().getCount());
        View row = drawer.getAdapter().getView(9, null, drawer);
        assertEquals(titles[9], ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A fragment is already in the container right after launch.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    }

    @Test
    public void settingsShowItsPreferences() {
        MainActivity activity = launch();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) open(activity, 10);
        // The settings screen holds exactly three preferences, one of them keyed
        // "show_welcome_slides".
        assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
        assertTrue(settings.findPreference("show_welcome_slides") != null);
        // The toolbar title follows the drawer entry that was opened.
        assertEquals(activity.getResources().getStringArray(R.array.nav_drawer_items)[10], activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void supportChatLoadsItsPageWithTheAndroidInterface() {
        MainActivity activity = launch();
        Fragment chat = open(activity, 9);
        assertTrue(chat instanceof SupportChatFragment);
        WebView webView = chat.getView().findViewById(R.id.webView);
        // The page is loaded from data with this base URL, not from a plain URL.
        assertEquals("https://www.app-host.example/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // The bridge is registered under the name "Android". Its getData returns pipe-separated
        // key:value pairs, starting with the app version and then the model.
        BitrixJavascriptInterface bridge = (BitrixJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        String data = bridge.getData();
        assertTrue(data, data.startsWith("appVersion:1.65|model:"));
        assertTrue(data, data.contains("|androidVersion:"));

        // the chat holds its toolbar still; the screen after it scrolls it again
        open(activity, 1);
        com.google.android.material.appbar.AppBarLayout.LayoutParams toolbar =
                (com.google.android.material.appbar.AppBarLayout.LayoutParams) activity.findViewById(R.id.toolbar).getLayoutParams();
        assertTrue(toolbar.getScrollFlags() != 0);
    }

    @Test
    public void payOnlineLoadsItsPage() {
        Fragment payOnline = open(launch(), 8);
        assertTrue(payOnline instanceof PayOnlineFragment);
        WebView webView = payOnline.getView().findViewById(R.id.webView);
        // Pay online loads its address directly, so getLastLoadedUrl returns it.
        assertEquals("http://www.yandex.ru", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showErrorShowsTheStringOnlyOnAView() {
        MainActivity activity = launch();
        // With a null view nothing is shown, and the call must not throw.
        MainActivity.showError(R.string.internet_connection_error, null);
        View container = activity.findViewById(R.id.fragment_container);
        MainActivity.showError(R.string.internet_connection_error, container);
        // Idling lets the snackbar appear so its text view can be found.
        ShadowLooper.idleMainLooper();
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.internet_connection_error), snackbarText.getText().toString());
    }
}
