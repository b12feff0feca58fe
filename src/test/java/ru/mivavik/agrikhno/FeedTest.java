/*
 * Robolectric tests of the feed screen, driven through AppDriver against the server's answers.
 * They cover the item count and the fields each row type binds, rebinding a row to an item without
 * a picture, opening the article and review screens, playing a video in its row, a video whose
 * stream cannot be loaded, pull-to-refresh, and the replay campaign item chosen from stored
 * preferences and the Moscow hour. The helpers feed and row wait for the list and bring a position
 * on screen before its views are read.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.mivavik.agrikhno.adapter.FeedRecyclerViewAdapter;
import ru.mivavik.agrikhno.fragments.ArticleFragment;
import ru.mivavik.agrikhno.fragments.FeedFragment;
import ru.mivavik.agrikhno.fragments.ReviewFragment;
import ru.mivavik.agrikhno.view.TextureVideoView;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Asserts that the feed is the shown screen, then waits until the server's answer has laid out
     * at least one row.
     */
    private static RecyclerView feed(MainActivity activity) {
        assertTrue(shown(activity) instanceof FeedFragment);
        RecyclerView list = shown(activity).getView().findViewById(R.id.feed_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets the RecyclerView lay out that position. Without this,
        // findViewHolderForAdapterPosition gives null for an off-screen row and itemView throws.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theFeedOpensOnLaunchAndBindsEachTypeAsItShows() {
        RecyclerView list = feed(launch());
        // The launch's answer is expected to hold five items. The rows are then visited in the
        // order 0, 2, 1, each scrolled into view first.
        assertEquals(5, list.getAdapter().getItemCount());
        View article = row(list, 0);
        assertEquals("Статья", text(article, R.id.feedItemType));
        assertEquals("Почвоведение", text(article, R.id.feedItemCategoryTitle));
        assertEquals("Как устроена почва", text(article, R.id.feedItemDescription));
        assertEquals(View.GONE, article.findViewById(R.id.feedItemTitle).getVisibility());
        // An article row is expected to hide its title and shadow and to show the category title
        // instead.
        assertEquals(View.GONE, article.findViewById(R.id.feedItemShadow).getVisibility());

        View review = row(list, 2);
        assertEquals("Отзыв", text(review, R.id.feedItemType));
        assertEquals(View.VISIBLE, review.findViewById(R.id.feedItemTitle).getVisibility());
        // A review row puts two lines into its description and a date with a place into
        // feedItemDate, and hides the category title.
        assertEquals("Пётр Соколов\nфермер", text(review, R.id.feedItemDescription));
        assertEquals("2.11.2026 Краснодар", text(review, R.id.feedItemDate));
        assertEquals(View.GONE, review.findViewById(R.id.feedItemCategoryTitle).getVisibility());

        View video = row(list, 1);
        assertEquals("Видео", text(video, R.id.feedItemType));
        // A video row is expected to bind no background to its description layout.
        assertEquals(null, video.findViewById(R.id.feedItemDescriptionTitleLayout).getBackground());
    }

    @Test
    public void aRowBoundToAnItemWithoutPictureDropsThePreviousOne() throws Exception {
        RecyclerView list = feed(launch());
        FeedRecyclerViewAdapter adapter = (FeedRecyclerViewAdapter) list.getAdapter();
        // The item is appended without notifying the adapter, so the list still lays out five
        // rows, and the sixth item is reachable only through a direct bind.
        adapter.getFeedItems().add(new com.fasterxml.jackson.databind.ObjectMapper()
                .readValue("{\"type\": \"article\", \"title\": \"Без картинки\"}", ru.mivavik.agrikhno.model.FeedItem.class));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        android.widget.ImageView image = holder.itemView.findViewById(R.id.feedItemImage);
        // Waiting for row 0's picture to load first means the null checked below can only come
        // from the rebind clearing it.
        waitFor(() -> image.getDrawable() != null);
        ((RecyclerView.Adapter) adapter).onBindViewHolder(holder, 5);
        ShadowLooper.idleMainLooper();
        assertEquals(null, image.getDrawable());
    }

    @Test
    public void anArticleAndAReviewOfTheFeedOpenTheirScreens() {
        MainActivity activity = launch();
        row(feed(activity), 0).performClick();
        waitFor(() -> shown(activity) instanceof ArticleFragment);
        // The opened article is expected to carry "feed" under the "from" argument.
        assertEquals("feed", shown(activity).getArguments().getString("from"));
        // Popping returns to the feed so that the review row can be tapped next.
        activity.getSupportFragmentManager().popBackStackImmediate();

        row(feed(activity), 2).performClick();
        waitFor(() -> shown(activity) instanceof ReviewFragment);
        assertEquals("Урожай вырос вдвое", text(shown(activity).getView(), R.id.reviewTitle));
    }

    @Test
    public void aVideoPlaysInItsRow() {
        MainActivity activity = launch();
        // Robolectric's player fails to prepare a data source without registered media info. Here
        // it gets a 60000 ms duration and a preparation delay of 0 for the stream the row is
        // expected to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.youtube.com/videoplayback/fieldVideo02-360p.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        View video = row(feed(activity), 1);
        video.performClick();
        TextureVideoView player = video.findViewById(R.id.feedItemVideoView);
        // The test waits until the row's player reports playing, which TextureVideoView only does
        // once it is prepared and started.
        waitFor(player::isPlaying);
        assertEquals(View.GONE, video.findViewById(R.id.feedItemImage).getVisibility());
    }

    @Test
    public void aVideoWhoseStreamCannotBeHadLetsGoOfItsRow() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = feed(activity);
        FeedRecyclerViewAdapter adapter = (FeedRecyclerViewAdapter) list.getAdapter();
        adapter.getFeedItems().add(new com.fasterxml.jackson.databind.ObjectMapper().readValue(
                "{\"type\": \"video\", \"title\": \"Снятое видео\", \"videoUrl\": \"https://www.youtube.com/watch?v=removedVideo05\"}",
                ru.mivavik.agrikhno.model.FeedItem.class));
        // notifyItemInserted(5) makes the list lay out the new item as a sixth row, unlike the
        // append in the test above.
        adapter.notifyItemInserted(5);
        View video = row(list, 5);
        video.performClick();
        View spinner = video.findViewById(R.id.feedItemProgressBar);
        // The spinner going away is taken as the sign that the attempt to load the stream has
        // ended.
        waitFor(() -> spinner.getVisibility() == View.GONE);
        // shownError also lets the snackbar run out, so it leaves nothing on screen.
        assertEquals(activity.getString(R.string.internet_connection_error), AppDriver.shownError(activity));
        video.performClick();
        // A second tap shows the spinner again, so the row is expected to accept a new attempt
        // after the failure.
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void pullToRefreshEndsItsSpinner() throws Exception {
        MainActivity activity = launch();
        feed(activity);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = shown(activity).getView().findViewById(R.id.feed_swipe_refresh_layout);
        refresh.setRefreshing(true);
        // The refresh listener is read from the private field mListener by reflection and called
        // directly, as a swipe would call it.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // 200 ms of looper time are given for the refresh's answer to arrive and end the spinner.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(!refresh.isRefreshing());
    }

    private static String replayItemTitle(int campaignDay) {
        // commit() writes synchronously, so the launch right after it reads the campaign flag and
        // day.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("REPLAY_FLAG", true).putInt("REPLAY_CAMPAIGN_DAY", campaignDay).commit();
        RecyclerView list = feed(launch());
        FeedRecyclerViewAdapter adapter = (FeedRecyclerViewAdapter) list.getAdapter();
        // Each launch, whatever the starting day, is expected to store 2 as the campaign's last
        // day.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("REPLAY_CAMPAIGN_LAST_DAY", 0));
        // The feed has 5 items of its own, so a sixth one exists only when the campaign added one.
        // Otherwise the result is null.
        return adapter.getFeedItems().size() == 6 ? adapter.getFeedItems().get(5).getTitle() : null;
    }

    @Test
    public void theReplayCampaignAddsTheDaysItem() {
        assertEquals("Приглашение на повтор лекции", replayItemTitle(0));
        // The expected title depends on the Moscow hour. At 08:30 there, day 2 expects the first
        // of the two titles, and at 09:00 or later the second.
        boolean beforeNine = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getHourOfDay() < 9;
        assertEquals(beforeNine ? "Повтор: день первый" : "Повтор: последний день", replayItemTitle(2));
    }

    @Test
    public void aCampaignDayWithoutAnItemAddsNothing() {
        boolean beforeNine = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow")).getHourOfDay() < 9;
        // Before nine the test uses day 4, otherwise day 3. Either day is expected to add no sixth
        // item.
        assertEquals(null, replayItemTitle(beforeNine ? 4 : 3));
    }
}
