/*
 * Runs the video-blog screen: a tabbed ViewPager of categories plus a video player that takes
 * their place on screen while a clip plays. playVideo passes a YouTube id to YouTubeExtractor, and
 * on success the resulting URI is set on the TextureVideoView. onPrepared then starts playback,
 * expands the player container, collapses the tabs and reports true through
 * MainActivityContainer.videoPlayerEvent. The close menu item, onCompletion and onPause all end in
 * closePlayer, which collapses the player, hides the close item and reports false. Player
 * listeners are attached in onResume and detached in onPause, and the host activity must implement
 * MainActivityContainer, which onAttach enforces.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.adapter.VideoBlogPagerAdapter;
import ru.mivavik.agrikhno.support.YouTubeExtractor;
import ru.mivavik.agrikhno.view.DefaultSlidingTabLayout;
import ru.mivavik.agrikhno.view.TextureVideoView;
import ru.mivavik.agrikhno.view.VideoControllerView;

/**
 * Receives the player's prepared and completion callbacks itself, and lets other code toggle the
 * close menu item through the listener interface.
 */
public class VideoBlogFragment extends Fragment implements VideoBlogCloseButtonMenuItemEventListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Registered for callbacks in onResume and unregistered in onPause; it is stopped on close, on
     * pause and before each new URI.
     */
    private TextureVideoView videoView;
    /**
     * Its height is switched between zero and WRAP_CONTENT to hide or show the player; its parent
     * must use LinearLayout params.
     */
    private FrameLayout videoViewFragmentContainer;
    /**
     * Stays null until onCreateOptionsMenu runs, so setCloseButtonMenuItemVisibility ignores calls
     * made before then.
     */
    private MenuItem closeButtonMenuItem;
    private MainActivityContainer mainActivityContainer;
    /**
     * Holds the extractor of the most recent playVideo call; each new call replaces it, and only
     * that one can be cancelled.
     */
    private YouTubeExtractor extractor;
    /**
     * The list item's progress bar, stored only when extraction succeeds so that onPrepared can
     * hide it once playback begins.
     */
    private MaterialProgressBar itemProgressBar;
    /**
     * Null until the category data has loaded, so setVideoViewVisibility resizes the tabs only
     * after that.
     */
    private DefaultSlidingTabLayout vbCategorySlidingTabs;

    public VideoBlogFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to portrait, and setHasOptionsMenu makes the framework call
        // onCreateOptionsMenu for this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //показываем собственное меню
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Tags Crashlytics reports with the class name of the fragment that was showing.
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", this.getClass().getSimpleName());
        return inflater.inflate(R.layout.video_blog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Brings the action bar back if it is hidden when this view is created.
        if (supportActionBar != null && ! supportActionBar.isShowing()) {
            //вернем видимость панели инструментов
            supportActionBar.show();
        }
        videoViewFragmentContainer = (FrameLayout) view.findViewById(R.id.videoViewFragmentContainer);
        videoView = (TextureVideoView) view.findViewById(R.id.vbVideoView);
        //настройка отображения фрагментов во вкладках
        final ViewPager videoBlogCategoryViewPager = (ViewPager) view.findViewById(R.id.vbCategoryViewPager);
        // The adapter calls dataIsLoaded with an error string id once the category data has
        // arrived; the tabs are wired only inside this callback.
        videoBlogCategoryViewPager.setAdapter(new VideoBlogPagerAdapter(getChildFragmentManager(), new LoadDataCallBack() {
            @Override
            public void dataIsLoaded(int errorStringId) {
                // onResume sets this hint to true and onPause sets it to false, so a callback that
                // arrives while paused does nothing and the progress bar stays up.
                if (! getUserVisibleHint()) {
                    //если фрагмент скрыт от взгляда пользователя, то ничего не делаем
                    return;
                }
                // A positive value is a string resource id for the error; even after an error the
                // tabs are still wired and the progress bar is removed.
                if (errorStringId > 0) {
                    MainActivity.showError(errorStringId, view);
                }
                //добавление обработчика к вкладкам
                vbCategorySlidingTabs = (DefaultSlidingTabLayout) view.findViewById(R.id.vbCategorySlidingTabs);
                vbCategorySlidingTabs.setViewPager(videoBlogCategoryViewPager);
                // Starts with the player collapsed and the tabs at full height.
                setVideoViewVisibility(false);
                //убрать полосу загрузки
                MaterialProgressBar vbCategoryProgressBar = (MaterialProgressBar) view.findViewById(R.id.vbCategoryProgressBar);
                vbCategoryProgressBar.setVisibility(View.GONE);
            }
        }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.video_blog_menu, menu);
        // Keeps the item so its visibility can be changed later without a menu rebuild.
        closeButtonMenuItem = menu.findItem(R.id.video_blog_menu_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.video_blog_menu_list:
                videoView.stopPlayback();
                closePlayer();
                // Returning false after handling the close item lets normal menu processing go on.
                return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast enforces the host contract; a failure is logged to Crashlytics and then
            // rethrown with a clearer message.
            mainActivityContainer = (MainActivityContainer) context;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ClassCastException(context.toString()
                    + " must implement MainActivityContainer");
        }
    }

    /**
     * Changes only the layout and the close item; callers either stop playback first (menu,
     * onPause) or playback has already ended (onCompletion).
     */
    private void closePlayer() {
        setVideoViewVisibility(false);
        setCloseButtonMenuItemVisibility(false);
        mainActivityContainer.videoPlayerEvent(false);
    }

    /**
     * Cancels an extraction that is still running without touching the video that is currently
     * playing.
     */
    public void stopExtracting() {
        if (extractor != null) {
            extractor.cancelExtracting();
        }
    }

    /**
     * Cancels any pending extraction before stopping the video, so a late onSuccess cannot set a
     * new URI on a stopped player.
     */
    private void stopPlaying() {
        if (extractor != null) {
            extractor.cancelExtracting();
        }
        videoView.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment visible so that dataIsLoaded goes ahead.
        setUserVisibleHint(true);
        //связывание VideoView слушателей
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        // Each resume creates a new controller bound to this fragment, because onPause clears it.
        videoView.setMediaController(new VideoControllerView(getActivity(), this));
    }

    @Override
    public void onPause() {
        // Order matters: stop work first, then detach listeners so no prepared or completion
        // callback reaches a paused fragment, then reset the layout and the visibility hint before
        // super.
        stopPlaying();
        //отсоединение слушателей от videoView
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setMediaController(null);
        closePlayer();
        setUserVisibleHint(false);
        super.onPause();
    }

    /**
     * Playback is not started here; the extractor's success callback sets the URI, and the clip
     * starts in onPrepared.
     */
    public void playVideo(String youTubeVideoId, final String videoBlogItemTitle, final MaterialProgressBar progressBar) {
        extractor = new YouTubeExtractor(youTubeVideoId);
        extractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
            @Override
            public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {
                // Stops any clip already playing before the source is switched.
                videoView.stopPlayback();
                videoView.setVideoTitle(videoBlogItemTitle);
                videoView.setVideoURI(result.getVideoUri());
                itemProgressBar = progressBar;
            }

            @Override
            public void onFailure(Error error) {
                // Every extraction failure is logged and shown as an internet connection error,
                // whatever the cause.
                FirebaseCrashlytics.getInstance().recordException(error);
                MainActivity.showError(R.string.internet_connection_error, getView());
            }
        });
    }

    @Override
    public void setCloseButtonMenuItemVisibility(boolean status) {
        if (closeButtonMenuItem != null) {
            closeButtonMenuItem.setVisible(status);
        }
    }

    /**
     * Shares the space between player and tabs: true gives player WRAP_CONTENT, tabs height 0 and
     * toolbar scroll flags off; false gives player height 0, tabs WRAP_CONTENT and scroll flags
     * on.
     */
    private void setVideoViewVisibility(boolean isVisible) {
        // Toolbar scrolling is turned off while the player is visible.
        mainActivityContainer.setToolbarScrollFlagsEnabled(!isVisible);
        if (isVisible) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoViewFragmentContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            videoViewFragmentContainer.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoViewFragmentContainer.getLayoutParams();
            layoutParams.height = 0;
            videoViewFragmentContainer.setLayoutParams(layoutParams);
        }
        //отображение/скрытие вкладок с позиции их размера
        if (vbCategorySlidingTabs != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vbCategorySlidingTabs.getLayoutParams();
            layoutParams.height = isVisible ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            vbCategorySlidingTabs.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Keeps the screen awake and gives the player focus before it starts.
        videoView.setKeepScreenOn(true);
        videoView.requestFocus();
        videoView.start();
        // The layout change and the activity event are posted to the view's queue, so they run
        // after this callback returns.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                setVideoViewVisibility(true);
                mainActivityContainer.videoPlayerEvent(true);
                // Null when no item progress bar was stored for this clip.
                if (itemProgressBar != null) {
                    itemProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished clip closes the player the same way the close item does.
        closePlayer();
    }

}
