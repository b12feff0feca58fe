/*
 * Shows one question-and-answer category as an endlessly scrolling list: a QARecyclerViewAdapter
 * built from the feed type and category id in the arguments loads pages, and a scroll listener
 * asks it for more as the end of the list nears. The adapter and the loadInProgress flag live in
 * the fragment, so they survive view recreation from the back stack. isFirstOpen is cleared in
 * onPause, so only the first onViewCreated creates the adapter and starts the first load.
 * Pull-to-refresh clears and reloads the list, and tapping a row opens QuestionFragment for that
 * question.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.adapter.QARecyclerViewAdapter;
import ru.mivavik.agrikhno.support.ItemClickSupport;

public class QuestionsAndAnswersCategoryFragment extends Fragment implements ItemClickSupport.OnItemClickListener {

    /**
     * Created once, on the first view creation, and reattached to each new RecyclerView afterwards
     * with its items kept.
     */
    private QARecyclerViewAdapter qaRecyclerViewAdapter;
    /**
     * True until the first onPause; after that, onViewCreated reuses the adapter instead of
     * creating and loading a new one.
     */
    private boolean isFirstOpen;
    private SwipeRefreshLayout qaSwipeRefreshLayout;
    /**
     * Shared with the adapter; the scroll listener sets it before asking for the next page, so
     * further scrolling starts no other load while it is true.
     */
    private AtomicBoolean loadInProgress;

    public QuestionsAndAnswersCategoryFragment() {
        isFirstOpen = true;
        loadInProgress = new AtomicBoolean(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.questions_and_answers_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.qa_recycler_view);
        // Tells the list that its own size does not change when item content changes.
        recyclerView.setHasFixedSize(true);

        // create adapter
        if (isFirstOpen) {
            // The callback looks up the spinner and the load-more layout in the current view, and
            // qaSwipeRefreshLayout is read from the field, so all three follow the current view.
            final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.qaCategoryProgressBar);
            progressBar.setVisibility(View.VISIBLE);

            // Get feedType and feedCategoryId from arguments
            final Bundle bundle = this.getArguments();
            // Missing keys give 0.
            final int qaFeedType = bundle.getInt("qaFeedType");
            final int categoryId = bundle.getInt("categoryId");

            qaRecyclerViewAdapter = new QARecyclerViewAdapter(qaFeedType, categoryId, loadInProgress, new LoadDataCallBack() {
                @Override
                public void dataIsLoaded(int error) {
                    // Stops the pull-to-refresh spinner however the load ended.
                    qaSwipeRefreshLayout.setRefreshing(false);
                    // getView is null once the view is destroyed, so the spinners are hidden only
                    // while a view exists.
                    if (getView() != null) {
                        getView().findViewById(R.id.qaLoadMoreProgressLayout).setVisibility(View.GONE);
                        getView().findViewById(R.id.qaCategoryProgressBar).setVisibility(View.GONE);
                    }
                    // A positive error is a string resource id to show; zero or less means
                    // success.
                    if (error > 0) MainActivity.showError(error, getView());
                }
            });
        }
        recyclerView.setAdapter(qaRecyclerViewAdapter);

        // set SwipeRefreshLayout
        qaSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.qa_swipe_refresh_layout);
        qaSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        qaSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Drops the stored items and the current row views before loading again from the
            // start.
            qaRecyclerViewAdapter.clearItems();
            recyclerView.removeAllViews();
            qaRecyclerViewAdapter.loadMore();
        });

        // set layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // A load starts once the first visible item comes within three rows of the last full
            // screen of items.
            private int visibleThreshold = 3;
            private int firstVisibleItem, visibleItemCount, totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager qaLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = qaLayoutManager.getItemCount();
                firstVisibleItem = qaLayoutManager.findFirstVisibleItemPosition();

                // For example, with 20 items, 6 rows on screen and the first visible row at 11, 20
                // - 6 = 14 <= 11 + 3 = 14, so the next page loads; with the first visible row at
                // 10, 14 > 13 and nothing happens.
                if (!loadInProgress.get() && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    loadInProgress.set(true);
                    // Looked up in the view passed to onViewCreated.
                    RelativeLayout loadMoreProgressLayout = (RelativeLayout) view.findViewById(R.id.qaLoadMoreProgressLayout);
                    loadMoreProgressLayout.setVisibility(View.VISIBLE);

                    // Load next items
                    QARecyclerViewAdapter adapter = (QARecyclerViewAdapter) recyclerView.getAdapter();
                    adapter.loadMore();
                }
            }
        });

        if (isFirstOpen) {
            // The first load happens only on the first view; a recreated view shows the adapter's
            // existing items.
            qaRecyclerViewAdapter.loadMore();
        }
    }

    /**
     * The arguments are read back in onViewCreated under the keys qaFeedType and categoryId.
     */
    public static QuestionsAndAnswersCategoryFragment newInstance(final int feedType, final int feedCategoryId) {
        QuestionsAndAnswersCategoryFragment questionsAndAnswersCategoryFragment = new QuestionsAndAnswersCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("qaFeedType", feedType);
        bundle.putInt("categoryId", feedCategoryId);
        questionsAndAnswersCategoryFragment.setArguments(bundle);

        return questionsAndAnswersCategoryFragment;
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {

        if (!isOnline()) {
            // The error message is anchored to the tapped row's view.
            MainActivity.showError(R.string.internet_connection_error, v);
            return;
        }

        QARecyclerViewAdapter adapter = (QARecyclerViewAdapter) recyclerView.getAdapter();
        // The question id stored at that list position.
        int categoryQuestionId = adapter.getQuestionId(position);

        // Send data to questionFragment
        Bundle bundle = new Bundle();
        bundle.putInt("questionId", categoryQuestionId);
        final QuestionFragment questionFragment = new QuestionFragment();
        questionFragment.setArguments(bundle);
        // Tagged with the class's simple name and added to the back stack; pressing Back recreates
        // this fragment's view with the kept adapter.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, questionFragment, questionFragment.getClass().getSimpleName())
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        // Set before the view can be recreated, so that returning later reuses the loaded list.
        isFirstOpen = false;
        setUserVisibleHint(false);
        super.onPause();
    }

}
