/*
 * Shows one category page of reviews as a list, plays a tapped video review inside its own row,
 * and opens a detail screen for any other review type. A tap goes through onItemClicked. For a
 * video, the stream address is extracted and handed to the row's TextureVideoView, which starts
 * itself once prepared. For any other type, the content is fetched through a Retrofit service, and
 * a successful response replaces the activity's container with a ReviewFragment. The fields
 * selectedItemPosition, selectedReviewVideoView, itemViewHolder, youTubeExtractor and
 * videoItemProgressBar hold the one row in play, and stopVideoReviewPlayback resets them when the
 * user swipes away, a row detaches, the fragment pauses or a video ends. Infinite scroll asks the
 * adapter for more items, and the adapter's callback reports back through loadMoreFailed.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.devspark.robototextview.widget.RobotoTextView;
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
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.adapter.ReviewRecyclerViewAdapter;
import ru.mivavik.agrikhno.model.ReviewContent;
import ru.mivavik.agrikhno.model.ReviewItem;
import ru.mivavik.agrikhno.service.ReviewService;
import ru.mivavik.agrikhno.support.ItemClickSupport;
import ru.mivavik.agrikhno.support.YouTubeExtractor;
import ru.mivavik.agrikhno.support.YouTubeIdExtractor;
import ru.mivavik.agrikhno.view.TextureVideoView;
import ru.mivavik.agrikhno.view.VideoControllerView;

/**
 * Serves as both the row click listener and the Retrofit callback for the content request, so
 * onItemClicked passes this fragment itself to enqueue.
 */
public class ReviewCategoryFragment extends Fragment implements ItemClickSupport.OnItemClickListener, Callback<ReviewContent> {

    /**
     * A value of -1 means no row is selected. It is reset on resume, when playback stops and when
     * a content load fails, so the same row can be tapped again.
     */
    private int selectedItemPosition = -1;
    /**
     * The video view of the row that is preparing or playing. While it is non-null,
     * stopVideoReviewPlayback has work to do and the page listener knows to stop it.
     */
    private TextureVideoView selectedReviewVideoView;
    /**
     * Holder of the last tapped row; setVideoViewVisibility reads every view it toggles from here,
     * so this must be set before that runs.
     */
    private RecyclerView.ViewHolder itemViewHolder;
    /**
     * The extractor of the most recent video tap. It is kept after it finishes, so
     * cancelExtracting may be called on one that is already done.
     */
    private YouTubeExtractor youTubeExtractor;
    /**
     * Spinner inside the tapped row, shown until extraction or the content request ends.
     */
    private MaterialProgressBar videoItemProgressBar;
    private ReviewService reviewService;
    /** The activity's category pager and this page's listener on it, removed again in onDestroy. */
    private ViewPager categoryViewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /** Set when a next page failed, so that scrolling asks for it again. */
    private boolean loadMoreFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // creating Retrofit client
        reviewService = new Retrofit.Builder()
                .baseUrl("https://api.reviews.example/v1/")
                // callbacks are delivered on the main thread
                .callbackExecutor(new Executor() {
                    // A Handler bound to the main looper posts each Retrofit callback to the UI
                    // thread, so onResponse and onFailure can touch views directly.
                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(ReviewService.class);

        // if user is inside review fragment and swipes with ViewPager to another category all videos within
        // the current category fragment should be stopped/disposed
        final int position = getArguments().getInt("position");
        // The pager lives in the activity layout. If it is absent, no listener is added and
        // categoryViewPager stays null, so onDestroy skips the removal.
        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.reviewCategoryViewPager);
        if (viewPager == null) {
            return;
        }
        categoryViewPager = viewPager;
        // The listener is kept in a field so onDestroy removes exactly this instance from the
        // shared pager.
        viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int selectedPage) {
                // Example: this page was created with position 2 and the user swipes to page 3, so
                // onPageSelected(3) differs and a playing or preparing video is cancelled and
                // stopped. Selecting this page's own index does nothing.
                if (position != selectedPage && selectedReviewVideoView != null) {
                    if (youTubeExtractor != null) {
                        youTubeExtractor.cancelExtracting();
                        videoItemProgressBar.setVisibility(View.GONE);
                    }
                    stopVideoReviewPlayback();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Tags crash reports with this fragment's class name as the current screen.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", this.getClass().getSimpleName());
        return inflater.inflate(R.layout.review_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.review_recycler_view);
        Bundle bundle = getArguments();

        // The list passed to newInstance goes straight to the adapter, which appends later pages
        // to it through loadMore.
        ArrayList<ReviewItem> reviewItems = bundle.getParcelableArrayList("reviewItems");
        // Falls back to 0 when the argument is missing.
        final int reviewCategoryId = bundle.getInt("reviewCategoryId", 0);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ReviewRecyclerViewAdapter(reviewCategoryId, reviewItems,
                new LoadDataCallBack() {
                    @Override
                    public void dataIsLoaded(int responseCode) {
                        // A responseCode above zero counts as an error and zero or below as
                        // success. On an error the message is shown and loadMoreFailed is set, and
                        // the scroll listener reads that flag on the next scroll to allow the same
                        // page to be requested again.
                        loadMoreFailed = responseCode > 0;
                        if (responseCode > 0) {
                            MainActivity.showError(responseCode, view);
                        }
                        RelativeLayout loadMoreProgressLayout = (RelativeLayout)
                                view.findViewById(R.id.reviewLoadMoreProgressLayout);
                        // The footer spinner is hidden on both success and failure.
                        loadMoreProgressLayout.setVisibility(View.GONE);
                    }
                }));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Routes row taps to onItemClicked.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Infinite scroll. "loading" starts true and clears once the item count grows past
            // previousTotal, or a load failed. If a load adds no items, no further load is
            // triggered.
            int visibleThreshold = 1;
            private int previousTotal = 0;
            private boolean loading = true;
            int firstVisibleItem, visibleItemCount, totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    // Clearing loadMoreFailed here means one failure allows exactly one new
                    // attempt.
                    if (totalItemCount > previousTotal || loadMoreFailed) {
                        loadMoreFailed = false;
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                // Example: 20 items, 5 children on screen and a first visible item of 14 give
                // 20-5=15 <= 14+1=15, so a load starts. With a first visible item of 13 it does
                // not, since 15 > 14.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // show progress bar
                    RelativeLayout loadMoreProgressLayout = (RelativeLayout)
                            view.findViewById(R.id.reviewLoadMoreProgressLayout);
                    loadMoreProgressLayout.setVisibility(View.VISIBLE);
                    // load more data
                    loading = true;
                    ReviewRecyclerViewAdapter adapter = (ReviewRecyclerViewAdapter) recyclerView.getAdapter();
                    adapter.loadMore();
                }
            }
        });

        // when a list item is detached, video playback is stopped
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // do nothing
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Runs for any row that detaches, not only the playing one: extraction is
                // cancelled, and stopVideoReviewPlayback acts only if a video view is set.
                if (youTubeExtractor != null) {
                    youTubeExtractor.cancelExtracting();
                    videoItemProgressBar.setVisibility(View.GONE);
                }
                stopVideoReviewPlayback();
            }
        });

        // logging the opened category Id
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        Bundle eventParams = new Bundle();
        // The user id is added only when one is stored; CONTENT_ID carries the category id as a
        // string.
        if (pref.contains("FIREBASE_USER_ID")) {
            eventParams.putString("FIREBASE_USER_ID", pref.getString("FIREBASE_USER_ID", ""));
        }
        eventParams.putString("CONTENT_ID", String.valueOf(reviewCategoryId));
        FirebaseAnalytics.getInstance(getContext()).logEvent("review_category_open_event", eventParams);
    }

    /**
     * Packs the arguments read in onCreate and onViewCreated. The position must equal this page's
     * index in the pager for the swipe check to work.
     */
    public static ReviewCategoryFragment newInstance(int position,
                                                     int reviewCategoryId,
                                                     ArrayList<ReviewItem> reviewItems) {

        ReviewCategoryFragment reviewCategoryFragment = new ReviewCategoryFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putParcelableArrayList("reviewItems", reviewItems);
        bundle.putInt("reviewCategoryId", reviewCategoryId);

        reviewCategoryFragment.setArguments(bundle);
        return reviewCategoryFragment;
    }

    /**
     * Returns false when there is no active network. A network that is only connecting still
     * counts as online.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View view) {

        // video/audio content selected - checking if there is an Internet connection
        if (!isOnline()) {
            MainActivity.showError(R.string.internet_connection_error, view);
            return;
        }

        // return immediately if same item is clicked
        if (selectedItemPosition == position) {
            return;
        }

        selectedItemPosition = position;

        // new video/audio item is selected before playback of previously selected item is started
        // the extracting of youTubeUrl should be immediately cancelled
        if (youTubeExtractor != null) {
            youTubeExtractor.cancelExtracting();
            videoItemProgressBar.setVisibility(View.GONE);
        }

        // new video item is selected during playback of previously selected video
        // the previous video should be stopped and reset
        if (selectedReviewVideoView != null) {
            stopVideoReviewPlayback();
        }

        // Start new video playback
        final ReviewRecyclerViewAdapter adapter = (ReviewRecyclerViewAdapter) recyclerView.getAdapter();
        final ReviewItem reviewItem = adapter.getItem(position);

        // The holder is kept for setVideoViewVisibility, which later switches this row between its
        // video and summary views.
        itemViewHolder = recyclerView.findViewHolderForAdapterPosition(position);

        videoItemProgressBar = (MaterialProgressBar) itemViewHolder.itemView.
                findViewById(R.id.reviewItemProgressBar);
        videoItemProgressBar.setVisibility(View.VISIBLE);

        // Only the exact type "video" plays in place; every other type is fetched from the
        // service.
        if (reviewItem.getReviewType().equals("video")) {
            selectedReviewVideoView = (TextureVideoView) itemViewHolder.itemView.findViewById(R.id.reviewVideoView);

            // adding video controller
            VideoControllerView videoControllerView = new VideoControllerView(getActivity());
            selectedReviewVideoView.setMediaController(videoControllerView);

            // Playback starts only after setVideoURI has prepared the stream, and the screen is
            // kept on while it plays.
            selectedReviewVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    selectedReviewVideoView.setKeepScreenOn(true);
                    selectedReviewVideoView.requestFocus();
                    selectedReviewVideoView.start();
                }
            });

            // When the video ends, playback is stopped and the row goes back to its summary view.
            selectedReviewVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVideoReviewPlayback();
                }
            });

            // extracting youTubeId from url
            String youTubeIdFromUrl = YouTubeIdExtractor.getYouTubeIdFrom(reviewItem.getVideoUrl());
            // A new extractor replaces the previous one, which was already cancelled above.
            youTubeExtractor = new YouTubeExtractor(youTubeIdFromUrl);
            youTubeExtractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
                @Override
                public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {

                    // Stops any earlier stream on this view before setting the new address.
                    selectedReviewVideoView.stopPlayback();
                    selectedReviewVideoView.setVideoTitle(reviewItem.getAuthor());
                    selectedReviewVideoView.setVideoURI(result.getVideoUri());

                    // Switches the row into video mode; the video itself starts later, in
                    // onPrepared.
                    ReviewCategoryFragment.this.setVideoViewVisibility(true);
                    videoItemProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Error error) {
                    // Recorded as a non-fatal exception before the error message is shown.
                    FirebaseCrashlytics.getInstance().recordException(error);
                    MainActivity.showError(R.string.internet_connection_error, getView());
                    // The row is let go, so that a tap tries it again.
                    videoItemProgressBar.setVisibility(View.GONE);
                    stopVideoReviewPlayback();
                }
            });
        } else {
            // The result arrives in onResponse or onFailure on the main thread, through the
            // executor set in onCreate.
            reviewService.getReviewContent(reviewItem.getId())
                    .enqueue(ReviewCategoryFragment.this);
        }
    }

    @Override
    public void onDestroy() {
        // The pager outlives the pages that it destroys and makes anew.
        if (categoryViewPager != null) {
            categoryViewPager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Clears the selection and raises the user-visible hint, which onResponse and onFailure
        // read as the sign that the fragment is resumed.
        super.onResume();
        // resetting selected item position
        selectedItemPosition = -1;
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        // Cancels any extraction and stops the video before clearing the hint, so callbacks that
        // arrive later only hide the spinner.
        if (youTubeExtractor != null) {
            youTubeExtractor.cancelExtracting();
            videoItemProgressBar.setVisibility(View.GONE);
        }

        stopVideoReviewPlayback();
        setUserVisibleHint(false);
        super.onPause();
    }

    @Override
    public void onResponse(Call<ReviewContent> call, Response<ReviewContent> response) {
        // Responses that arrive after onPause are ignored, so no fragment transaction runs while
        // this fragment is not resumed; only the row's spinner goes.
        if (!getUserVisibleHint()) {
            videoItemProgressBar.setVisibility(View.GONE);
            return;
        }

        // The body is null for non-2xx responses, so both checks below decide between success and
        // the error branch.
        ReviewContent reviewContent = response.body();

        if (response.isSuccessful() && reviewContent != null) {
            ReviewFragment reviewFragment = new ReviewFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("reviewContent", reviewContent);
            reviewFragment.setArguments(bundle);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Added to the back stack, so pressing back returns to this category list, and
            // onResume then clears the selection.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, reviewFragment,
                            reviewFragment.getClass().getSimpleName())
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();

            videoItemProgressBar.setVisibility(View.GONE);
        } else{
            MainActivity.showError(R.string.internet_connection_error, getView());
            videoItemProgressBar.setVisibility(View.GONE);
            // Releases the row so a tap can retry the request.
            selectedItemPosition = -1;
        }
    }

    @Override
    public void onFailure(Call<ReviewContent> call, Throwable t) {
        // The throwable is recorded before the visibility check, so failures that arrive after a
        // pause are logged too.
        FirebaseCrashlytics.getInstance().recordException(t);
        if (!getUserVisibleHint()) {
            videoItemProgressBar.setVisibility(View.GONE);
            return;
        }

        videoItemProgressBar.setVisibility(View.GONE);
        selectedItemPosition = -1;
        MainActivity.showError(R.string.internet_connection_error, getView());
    }

    /**
     * Acts only when a video view is set. It stops the stream, detaches its listeners and
     * controller, drops the reference, and then restores the row through itemViewHolder, which
     * still points at the tapped row.
     */
    private void stopVideoReviewPlayback() {
        if (selectedReviewVideoView != null) {
            // clean up, a paused video too
            selectedReviewVideoView.stopPlayback();
            selectedReviewVideoView.setOnPreparedListener(null);
            selectedReviewVideoView.setOnCompletionListener(null);
            selectedReviewVideoView.setMediaController(null);
            selectedReviewVideoView = null;

            setVideoViewVisibility(false);
            // resetting selected item position
            selectedItemPosition = -1;
        }
    }

    /**
     * In video mode it shows the video container and hides the author image, shadow, title, type
     * label and arrow; otherwise it does the reverse. It looks each view up from itemViewHolder on
     * every call.
     */
    private void setVideoViewVisibility(boolean isSelected) {
        FrameLayout reviewVideoFragmentContainer =
                (FrameLayout) itemViewHolder.itemView.findViewById(R.id.reviewVideoViewFragmentContainer);

        ImageView authorImage = (ImageView) itemViewHolder.itemView.findViewById(R.id.reviewAuthorImage);

        View itemShadow = itemViewHolder.itemView.findViewById(R.id.reviewItemShadow);

        RobotoTextView reviewTitle = (RobotoTextView) itemViewHolder.itemView.findViewById(R.id.reviewTitle);

        RobotoTextView reviewVideoType = (RobotoTextView)
                itemViewHolder.itemView.findViewById(R.id.reviewVideoType);

        ImageView reviewSubCategoryArrow = (ImageView)
                itemViewHolder.itemView.findViewById(R.id.reviewSubCategoryArrow);

        reviewVideoFragmentContainer.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        authorImage.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        itemShadow.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        reviewTitle.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        reviewVideoType.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        reviewSubCategoryArrow.setVisibility(isSelected ? View.GONE : View.VISIBLE);
    }
}
