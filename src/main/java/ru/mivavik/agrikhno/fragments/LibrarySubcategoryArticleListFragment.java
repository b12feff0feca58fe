/*
 * Lists the articles of one library subcategory, loads more as the user nears the end, and opens
 * an article when one is tapped. newInstance puts the first batch of articles and the subcategory
 * id into the arguments. onViewCreated reads them, builds the adapter, adds a scroll listener that
 * calls loadMoreBy with that id, and logs an analytics event. A tap shows that row's progress bar
 * and fetches the article through the Retrofit service built in onCreate, with this fragment as
 * the callback. onResponse opens an ArticleFragment; both callbacks leave the UI alone while the
 * visible hint, set in onResume and cleared in onPause, is false.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.ArticleItemsRecyclerViewAdapter;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.model.ArticleContent;
import ru.mivavik.agrikhno.model.ArticleItem;
import ru.mivavik.agrikhno.service.LibraryService;
import ru.mivavik.agrikhno.support.ItemClickSupport;

public class LibrarySubcategoryArticleListFragment extends Fragment implements ItemClickSupport.OnItemClickListener, Callback<ArticleContent> {
    /**
     * Built in onCreate, so it exists before any row can be tapped.
     */
    private LibraryService libraryService;
    /**
     * Progress bar of the row tapped last; both Retrofit callbacks hide this one, so after two
     * quick taps only the later row's bar is the one they hide.
     */
    private MaterialProgressBar libraryItemProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.content.example/v1/")
                // deliver callbacks on the main thread
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        libraryService = retrofit.create(LibraryService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics
                .getInstance()
                .setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.library_subcategory_article_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.librarySubcategoryArticleListRecyclerView);
        Bundle bundle = this.getArguments();
        // Arguments must be set, as newInstance does; without them the bundle is null and this
        // line throws.
        ArrayList<ArticleItem> articleList = bundle.getParcelableArrayList("articleList");
        recyclerView.setHasFixedSize(true);
        ArticleItemsRecyclerViewAdapter adapter = new ArticleItemsRecyclerViewAdapter(
                articleList,
                PreferenceManager.getDefaultSharedPreferences(getActivity()),
                new LoadDataCallBack() {
                    @Override
                    public void dataIsLoaded(int errorCode) {
                        if (errorCode > 0) {
                            MainActivity.showError(errorCode, getView());
                        }
                        // Hides the load-more indicator that the scroll listener shows, once the
                        // adapter reports that the load has finished, with or without an error.
                        RelativeLayout layout = view.findViewById(R.id.librarySubcategoryLoadMoreProgressLayout);
                        layout.setVisibility(View.GONE);
                    }
                }
        );
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this);
        // Reads 0 if the argument is absent.
        int libraryActiveSubcategoryId = bundle.getInt("subCategoryId");

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starts true, so the first scroll only records the current item count in
            // previousTotal before any load can start.
            private boolean loading = true;
            int previousTotal = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = llManager.getItemCount();
                int firstVisibleItem = llManager.findFirstVisibleItemPosition();
                if (loading) {
                    // loading is cleared only when the item count grows past the count seen
                    // before, so after a load that adds no items no further load starts.
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Loads when at most 3 rows lie beyond the visible ones: with 20 items, 5 rows on
                // screen and the first visible at 12, 20-5=15 is at most 12+3=15, so a load
                // starts.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 3)) {
                    RelativeLayout layout = view.findViewById(R.id.librarySubcategoryLoadMoreProgressLayout);
                    layout.setVisibility(View.VISIBLE);
                    // Set before the request so that later scroll events do not start a second
                    // load.
                    loading = true;
                    ArticleItemsRecyclerViewAdapter articleItemsAdapter = (ArticleItemsRecyclerViewAdapter) recyclerView.getAdapter();
                    articleItemsAdapter.loadMoreBy(libraryActiveSubcategoryId);
                }
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        Bundle fbEventBundle = new Bundle();
        // The user id is added only when it has been stored.
        if (sp.contains("FIREBASE_USER_ID"))
            fbEventBundle.putString("FIREBASE_USER_ID", sp.getString("FIREBASE_USER_ID", ""));
        fbEventBundle.putString("CONTENT_ID", String.valueOf(libraryActiveSubcategoryId));
        FirebaseAnalytics.getInstance(getContext()).logEvent("library_subcategory_open_event", fbEventBundle);
    }

    /**
     * Use this factory so that onViewCreated finds both arguments it reads.
     */
    public static LibrarySubcategoryArticleListFragment newInstance(int libraryActiveSubcategoryId, ArrayList<ArticleItem> articleList) {
        LibrarySubcategoryArticleListFragment fragment = new LibrarySubcategoryArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("articleList", articleList);
        bundle.putInt("subCategoryId", libraryActiveSubcategoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same check as in LibraryFragment; it needs an attached activity.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        if (!isOnline()) {
            // The error is anchored to the tapped row's view.
            MainActivity.showError(R.string.internet_connection_error, v);
            return;
        }
        RecyclerView.ViewHolder recyclerViewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        // Kept in the field so that the asynchronous callbacks can hide this bar later.
        libraryItemProgressBar = recyclerViewHolder.itemView.findViewById(R.id.libraryArticleItemProgressBar);
        libraryItemProgressBar.setVisibility(View.VISIBLE);
        ArticleItem articleItem = ((ArticleItemsRecyclerViewAdapter) recyclerView.getAdapter()).getItem(position);
        // The article's node selects the content to fetch, and this fragment receives the result.
        Call<ArticleContent> call = libraryService.getArticleContentBy(articleItem.getNode());
        call.enqueue(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        setUserVisibleHint(false);
        super.onPause();
    }

    @Override
    public void onResponse(@NonNull Call<ArticleContent> call, @NonNull Response<ArticleContent> response) {
        // A response that arrives after onPause is dropped, and the row's progress bar stays as it
        // was.
        if (!this.getUserVisibleHint()) return;
        ArticleContent articleContent = response.body();
        // A non-success status and an empty body are both shown as a connection error.
        if (!response.isSuccessful() || articleContent == null) {
            MainActivity.showError(R.string.internet_connection_error, getView());
            libraryItemProgressBar.setVisibility(View.GONE);
            return;
        }
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable("articleContent",articleContent);
        // Tells ArticleFragment that it was opened from the library.
        args.putString("from", "library");
        articleFragment.setArguments(args);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, articleFragment, articleFragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFailure(@NonNull Call<ArticleContent> call, @NonNull Throwable t) {
        // Every failure is recorded, even after onPause, because this runs before the visibility
        // check.
        FirebaseCrashlytics.getInstance().recordException(t);
        if (!this.getUserVisibleHint()) return;
        libraryItemProgressBar.setVisibility(View.GONE);
        MainActivity.showError(R.string.internet_connection_error, getView());
    }
}
