/*
 * Tests the lecture timetable screen: one pager tab per lecture group, lecture rows with Moscow
 * dates in Russian, a footer that leads to registration, and the offline and paused cases.
 * openTimeTable waits until the pager has a count and at least one page view. lectures then takes
 * the list from the first child fragment of the shown screen.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.shownError;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;

@RunWith(RobolectricTestRunner.class)
public class TimeTableTest {

    private static ViewPager openTimeTable(MainActivity activity) {
        // Section 5 of open is expected to be the timetable, since its view holds the timetable
        // pager.
        ViewPager pager = open(activity, 5).getView().findViewById(R.id.timeTableViewPager);
        waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        return pager;
    }

    private static ListView lectures(MainActivity activity) {
        // The first child fragment is taken to be the first page. It already has a view because
        // openTimeTable waited for a page.
        Fragment page = shown(activity).getChildFragmentManager().getFragments().get(0);
        return page.getView().findViewById(android.R.id.list);
    }

    @Test
    public void theTimetableShowsOneTabPerLectureGroup() {
        ViewPager pager = openTimeTable(launch());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Первый уровень", pager.getAdapter().getPageTitle(1).toString());
    }

    @Test
    public void groupsLoadedWhileTheAppIsLeftAreThereOnReturn() {
        MainActivity activity = launch();
        Fragment timetable = open(activity, 5);
        // Pausing before the groups arrive and resuming afterwards checks that groups loaded in
        // the meantime still build the tabs and hide the progress bar.
        AppDriver.setResumed(activity, timetable, false);
        ViewPager pager = timetable.getView().findViewById(R.id.timeTableViewPager);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        AppDriver.setResumed(activity, timetable, true);
        assertEquals(View.GONE, timetable.getView().findViewById(R.id.timeTableProgressBar).getVisibility());
        // One child of the tab strip's first child per tab, so three groups give three tab views.
        assertEquals(3, ((android.view.ViewGroup) ((android.view.ViewGroup) timetable.getView().findViewById(R.id.timeTableSlidingTabs)).getChildAt(0)).getChildCount());
    }

    @Test
    public void offlineTheTimetableShowsTheConnectionErrorAndNoPager() {
        MainActivity activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut before the screen opens. No groups arrive, so the error shows and the
        // pager never gets an adapter.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View timetable = open(activity, 5).getView();
        assertEquals(activity.getString(R.string.internet_connection_error), shownError(activity));
        assertNull(((ViewPager) timetable.findViewById(R.id.timeTableViewPager)).getAdapter());
    }

    @Test
    public void aLectureRowShowsItsNameAndMoscowDateInRussian() {
        MainActivity activity = launch();
        openTimeTable(activity);
        ListView list = lectures(activity);
        // Passing a null convert view makes the adapter build a fresh row for position 0, whatever
        // is on screen.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Введение в агрономию", text(first, R.id.timeTableItemLectionName));
        // The date reads as day, month in the genitive, weekday, time and "(мск)". The third
        // lecture falls on Sunday 3 January at 11:30.
        assertEquals("23 декабря / среда 19:00 (мск)", text(first, R.id.timeTableItemLectionDate));
        View third = list.getAdapter().getView(2, null, list);
        assertEquals("3 января / воскресенье 11:30 (мск)", text(third, R.id.timeTableItemLectionDate));
    }

    @Test
    public void theFreeLevelsFooterOpensRegistrationFromTheTimetable() {
        MainActivity activity = launch();
        openTimeTable(activity);
        ListView list = lectures(activity);
        // With a footer added, ListView.getAdapter returns a wrapping adapter that counts the
        // footer, so its last position is the footer view.
        assertEquals(1, list.getFooterViewsCount());
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView button = footer.findViewById(R.id.freeLectureRegistrationButton);
        assertEquals("Записаться на бесплатную лекцию", button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof RegistrationFormFragment);
        // The "from" argument marks the timetable as the form's source.
        assertEquals("time_table", shown(activity).getArguments().getString("from"));
    }
}
