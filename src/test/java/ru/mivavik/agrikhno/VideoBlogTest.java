/*
 * Tests the video blog section: one tab per category, each category's video list loading further
 * pages on scroll, retry after a page fails offline, and a tapped video playing above the tabs
 * until the toolbar's close item stops it. openVideoBlog opens section 2 and waits for the pager
 * to have pages. firstCategory reads the list of the first child fragment once it has rows.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.mivavik.agrikhno.view.TextureVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoBlogTest {

    private static ViewPager openVideoBlog(MainActivity activity) {
        ViewPager pager = open(activity, 2).getView().findViewById(R.id.vbCategoryViewPager);
        waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        return pager;
    }

    /**
     * Returns the first category's list, relying on the first child fragment being that page.
     */
    private static RecyclerView firstCategory(MainActivity activity) {
        openVideoBlog(activity);
        Fragment page = shown(activity).getChildFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.vb_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void theVideoBlogShowsOneTabPerCategory() {
        ViewPager pager = openVideoBlog(launch());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Поле", pager.getAdapter().getPageTitle(1).toString());
    }

    @Test
    public void aCategoryLoadsItsNextPageOfVideosWhenScrolled() {
        RecyclerView list = firstCategory(launch());
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Обзор техники, выпуск 1", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.videoBlogItemTitle));
        list.scrollBy(0, 100000);
        // A scroll to the end loads the next page: 10 plus 2 gives 12.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aNextPageThatFailedLoadsOnTheNextScroll() {
        MainActivity activity = launch();
        RecyclerView list = firstCategory(activity);
        // The load-more indicator is looked up in the list's parent, not in the list.
        View loadingMore = ((View) list.getParent()).findViewById(R.id.vbLoadMoreProgressLayout);
        // Offline, the next-page request fails: the indicator hides, the error shows and the list
        // stays at 10.
        AppDriver.offline(() -> {
            list.scrollBy(0, 100000);
            waitFor(() -> loadingMore.getVisibility() == View.GONE);
        });
        assertEquals(activity.getString(R.string.internet_connection_error), AppDriver.shownError(activity));
        assertEquals(10, list.getAdapter().getItemCount());
        // A small scroll up and back down is a new scroll at the end of the list, and it must
        // retry the failed page.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aTappedVideoPlaysAboveTheTabsUntilTheCloseItemStopsIt() {
        MainActivity activity = launch();
        // Registers a 60-second media for the exact URL of the first video, so Robolectric's
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.youtube.com/videoplayback/techVideo01-720p.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        firstCategory(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        TextureVideoView player = shown(activity).getView().findViewById(R.id.vbVideoView);
        waitFor(player::isPlaying);
        // Idling after playback starts lets the toolbar menu update before it is inspected.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem close = toolbar.getMenu().findItem(R.id.video_blog_menu_list);
        assertTrue(close.isVisible());
        View closeItem = toolbar.findViewById(R.id.video_blog_menu_list);
        assertTrue(closeItem.isShown());
        // The player container must have a real height while a video plays.
        assertTrue(shown(activity).getView().findViewById(R.id.videoViewFragmentContainer).getHeight() > 0);

        // The close item must stop playback, hide itself and collapse the container to zero
        // height.
        closeItem.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        assertFalse(close.isVisible());
        assertEquals(0, shown(activity).getView().findViewById(R.id.videoViewFragmentContainer).getHeight());
    }
}
