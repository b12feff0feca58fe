/*
 * Exercises the reviews section of the running app. It covers the category pager and its tabs,
 * each category's paged review list, opening text reviews, playing video reviews in their rows,
 * and recovery after a failed load. category opens the section, moves the pager to a page and
 * returns that page's list once it has rows; firstCategory does this for page 0. The video tests
 * register a known stream with Robolectric's media player shadow so playback can start.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.offline;
import static ru.mivavik.agrikhno.AppDriver.setResumed;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.shownError;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;
import ru.mivavik.agrikhno.fragments.ReviewFragment;
import ru.mivavik.agrikhno.view.TextureVideoView;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    private static RecyclerView firstCategory(MainActivity activity) {
        return category(activity, 0);
    }

    /**
     * Returns the review list of the category page at the given position, waiting until the pager
     * has pages and the list has rows.
     */
    private static RecyclerView category(MainActivity activity, int position) {
        ViewPager pager = open(activity, 3).getView().findViewById(R.id.reviewCategoryViewPager);
        waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        // Jumps without smooth scrolling, and idles the looper so the pager builds the page before
        // it is looked up.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        // The fragment at this position must already have a view, because getView() is used on it
        // at once.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        RecyclerView list = page.getView().findViewById(R.id.review_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void reviewsShowOneTabPerCategory() {
        MainActivity activity = launch();
        ViewPager pager = open(activity, 3).getView().findViewById(R.id.reviewCategoryViewPager);
        // Only the count is awaited here: page titles can be read before any page view exists.
        waitFor(() -> pager.getAdapter().getCount() > 0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Агрономы", pager.getAdapter().getPageTitle(1).toString());
        assertEquals(activity.getString(R.string.review_appbar_title), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void categoriesLoadedWhileTheAppIsLeftAreThereOnReturn() {
        MainActivity activity = launch();
        Fragment reviews = open(activity, 3);
        // The fragment is paused before the categories arrive and resumed afterwards. Categories
        // loaded while paused must still fill the tabs and hide the spinner.
        setResumed(activity, reviews, false);
        ViewPager pager = reviews.getView().findViewById(R.id.reviewCategoryViewPager);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        setResumed(activity, reviews, true);
        assertEquals(View.GONE, reviews.getView().findViewById(R.id.reviewCategoryProgressBar).getVisibility());
        // The tab strip's first child holds one view per tab, so three children means three tabs.
        assertTrue(((ViewGroup) ((ViewGroup) reviews.getView().findViewById(R.id.reviewCategorySlidingTabs)).getChildAt(0)).getChildCount() == 3);
    }

    @Test
    public void categoriesThePagerDestroysLetGoOfIt() throws Exception {
        MainActivity activity = launch();
        RecyclerView first = firstCategory(activity);
        ViewPager pager = shown(activity).getView().findViewById(R.id.reviewCategoryViewPager);
        // Reads ViewPager's private listener list by reflection. Paging to item 2 and back
        // destroys and recreates pages, and the count must end where it started. So a destroyed
        // page must remove any page-change listener it added.
        java.lang.reflect.Field listeners = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        listeners.setAccessible(true);
        int before = ((java.util.List<?>) listeners.get(pager)).size();
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(before, ((java.util.List<?>) listeners.get(pager)).size());
    }

    @Test
    public void aCategoryLoadsItsNextPageOfReviewsWhenScrolled() {
        MainActivity activity = launch();
        RecyclerView list = firstCategory(activity);
        // The first page of reviews holds 10 items. Row 0 is expected to hide the video badge and
        // row 1 to show it.
        assertEquals(10, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Урожай вырос вдвое", text(first, R.id.reviewTitle));
        assertEquals("Пётр Соколов\nфермер", text(first, R.id.reviewAuthorTitle));
        assertEquals(View.GONE, first.findViewById(R.id.reviewVideoType).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.reviewVideoType).getVisibility());

        // Scrolling far past the end asks for the next page. 10 plus 4 more gives 14. The second
        // scroll brings the last row into view, so its holder exists.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        list.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        assertNotNull(list.findViewHolderForAdapterPosition(13));
        assertEquals("Отзыв фермера 12", text(list.findViewHolderForAdapterPosition(13).itemView, R.id.reviewTitle));
    }

    @Test
    public void aCardBoundToAReviewWithoutThumbnailDropsThePreviousAvatar() {
        // Row 0's holder is rebound to item 2 directly through the adapter, reusing a view that
        // already shows row 0's avatar.
        RecyclerView list = firstCategory(launch());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        android.widget.ImageView avatar = first.itemView.findViewById(R.id.reviewAuthorImage);
        // Waits for row 0's avatar to load, so there is a drawable that could linger.
        waitFor(() -> avatar.getDrawable() != null);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(first, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(null, avatar.getDrawable());
    }

    @Test
    public void aTextReviewOpensAsParagraphsWithItsFooter() {
        MainActivity activity = launch();
        firstCategory(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(activity) instanceof ReviewFragment);
        View review = shown(activity).getView();
        assertEquals("Пётр Соколов, фермер. Краснодар, 6.11.2026", text(review, R.id.reviewAuthor));
        ViewGroup paragraphs = review.findViewById(R.id.reviewTextContainer);
        // The container is expected to hold three paragraph views. trim() allows whitespace around
        // the second paragraph's text.
        assertEquals(3, paragraphs.getChildCount());
        assertEquals("Через год урожай вырос вдвое.", ((TextView) paragraphs.getChildAt(1)).getText().toString().trim());

        // a size chosen here is kept by the paragraphs made when the screen comes back
        float bigSize = ((TextView) paragraphs.getChildAt(0)).getTextSize();
        ((ReviewFragment) shown(activity)).onSelection(null, null, 2, "Уменьшенный");
        ShadowLooper.idleMainLooper();

        review.findViewById(R.id.freeLectureRegistrationButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof RegistrationFormFragment);
        // The "from" argument records which screen opened the form.
        assertEquals("text_review", shown(activity).getArguments().getString("from"));

        // Going back rebuilds the review view, so the paragraphs checked below are new views.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        ViewGroup rebuilt = shown(activity).getView().findViewById(R.id.reviewTextContainer);
        assertEquals(bigSize * 14 / 18, ((TextView) rebuilt.getChildAt(0)).getTextSize(), 0.5f);
    }

    @Test
    public void aReviewThatFailedToOpenOpensOnTheNextTap() {
        MainActivity activity = launch();
        RecyclerView list = firstCategory(activity);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View spinner = row.findViewById(R.id.reviewItemProgressBar);
        // offline runs the block with no network, and the spinner turning GONE marks the failed
        // load. The next tap, online, must open the review, so a failure must not leave the row
        // blocked.
        offline(() -> {
            row.performClick();
            waitFor(() -> spinner.getVisibility() == View.GONE);
        });
        assertEquals(activity.getString(R.string.internet_connection_error), shownError(activity));
        row.performClick();
        waitFor(() -> shown(activity) instanceof ReviewFragment);
    }

    @Test
    public void aVideoWhoseStreamCannotBeHadLetsGoOfItsRow() {
        MainActivity activity = launch();
        // This video row's stream fails even though the network is left on, and the same
        // connection error is expected. The second tap must show the spinner again, which proves
        // the row accepts a new tap.
        View row = category(activity, 1).findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        View spinner = row.findViewById(R.id.reviewItemProgressBar);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.internet_connection_error), shownError(activity));
        row.performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void aVideoReviewPlaysInItsRowUntilTheScreenIsLeft() {
        MainActivity activity = launch();
        // Registers a 60-second media for the exact URL the row plays, so Robolectric's player can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.youtube.com/videoplayback/reviewVideo03-360p.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        View row = firstCategory(activity).findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        TextureVideoView player = row.findViewById(R.id.reviewVideoView);
        waitFor(player::isPlaying);
        assertEquals(View.VISIBLE, row.findViewById(R.id.reviewVideoViewFragmentContainer).getVisibility());

        // Opening another section must stop the in-row player.
        open(activity, 10);
        assertFalse(player.isPlaying());
    }
}
