/*
 * Robolectric tests of the library, driven through AppDriver against the server's answers. They
 * cover the category list with its subcategory grids, the rows used without photos, opening a
 * subcategory's pager, paging an article list, an article built from its HTML with its links,
 * read-more list and footer, an embedded video, and the text-size profile. The helpers chain a
 * reader's path: categories opens drawer entry 1 if needed, openSubcategory taps a grid cell and
 * waits for the pager, articleList finds the visible page's list, and openFirstArticle taps its
 * first row. children and texts read only the direct children of a container.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.setResumed;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.mivavik.agrikhno.adapter.LibraryRecyclerViewAdapter;
import ru.mivavik.agrikhno.fragments.ArticleFragment;
import ru.mivavik.agrikhno.fragments.LibraryCategoryFragment;
import ru.mivavik.agrikhno.fragments.LibraryFragment;
import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;
import ru.mivavik.agrikhno.view.ArticleVideoView;
import ru.mivavik.agrikhno.view.TextureVideoView;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Opens the library only if it is not already shown, so tests that opened it themselves keep
     * that screen. It waits for all three categories and at least one laid-out row.
     */
    private static RecyclerView categories(MainActivity activity) {
        if (!(shown(activity) instanceof LibraryFragment)) AppDriver.open(activity, 1);
        RecyclerView list = shown(activity).getView().findViewById(R.id.library_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
        return list;
    }

    private static GridView subcategoryGrid(RecyclerView categories, int position) {
        // The holder exists only for a laid-out row, so this is used for positions that are on
        // screen.
        return categories.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.librarySubcategoryGridView);
    }

    /** Opens a subcategory from the library's grid, as a tap does, and waits for its pager. */
    private static ViewPager openSubcategory(MainActivity activity, int category, int subcategory) {
        GridView grid = subcategoryGrid(categories(activity), category);
        // The cell view comes straight from the grid's adapter, and the position also serves as
        // the item id, as in a tap on that cell.
        grid.performItemClick(grid.getAdapter().getView(subcategory, null, grid), subcategory, subcategory);
        waitFor(() -> shown(activity) instanceof LibraryCategoryFragment);
        ViewPager pager = shown(activity).getView().findViewById(R.id.libraryCategoryViewPager);
        // The test waits for both the pager's pages and at least one page view to be present.
        waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        return pager;
    }

    private static RecyclerView articleList(MainActivity activity, ViewPager pager) {
        // The visible page is taken to be the first child fragment in the resumed state. get()
        // fails the test if none is resumed.
        Fragment page = shown(activity).getChildFragmentManager().getFragments().stream()
                .filter(f -> f.isResumed()).findFirst().get();
        RecyclerView list = page.getView().findViewById(R.id.librarySubcategoryArticleListRecyclerView);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Opens the first article of "Типы почв" as a reader does and returns its screen. */
    private static ArticleFragment openFirstArticle(MainActivity activity) {
        RecyclerView list = articleList(activity, openSubcategory(activity, 0, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(activity) instanceof ArticleFragment);
        return (ArticleFragment) shown(activity);
    }

    /**
     * Only direct children are collected, and root must be a ViewGroup or the cast throws.
     */
    private static List<View> children(View root) {
        List<View> views = new ArrayList<>();
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        return views;
    }

    /**
     * Buttons are TextViews too, so their texts are included, in the container's order.
     */
    private static List<String> texts(View container) {
        List<String> texts = new ArrayList<>();
        for (View child : children(container)) {
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    @Test
    public void libraryShowsCategoriesWithTheirSubcategoryGrids() {
        MainActivity activity = launch();
        RecyclerView list = categories(activity);
        View firstRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Почвоведение", text(firstRow, R.id.libraryCategoryTitle));
        assertTrue(firstRow.findViewById(R.id.libraryCategoryPicture) != null);

        GridView grid = subcategoryGrid(list, 0);
        TextView title = grid.getAdapter().getView(0, null, grid).findViewById(R.id.librarySubcategoryTitle);
        Spanned spanned = (Spanned) title.getText();
        // The cell shows the subcategory title followed by its article count, here 13 in
        // parentheses.
        assertEquals("Типы почв (13)", spanned.toString());
        ForegroundColorSpan countSpan = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        // The first color span is expected to cover exactly the count part.
        assertEquals("(13)", spanned.subSequence(spanned.getSpanStart(countSpan), spanned.getSpanEnd(countSpan)).toString());
        // With three categories loaded, position 3 is expected to give no item.
        assertNull(((LibraryRecyclerViewAdapter) list.getAdapter()).getItemBy(3));

        // the first row, recycled for a category without subcategories, keeps no grid of the old one
        ((LibraryRecyclerViewAdapter) list.getAdapter()).addItems(java.util.Collections.singletonList(new ru.mivavik.agrikhno.model.LibraryCategory()));
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.findViewHolderForAdapterPosition(0), 3);
        assertNull(grid.getAdapter());
        assertNull(grid.getOnItemClickListener());
    }

    @Test
    public void withoutPhotosTheLibraryUsesItsNoPhotoRows() {
        MainActivity activity = launch();
        // The preference changes after launch, so the library is opened again for its rows to be
        // made anew.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("articles_photo_is_enabled", false).commit();
        AppDriver.open(activity, 1);
        assertNull(categories(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.libraryCategoryPicture));
    }

    @Test
    public void aSubcategoryOpensItsCategoryWithThatTabShown() {
        MainActivity activity = launch();
        // Category 1, subcategory 2: the pager is expected to have 3 pages, show page 2, and put
        // the category's title in the action bar.
        ViewPager pager = openSubcategory(activity, 1, 2);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Сады", pager.getAdapter().getPageTitle(2).toString());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Растениеводство", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anArticleListLoadsItsNextPageWhenScrolled() {
        MainActivity activity = launch();
        RecyclerView list = articleList(activity, openSubcategory(activity, 0, 0));
        // The first page of "Типы почв" holds 10 articles. A large scroll reaches the end and
        // loads 3 more, 13 in all.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        // A second scroll to the end is expected to add nothing, since all 13 have been loaded.
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void anArticleIsBuiltFromItsHtml() {
        MainActivity activity = launch();
        View article = openFirstArticle(activity).getView();
        assertEquals("Как устроена почва", text(article, R.id.articleTitle));
        assertEquals("Почвоведение", text(article, R.id.articleCategoryTitle));
        assertEquals("Типы почв", text(article, R.id.articleSubCategoryTitle));
        assertEquals(activity.getString(R.string.portal_svp), text(article, R.id.articleAuthorTextView));

        LinearLayout container = article.findViewById(R.id.articleTextContainer);
        List<String> texts = texts(container);
        // Passing the text as the assertion message shows the whole greeting line if its start
        // does not match.
        assertTrue(texts.get(0), texts.get(0).startsWith("Здравствуйте, Гость! Ближайшая лекция — "));
        assertTrue(texts.contains("Строение почвы"));
        // A paragraph with class "quote" gives both a paragraph and a quote between two red lines.
        assertEquals(2, texts.stream().filter("Земля — наше главное богатство."::equals).count());
        assertTrue(texts.contains("— Песчаные почвы"));
        assertTrue(texts.contains("— Суглинки держат влагу."));
        assertTrue(texts.contains("Супеси быстро прогреваются."));
        assertTrue(texts.contains("Гумус - органическое вещество почвы"));
        assertTrue(texts.contains("Состав почвы"));
        // Among the container's direct children, the test expects one image, one embedded video
        // and two views of another kind.
        assertEquals(1, children(container).stream().filter(v -> v instanceof ImageView).count());
        assertEquals(1, children(container).stream().filter(v -> v instanceof ArticleVideoView).count());
        assertEquals(2, children(container).stream().filter(v -> !(v instanceof TextView) && !(v instanceof ImageView)
                && !(v instanceof ArticleVideoView)).count());

        RecyclerView readMore = article.findViewById(R.id.articleReadMoreRecyclerView);
        // The article is expected to come with three read-more entries.
        assertEquals(3, readMore.getAdapter().getItemCount());
    }

    @Test
    public void aLibraryLinkInTheTextOpensThatArticleAndAnOtherLinkDoesNothing() {
        MainActivity activity = launch();
        ArticleFragment first = openFirstArticle(activity);
        LinearLayout container = first.getView().findViewById(R.id.articleTextContainer);
        // A span belongs to otherSite when its paragraph contains "другой сайт", and to library
        // otherwise. If several spans fall in one group, the last one found wins.
        ClickableSpan otherSite = null, library = null;
        for (View child : children(container)) {
            if (!(child instanceof TextView) || !(((TextView) child).getText() instanceof Spanned)) continue;
            Spanned text = (Spanned) ((TextView) child).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (text.toString().contains("другой сайт")) otherSite = span; else library = span;
            }
        }
        otherSite.onClick(container);
        ShadowLooper.idleMainLooper();
        // The other site's link is expected to leave the same fragment on screen.
        assertTrue(shown(activity) == first);

        // the answer that comes while the app is left opens nothing, and the link opens on a later tap
        library.onClick(container);
        // Pausing right after the tap makes the link's answer arrive while the screen is not
        // resumed.
        setResumed(activity, first, false);
        View spinner = first.getView().findViewById(R.id.articleProgressBar);
        // The spinner going away is taken as the sign that the answer arrived during the pause.
        waitFor(() -> spinner.getVisibility() == View.GONE);
        setResumed(activity, first, true);
        assertTrue(shown(activity) == first);

        // The same link, tapped again once resumed, is expected to open the linked article.
        library.onClick(container);
        waitFor(() -> shown(activity) != first);
        assertEquals("Основы удобрений", text(shown(activity).getView(), R.id.articleTitle));
    }

    @Test
    public void theReadMoreListAndTheFooterOpenTheirScreens() {
        MainActivity activity = launch();
        ArticleFragment first = openFirstArticle(activity);
        View footerButton = first.getView().findViewById(R.id.freeLectureRegistrationButton);
        assertEquals("Записаться на бесплатную лекцию", ((TextView) footerButton).getText().toString());

        RecyclerView readMore = first.getView().findViewById(R.id.articleReadMoreRecyclerView);
        waitFor(() -> readMore.getChildCount() > 0);
        // The first read-more entry is expected to open the next part of the same article.
        readMore.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(activity) != first);
        assertEquals("Типы почв, часть 2", text(shown(activity).getView(), R.id.articleTitle));

        // The footer button of the newly opened article leads to the registration form.
        shown(activity).getView().findViewById(R.id.freeLectureRegistrationButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof RegistrationFormFragment);
    }

    @Test
    public void anEmbeddedVideoPlaysItsBestStreamUntilTheArticleIsLeft() {
        MainActivity activity = launch();
        // Only the 720p stream gets media info, so the player can reach the playing state only if
        // the view picks that stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.youtube.com/videoplayback/soilVideo01-720p.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ArticleFragment article = openFirstArticle(activity);
        ArticleVideoView video = (ArticleVideoView) children(article.getView().findViewById(R.id.articleTextContainer)).stream()
                .filter(v -> v instanceof ArticleVideoView).findFirst().get();
        // The video view's first child is the player, and its second child is the view that a tap
        // starts playback through.
        TextureVideoView player = (TextureVideoView) video.getChildAt(0);
        video.getChildAt(1).performClick();
        waitFor(player::isPlaying);

        // Opening drawer entry 10 leaves the article, and the player is expected to stop.
        AppDriver.open(activity, 10);
        assertFalse(player.isPlaying());
    }

    @Test
    public void theChosenTextProfileResizesTheTextAndStays() {
        MainActivity activity = launch();
        ArticleFragment article = openFirstArticle(activity);
        TextView paragraph = (TextView) ((ViewGroup) article.getView().findViewById(R.id.articleTextContainer)).getChildAt(0);
        // This size is read before any choice in this test, and the others are checked against it.
        float bigSize = paragraph.getTextSize();
        article.onSelection(null, null, 2, "Уменьшенный");
        ShadowLooper.idleMainLooper();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("selectedArticleProfile", 0));
        // Profile 2 scales the size by 14/18: a size of 18 px becomes 14 px, within 0.5 px.
        assertEquals(bigSize * 14 / 18, paragraph.getTextSize(), 0.5f);

        // after a pause the open article still follows the choice
        setResumed(activity, article, false);
        // After a pause and a resume, the article is expected to still apply later choices.
        setResumed(activity, article, true);
        article.onSelection(null, null, 1, "Стандартный");
        ShadowLooper.idleMainLooper();
        // Profile 1 scales by 16/18, so 18 px becomes 16 px.
        assertEquals(bigSize * 16 / 18, paragraph.getTextSize(), 0.5f);

        // and the view made anew on the way back from another article takes the chosen size
        RecyclerView readMore = article.getView().findViewById(R.id.articleReadMoreRecyclerView);
        waitFor(() -> readMore.getChildCount() > 0);
        readMore.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(activity) != article);
        // Popping back rebuilds the article's view, so the paragraph is looked up again instead of
        // reusing the old reference.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        TextView rebuilt = (TextView) ((ViewGroup) article.getView().findViewById(R.id.articleTextContainer)).getChildAt(0);
        // The rebuilt paragraph is expected to take the stored profile 1 size.
        assertEquals(bigSize * 16 / 18, rebuilt.getTextSize(), 0.5f);
    }
}
