/*
 * Shows one video blog category as an endlessly scrolling RecyclerView: the adapter starts from
 * the items and category id in the arguments, and a scroll listener asks it for the next page when
 * the last rows come near. The adapter answers through LoadDataCallBack, which hides the load-more
 * progress and records a failure so that the next scroll asks again. A tap shows that row's
 * progress bar, stops any earlier extraction still showing its bar, and asks the parent
 * VideoBlogFragment to play the YouTube id taken from the item's URL.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.adapter.VideoBlogRecyclerViewAdapter;
import ru.mivavik.agrikhno.model.VideoBlogItem;
import ru.mivavik.agrikhno.support.ItemClickSupport;
import ru.mivavik.agrikhno.support.YouTubeIdExtractor;

public class VideoBlogCategoryFragment extends Fragment implements ItemClickSupport.OnItemClickListener {
    private MaterialProgressBar itemProgressBar;
    /** Set when a next page failed, so that scrolling asks for it again. */
    private boolean loadMoreFailed;

    public VideoBlogCategoryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        return inflater.inflate(R.layout.video_blog_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout loadMoreProgressLayout = view.findViewById(R.id.vbLoadMoreProgressLayout);
        RecyclerView videoBlogRecyclerView = view.findViewById(R.id.vb_recycler_view);
        videoBlogRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        videoBlogRecyclerView.setLayoutManager(layoutManager);

        Bundle args = getArguments();
        ArrayList<VideoBlogItem> resList = args.getParcelableArrayList("videoBlogItems");
        // A missing category id falls back to 0.
        int categoryId = args.getInt("vbCategoryId", 0);

        VideoBlogRecyclerViewAdapter videoBlogRecyclerViewAdapter = new VideoBlogRecyclerViewAdapter(
                categoryId, resList, new LoadDataCallBack() {
            @Override
            public void dataIsLoaded(int errorMsgResId) {
                // Every callback rewrites the flag, so a later success clears an earlier failure.
                loadMoreFailed = errorMsgResId > 0;
                // While the fragment is not resumed, no error is shown; the load-more progress
                // goes all the same.
                if (errorMsgResId > 0 && getUserVisibleHint()) {
                    MainActivity.showError(errorMsgResId, view);
                }
                if (loadMoreProgressLayout != null) {
                    loadMoreProgressLayout.setVisibility(RelativeLayout.GONE);
                }
            }
        });
        videoBlogRecyclerView.setAdapter(videoBlogRecyclerViewAdapter);

        ItemClickSupport.addTo(videoBlogRecyclerView).setOnItemClickListener(this);

        videoBlogRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Loading starts when the rows left below the first visible one are within three; with
            // 20 items, 5 visible and the first visible at 12, 20 - 5 = 15 is not above 12 + 3, so
            // the next page is requested.
            private int visibleThreshold = 3;
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItem;
            // Starting as true blocks loading until the item count rises above previousTotal or a
            // load failed. If loadMore adds nothing, loading stays true and no further page is
            // requested.
            private boolean loading = true;
            private int previousTotal = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    // The gate opens once the count has grown past the last recorded total or the
                    // last page failed; the failure flag is cleared so one failure allows only one
                    // retry.
                    if (totalItemCount > previousTotal || loadMoreFailed) {
                        loadMoreFailed = false;
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    loadMoreProgressLayout.setVisibility(View.VISIBLE);
                    // Setting loading before calling loadMore keeps further scroll events from
                    // requesting the same page twice.
                    loading = true;
                    final VideoBlogRecyclerViewAdapter adapter = (VideoBlogRecyclerViewAdapter) recyclerView.getAdapter();
                    adapter.loadMore();
                }
            }
        });

    }

    public static VideoBlogCategoryFragment newInstance(int categoryId, ArrayList<VideoBlogItem> resList) {
        VideoBlogCategoryFragment f = new VideoBlogCategoryFragment();

        Bundle bdl = new Bundle();
        bdl.putParcelableArrayList("videoBlogItems", resList);
        bdl.putInt("vbCategoryId", categoryId);
        f.setArguments(bdl);
        return f;
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Unlike the timetable check, a connection that is still being set up counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        if (!isOnline()) {
            MainActivity.showError(R.string.internet_connection_error, v);
            return;
        }
        // The cast throws ClassCastException unless this fragment is nested in a
        // VideoBlogFragment.
        VideoBlogFragment videoBlogFragment = (VideoBlogFragment) getParentFragment();

        // Only one row shows its progress at a time: an earlier row still loading is hidden and
        // its extraction stopped before the new one starts.
        if (itemProgressBar != null
                && itemProgressBar.getVisibility() == MaterialProgressBar.VISIBLE) {
            itemProgressBar.setVisibility(MaterialProgressBar.GONE);
            videoBlogFragment.stopExtracting();
        }

        // The tapped row is on screen, so a holder exists for its adapter position.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        View itemProgressBarLayout = holder.itemView;
        itemProgressBar = itemProgressBarLayout.findViewById(R.id.vbItemProgressBar);
        itemProgressBar.setVisibility(MaterialProgressBar.VISIBLE);

        VideoBlogRecyclerViewAdapter adapter = (VideoBlogRecyclerViewAdapter) recyclerView.getAdapter();
        VideoBlogItem item = adapter.getItem(position);

        // The row's progress bar is handed over together with the video id and title.
        videoBlogFragment.playVideo(
                YouTubeIdExtractor.getYouTubeIdFrom(item.getVideoUrl()),
                item.getTitle(),
                itemProgressBar
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint marks the fragment as resumed, which the load callback checks before showing an
        // error.
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        setUserVisibleHint(false);
        super.onPause();
    }
}
