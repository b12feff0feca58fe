/*
 * Shows the main feed as a list whose items come from the remote-config key "feed", parsed into
 * FeedItem objects, and opens the row the user taps. onCreate builds the REST services and starts
 * the config fetch. onViewCreated wires up the list and pull-to-refresh, and on first open with
 * the replay flag set it appends one replay item chosen by campaign day and hour. A tap loads a
 * review or article and replaces this fragment with a detail screen, or for video rows resolves a
 * playable URI and plays it inline in the row. The fields selectedItemPosition, itemViewHolder,
 * feedItemProgressBar and selectedVideoView track the one row being opened, and onPause and
 * stopVideoPlayback reset them.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.FeedRecyclerViewAdapter;
import ru.mivavik.agrikhno.model.ArticleContent;
import ru.mivavik.agrikhno.model.FeedItem;
import ru.mivavik.agrikhno.model.ReviewContent;
import ru.mivavik.agrikhno.service.LibraryService;
import ru.mivavik.agrikhno.service.ReviewService;
import ru.mivavik.agrikhno.support.ItemClickSupport;
import ru.mivavik.agrikhno.support.YouTubeExtractor;
import ru.mivavik.agrikhno.support.YouTubeIdExtractor;
import ru.mivavik.agrikhno.view.TextureVideoView;
import ru.mivavik.agrikhno.view.VideoControllerView;

/**
 * The fragment is both the click listener for list rows and the Retrofit callback for review
 * requests. Its onResponse and onFailure therefore handle only review calls, while article calls
 * use their own anonymous callback.
 */
public class FeedFragment extends Fragment implements ItemClickSupport.OnItemClickListener, Callback<ReviewContent> {

    /**
     * Stays true until the first onPause. onViewCreated checks it so that the progress bar, a new
     * adapter and the replay item are set up only on the first view creation. A view rebuilt after
     * returning from a detail screen reuses the existing adapter.
     */
    private boolean isFirstOpen = true;
    private FeedRecyclerViewAdapter feedRecyclerViewAdapter;
    /**
     * Holds the adapter position of the row being opened, or -1 when no row is selected. A second
     * tap on the same position is ignored, and the failure paths reset it to -1 so that a later
     * tap can retry.
     */
    private int selectedItemPosition = -1;

    private ReviewService reviewService;
    private LibraryService libraryService;

    private MaterialProgressBar feedItemProgressBar;

    /**
     * View holder of the last tapped row. setVideoViewVisibility toggles the views inside it, so
     * it must be set before any video is shown or hidden.
     */
    private RecyclerView.ViewHolder itemViewHolder;

    /**
     * Video view of the row currently playing, or null. stopVideoPlayback sets it back to null, so
     * a repeated stop call returns early.
     */
    private TextureVideoView selectedVideoView;

    /**
     * Extractor for the last video tap, kept so that a new tap, a detached row or onPause can
     * cancel it.
     */
    private YouTubeExtractor youTubeExtractor;

    private SharedPreferences sharedPreferences;

    private AtomicBoolean replayArticleExist = new AtomicBoolean(false);

    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Starts empty and is replaced by the parsed remote-config list once the fetch succeeds.
     */
    private List<FeedItem> feedItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Joda-Time time zone data must be initialised before onViewCreated calls
        // LocalDateTime.now with a zone.
        JodaTimeAndroid.init(getContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The callback executor posts every Retrofit callback to the main looper, so onResponse
        // and onFailure can touch views directly.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.content.example/v1/")
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        reviewService = retrofit.create(ReviewService.class);
        libraryService = retrofit.create(LibraryService.class);

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config goes to the server at most once every 600 seconds. A fetch sooner than
        // that is served from cached values.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(600L)
                .build();

        firebaseRemoteConfig.setConfigSettingsAsync(settings);

        // Values from the XML resource are used for any key the server has not supplied.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            String feedJsonString = firebaseRemoteConfig.getString("feed");
                            try {
                                // The "feed" key holds a JSON array that maps directly onto
                                // FeedItem. If parsing fails, the previous list stays in place and
                                // the progress bar stays visible.
                                feedItems = objectMapper.readValue(feedJsonString, new TypeReference<List<FeedItem>>(){});
                                // The adapter is null until onViewCreated creates it.
                                if(feedRecyclerViewAdapter != null) {
                                    feedRecyclerViewAdapter.setItems(feedItems);
                                }

                                // The progress bar is looked up through the activity because, when
                                // the fetch ends, the fragment may be detached or the bar may be
                                // missing. Either case stops here.
                                FragmentActivity activity = getActivity();
                                if(activity == null) return;
                                MaterialProgressBar mainProgressBar = activity.findViewById(R.id.feedProgressBar);
                                if(mainProgressBar == null) return;
                                mainProgressBar.setVisibility(View.GONE);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On fetch failure an error is shown and the progress bar stays
                            // visible.
                            MainActivity.showError(R.string.internet_connection_error, getView());
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Tags crash reports with the name of the fragment that was on screen.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        View view = inflater.inflate(R.layout.feed_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The progress bar stays visible until the feed fetch started in onCreate hides it.
        if(isFirstOpen) {
            MaterialProgressBar mainProgressBar = view.findViewById(R.id.feedProgressBar);
            mainProgressBar.setVisibility(View.VISIBLE);

            feedRecyclerViewAdapter = new FeedRecyclerViewAdapter();
        }

        RecyclerView feedRecyclerView = view.findViewById(R.id.feed_recycler_view);
        // Inserted items do not change the list's own size, so the RecyclerView does not need to
        // relayout its parent.
        feedRecyclerView.setHasFixedSize(true);
        feedRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        feedRecyclerView.setAdapter(feedRecyclerViewAdapter);

        ItemClickSupport.addTo(feedRecyclerView).setOnItemClickListener(this);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.feed_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Pull-to-refresh only shows the spinner for 100 ms and then hides it. No data is
        // reloaded.
        swipeRefreshLayout.setOnRefreshListener(
                () -> new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 100));

        feedRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Whenever a row leaves the window, any pending extraction is cancelled and the
                // current video is stopped, because both are tied to views of a row that may now
                // be recycled.
                if(youTubeExtractor != null) {
                    youTubeExtractor.cancelExtracting();
                    feedItemProgressBar.setVisibility(View.GONE);
                }

                stopVideoPlayback();
            }
        });

        if (isFirstOpen) {
            // When absent, the flag defaults to false and the stored campaign day to 0. Day 0
            // picks the item under key 0.
            boolean repeatCampaignFlag = sharedPreferences.getBoolean("REPLAY_FLAG", false);
            int prevCampaignDay = sharedPreferences.getInt("REPLAY_CAMPAIGN_DAY", 0);

            if (repeatCampaignFlag) {
                final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
                firebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    // "replay_feed_items" is a JSON object keyed by day number.
                                    // getReplayFeedItems turns it into a map from day to item.
                                    Map<Integer, FeedItem> replayFeedItemsMap = getReplayFeedItems(
                                            firebaseRemoteConfig.getString("replay_feed_items"));

                                    if(replayFeedItemsMap.isEmpty()) return;

                                    // The highest day key is stored as the campaign's last day.
                                    // For keys 0, 1 and 2 it stores 2.
                                    int lastReplayDay = Collections.max(replayFeedItemsMap.keySet());

                                    sharedPreferences.edit().putInt("REPLAY_CAMPAIGN_LAST_DAY", lastReplayDay).apply();

                                    LocalDateTime localDateTime = LocalDateTime.now(DateTimeZone.forID("Europe/Moscow"));
                                    int hour = localDateTime.getHourOfDay();

                                    FeedItem feedItem;
                                    // Before 09:00 Moscow time the previous day's item is still
                                    // shown. With stored day 3, key 2 is used at 08:30 and key 3
                                    // at 10:00. A day with no key gives null, and nothing is
                                    // added.
                                    if(prevCampaignDay == 0) {
                                        feedItem = replayFeedItemsMap.get(0);
                                    } else {
                                        feedItem = replayFeedItemsMap.get(hour < 9 ? prevCampaignDay - 1 : prevCampaignDay);
                                    }

                                    replayArticleExist.set(feedItem != null);

                                    if(feedItem != null) {
                                        // The item is appended to the list held by the adapter,
                                        // not to feedItems, and shown at once.
                                        feedRecyclerViewAdapter.getFeedItems().add(feedItem);
                                        feedRecyclerViewAdapter.notifyItemInserted(feedRecyclerViewAdapter.getItemCount() - 1);
                                    }
                                }
                            }
                        });
            }
        }

        // Logs a feed-open event carrying the stored user id on every view creation, but only when
        // an id has been saved.
        if(sharedPreferences.contains("FIREBASE_USER_ID")) {
            String userId = sharedPreferences.getString("FIREBASE_USER_ID", "");

            Bundle bundle = new Bundle();
            bundle.putString("FIREBASE_USER_ID", userId);

            FirebaseAnalytics.getInstance(getContext()).logEvent("feed_open_event", bundle);
        }
    }

    /**
     * Checks only the active network. A network that is still connecting also counts as online.
     * Needs an attached activity.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View view) {
        // An offline tap shows an error and changes no state.
        if (!isOnline()) {
            MainActivity.showError(R.string.internet_connection_error, view);
            return;
        }
        // Tapping the row that is already selected does nothing.
        if(selectedItemPosition == position) {
            return;
        }

        selectedItemPosition = position;
        // Before a new row is opened, the previous row's pending extraction and progress bar are
        // cleared and any playing video is stopped.
        if(youTubeExtractor != null) {
            youTubeExtractor.cancelExtracting();
            feedItemProgressBar.setVisibility(View.GONE);
        }

        if(selectedVideoView != null) {
            stopVideoPlayback();
        }

        final FeedItem feedItem = ((FeedRecyclerViewAdapter)recyclerView.getAdapter()).getItem(position);
        // The holder is looked up by adapter position. This row's progress bar, and for videos its
        // video view, are taken from it.
        itemViewHolder = recyclerView.findViewHolderForAdapterPosition(position);
       
        feedItemProgressBar = itemViewHolder.itemView.findViewById(R.id.feedItemProgressBar);
        feedItemProgressBar.setVisibility(View.VISIBLE);

        // The item's type string chooses the action. Any other type only shows the row's progress
        // bar.
        switch(feedItem.getType()) {
            case "review":
                // Reviews are fetched by item id and handled by this fragment's own onResponse and
                // onFailure.
                final Call<ReviewContent> reviewCall = reviewService.getReviewContent(feedItem.getId());
                reviewCall.enqueue(this);
                break;
            case "article":
                // Articles are fetched by node number instead of id.
                final Call<ArticleContent> articleCall = libraryService.getArticleContentBy(feedItem.getNode());
                articleCall.enqueue(new Callback<ArticleContent>() {
                    @Override
                    public void onResponse(Call<ArticleContent> call, Response<ArticleContent> response) {
                        // A response that arrives after onPause has cleared the visible hint is
                        // dropped, so no transaction runs once the fragment has left the screen.
                        if(!getUserVisibleHint()) {
                            return;
                        }

                        ArticleContent articleContent = response.body();

                        if (response.isSuccessful() && articleContent != null) {
                            ArticleFragment articleFragment = new ArticleFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("articleContent", articleContent);
                            bundle.putString("from", "feed");
                            // The article is flagged as a replay when the item's view count is
                            // exactly 1.
                            bundle.putBoolean("isReplayArticle", 1 == feedItem.getViewCount());
                            articleFragment.setArguments(bundle);

                            // The article screen replaces this fragment on the back stack. Back
                            // returns here, and onViewCreated then runs again with isFirstOpen
                            // false.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragment_container, articleFragment, articleFragment.getClass().getSimpleName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .addToBackStack(null)
                                    .commit();
                        } else {
                            MainActivity.showError(R.string.internet_connection_error, getView());
                            feedItemProgressBar.setVisibility(View.GONE);
                            // Resetting the position lets the user tap the same row again.
                            selectedItemPosition = -1;
                        }
                    }

                    @Override
                    public void onFailure(Call<ArticleContent> call, Throwable t) {
                        // The exception is recorded even when the fragment is no longer visible.
                        // Only the UI reset is skipped.
                        FirebaseCrashlytics.getInstance().recordException(t);
                        if(!getUserVisibleHint()) {
                            return;
                        }
                        feedItemProgressBar.setVisibility(View.GONE);
                        selectedItemPosition = -1;
                        MainActivity.showError(R.string.internet_connection_error, getView());
                    }
                });
                break;
            case "video":
            case "videoReview":
                // Video rows play inline. The row's own video view gets a controller and listeners
                // that start playback once the media is prepared.
                selectedVideoView = itemViewHolder.itemView.findViewById(R.id.feedItemVideoView);
                selectedVideoView.setMediaController(new VideoControllerView(getActivity()));
                selectedVideoView.setOnPreparedListener(mediaPlayer -> {
                    selectedVideoView.setKeepScreenOn(true);
                    selectedVideoView.requestFocus();
                    selectedVideoView.start();
                });
                // When the video ends, the row goes back to its image and title.
                selectedVideoView.setOnCompletionListener(mediaPlayer -> {
                    stopVideoPlayback();
                });

                // The video id is parsed from the item's URL. The extractor then resolves it
                // asynchronously to a playable URI.
                String youTubeVideoId = YouTubeIdExtractor.getYouTubeIdFrom(feedItem.getVideoUrl());
                youTubeExtractor = new YouTubeExtractor(youTubeVideoId);
                youTubeExtractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
                    @Override
                    public void onSuccess(YouTubeExtractor.YouTubeExtractorResult youTubeExtractorResult) {
                        // Any earlier playback on this view is stopped before the new URI is set.
                        // The prepared listener above starts playback once the view is ready.
                        selectedVideoView.stopPlayback();
                        selectedVideoView.setVideoTitle(feedItem.getAuthor());
                        selectedVideoView.setVideoURI(youTubeExtractorResult.getVideoUri());

                        // Shows the video container and hides the row's image, shadow, title, type
                        // label and arrow.
                        setVideoViewVisibility(true);

                        feedItemProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Error error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        MainActivity.showError(R.string.internet_connection_error, getView());
                        // The row is let go, so that a tap tries it again.
                        feedItemProgressBar.setVisibility(View.GONE);
                        stopVideoPlayback();
                    }
                });
                break;
        }
    }

    @Override
    public void onResponse(Call<ReviewContent> call, Response<ReviewContent> response) {
        if(!getUserVisibleHint()) {
            return;
        }

        ReviewContent content = response.body();

        if(response.isSuccessful() && content != null) {
            ReviewFragment reviewFragment = new ReviewFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("reviewContent", content);
            reviewFragment.setArguments(bundle);

            // Uses the same back-stack replacement as for articles, without the source and replay
            // arguments.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, reviewFragment, reviewFragment.getClass().getSimpleName())
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            MainActivity.showError(R.string.internet_connection_error, getView());
            feedItemProgressBar.setVisibility(View.GONE);
            selectedItemPosition = -1;
        }
    }

    @Override
    public void onFailure(Call<ReviewContent> call, Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        if(!getUserVisibleHint()) {
            return;
        }
        feedItemProgressBar.setVisibility(View.GONE);
        selectedItemPosition = -1;
        MainActivity.showError(R.string.internet_connection_error, getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a detail screen clears the selection so that any row can be opened again.
        selectedItemPosition = -1;
        ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(toolbar != null) {
            // The toolbar title is the first entry of the navigation drawer list.
            toolbar.setTitle(getResources().getStringArray(R.array.nav_drawer_items)[0]);
        }
        // The network callbacks use the visible hint to decide whether their results may still
        // change the UI.
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        // From now on, onViewCreated treats the fragment as already set up.
        isFirstOpen = false;
        // Pending work is cancelled and the video is stopped before the fragment leaves the
        // screen. The progress bar is null if no row was ever tapped.
        if(youTubeExtractor != null) {
            youTubeExtractor.cancelExtracting();
        }
        if(feedItemProgressBar != null) {
            feedItemProgressBar.setVisibility(View.GONE);
        }
        stopVideoPlayback();
        setUserVisibleHint(false);
        super.onPause();
    }

    /**
     * Does nothing when no video is selected. Otherwise it stops playback, detaches the listeners
     * and controller set in onItemClicked, and restores the row's image and text.
     */
    private void stopVideoPlayback() {
        if(selectedVideoView == null) {
            return;
        }

        if(selectedVideoView.isPlaying()) {
            selectedVideoView.stopPlayback();
        }
        selectedVideoView.setOnPreparedListener(null);
        selectedVideoView.setOnCompletionListener(null);
        selectedVideoView.setMediaController(null);

        // Cleared before the layout switch so that later calls return early.
        selectedVideoView = null;

        setVideoViewVisibility(false);

        // Resetting the position lets the same row be tapped again.
        selectedItemPosition = -1;
    }

    /**
     * Switches the tapped row between its video container and its static content. Passing true
     * shows only the video container; passing false restores the image, shadow, title, type label
     * and arrow.
     */
    private void setVideoViewVisibility(final boolean isVisible) {
        FrameLayout videoViewFragmentContainer = itemViewHolder.itemView.findViewById(R.id.feedVideoViewFragmentContainer);
        ImageView feedItemImage = itemViewHolder.itemView.findViewById(R.id.feedItemImage);
        View feedItemShadow = itemViewHolder.itemView.findViewById(R.id.feedItemShadow);
        RobotoTextView feedItemTitle = itemViewHolder.itemView.findViewById(R.id.feedItemTitle);
        RobotoTextView feedItemType = itemViewHolder.itemView.findViewById(R.id.feedItemType);
        ImageView feedSubCategoryArrow = itemViewHolder.itemView.findViewById(R.id.feedSubCategoryArrow);

        videoViewFragmentContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        feedItemImage.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        feedItemShadow.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        feedItemTitle.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        feedItemType.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        feedSubCategoryArrow.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a map from day number to feed item out of a JSON object whose member names are day
     * numbers. For example, members "0" and "1" give keys 0 and 1. Any field missing from a member
     * falls back to 0 or an empty string. A member name that is not an integer throws
     * NumberFormatException, and a member value that is not an object also throws.
     */
    private Map<Integer, FeedItem> getReplayFeedItems(String replayFeedItemsJson) {
        Map<Integer, FeedItem> items = new HashMap<>();

        JsonObject object = Json.parse(replayFeedItemsJson).asObject();
        for(JsonObject.Member member: object) {
            String memberName = member.getName();
            JsonObject memberObject = member.getValue().asObject();

            int id = memberObject.getInt("id", 0);
            String title = memberObject.getString("title", "");
            String subCategoryTitle = memberObject.getString("categoryTitle", "");
            String date = memberObject.getString("date", "");
            String pictureUrl = memberObject.getString("pictureUrl", "");
            String url = memberObject.getString("url", "");
            int node = memberObject.getInt("node", 0);
            String type = memberObject.getString("type", "");
            String author = memberObject.getString("author", "");
            String profession = memberObject.getString("profession", "");
            String location = memberObject.getString("location", "");
            String thumbnailUrl = memberObject.getString("thumbnailUrl", "");
            String videoUrl = memberObject.getString("videoUrl", "");
            int viewCount = memberObject.getInt("viewCount", 0);
            int commentCount = memberObject.getInt("commentCount", 0);

            FeedItem feedItem = new FeedItem(id, title, subCategoryTitle, date, pictureUrl, url, node, type, author, profession, location, thumbnailUrl, videoUrl, viewCount, commentCount);

            // If two member names parse to the same number, such as "1" and "01", the later member
            // replaces the earlier one.
            items.put(Integer.valueOf(memberName), feedItem);
        }
        return items;
    }
}
