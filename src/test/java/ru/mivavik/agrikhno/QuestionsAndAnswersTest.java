/*
 * Checks the questions-and-answers screens against the app's data: a pager of three feeds, paging
 * and refresh of the first feed, and the links inside an answer. The helpers build on each other.
 * newQuestionsTab opens the screen and takes the pager's first child fragment, questions waits for
 * that fragment's rows, and linksOfNewestQuestion opens the top row and collects the links of its
 * first answer. Waits poll with waitFor because lists and pages fill in after a screen is shown.
 */
package ru.mivavik.agrikhno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mivavik.agrikhno.AppDriver.launch;
import static ru.mivavik.agrikhno.AppDriver.open;
import static ru.mivavik.agrikhno.AppDriver.shown;
import static ru.mivavik.agrikhno.AppDriver.text;
import static ru.mivavik.agrikhno.AppDriver.waitFor;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.mivavik.agrikhno.fragments.ArticleFragment;
import ru.mivavik.agrikhno.fragments.QuestionFragment;
import ru.mivavik.agrikhno.fragments.RegistrationFormFragment;
import ru.mivavik.agrikhno.fragments.TimeTableFragment;

@RunWith(RobolectricTestRunner.class)
public class QuestionsAndAnswersTest {

    private static Fragment newQuestionsTab(MainActivity activity) {
        ViewPager pager = open(activity, 4).getView().findViewById(R.id.qaViewPager);
        waitFor(() -> pager.getChildCount() > 0);
        // Takes the first fragment in the shown fragment's child manager as the feed under test.
        return shown(activity).getChildFragmentManager().getFragments().get(0);
    }

    private static RecyclerView questions(Fragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.qa_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Opens the newest question, whose answer holds a link of every kind, and returns its links in order. */
    private static ClickableSpan[] linksOfNewestQuestion(MainActivity activity) {
        // Row 0 is the newest question. The answer view is made by the adapter, not taken from the
        // screen, and its links are sorted by start so each index follows its place in the text.
        questions(newQuestionsTab(activity)).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(activity) instanceof QuestionFragment);
        ListView answers = shown(activity).getView().findViewById(R.id.questionAnswerList);
        waitFor(() -> answers.getAdapter() != null);
        TextView answer = answers.getAdapter().getView(0, null, answers).findViewById(R.id.qaAnswerText);
        Spanned text = (Spanned) answer.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        java.util.Arrays.sort(links, java.util.Comparator.comparingInt(text::getSpanStart));
        return links;
    }

    @Test
    public void questionsAndAnswersShowThreeFeeds() {
        MainActivity activity = launch();
        ViewPager pager = open(activity, 4).getView().findViewById(R.id.qaViewPager);
        waitFor(() -> pager.getAdapter().getCount() > 0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Без ответа", pager.getAdapter().getPageTitle(2).toString());
    }

    @Test
    public void aFeedPagesByTheCountHeldAndRefreshesFromTheStart() throws Exception {
        MainActivity activity = launch();
        Fragment tab = newQuestionsTab(activity);
        RecyclerView list = questions(tab);
        // Pages hold 10 rows. The first load gives 10, scrolling far down loads 20, and the last
        // page adds 5 for 25 in all, numbered from 25 at the top to 1 at position 24.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Вопрос 25: как улучшить почву?", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.qaQuestionSubject));
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(24);
        ShadowLooper.idleMainLooper();
        assertEquals("Вопрос 1: как улучшить почву?", text(list.findViewHolderForAdapterPosition(24).itemView, R.id.qaQuestionSubject));

        SwipeRefreshLayout refresh = tab.getView().findViewById(R.id.qa_swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private mListener field. Calling the
        // listener directly runs a refresh without a swipe, and the feed returns to its first 10
        // rows.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Вопрос 25: как улучшить почву?", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.qaQuestionSubject));
    }

    @Test
    public void aFeedBackFromAQuestionEndsTheSpinnerOfItsNextPage() {
        MainActivity activity = launch();
        linksOfNewestQuestion(activity);
        // After Back from a question, loading the feed's next page must still hide the load-more
        // progress layout.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        Fragment tab = shown(activity).getChildFragmentManager().getFragments().get(0);
        RecyclerView list = questions(tab);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(View.GONE, tab.getView().findViewById(R.id.qaLoadMoreProgressLayout).getVisibility());
    }

    @Test
    public void aQuestionShowsItsAnswersAndTheirLinksOpenWhatTheirKindSays() {
        MainActivity activity = launch();
        ClickableSpan[] links = linksOfNewestQuestion(activity);
        // The six links in text order do the following: 1 keeps the same question shown, 2 opens
        // question 2, 3 opens an external page in the browser, 4 opens the registration form and 5
        // the timetable. The back stack is popped after each screen that opens, so the question is
        // shown again for the next link. Link 0, the article, is clicked last and waited for.
        assertEquals(6, links.length);
        Fragment question = shown(activity);
        assertEquals("Вопрос 25: как улучшить почву?", text(question.getView(), R.id.questionSubject));

        links[1].onClick(question.getView());
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) == question);

        links[2].onClick(question.getView());
        ShadowLooper.idleMainLooper();
        assertEquals(2, shown(activity).getArguments().getInt("questionId"));
        activity.getSupportFragmentManager().popBackStackImmediate();

        links[3].onClick(question.getView());
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.other.example/page", browser.getDataString());

        links[4].onClick(question.getView());
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof RegistrationFormFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();

        links[5].onClick(question.getView());
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof TimeTableFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();

        links[0].onClick(shown(activity).getView());
        waitFor(() -> shown(activity) instanceof ArticleFragment);
        assertEquals("Типы почв, часть 2", text(shown(activity).getView(), R.id.articleTitle));
    }
}
