/*
 * Hosts the timetable tabs: after a connectivity check it attaches a TimeTablePagerAdapter to the
 * ViewPager, and once the adapter reports through LoadDataCallBack it binds the sliding tabs and
 * hides the progress bar. The host activity must implement MainActivityContainer; onAttach stores
 * it, and onResume and onPause use it to switch the toolbar scroll flags. The user visible hint
 * mirrors the resumed state, so load errors are shown only while the fragment is resumed.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.adapter.TimeTablePagerAdapter;
import ru.mivavik.agrikhno.view.DefaultSlidingTabLayout;

public class TimeTableFragment extends Fragment {
    private MainActivityContainer mainActivityContainer;

    public TimeTableFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        return inflater.inflate(R.layout.time_table_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When offline the error is shown and the pager gets no adapter, so the progress bar stays
        // visible and no tabs appear.
        if (!isOnline()) {
            MainActivity.showError(R.string.internet_connection_error, view);
            return;
        }

        final ViewPager timeTableViewPager = view.findViewById(R.id.timeTableViewPager);
        TimeTablePagerAdapter timeTablePagerAdapter = new TimeTablePagerAdapter(getChildFragmentManager(), new LoadDataCallBack() {
            @Override
            public void dataIsLoaded(int errorMsgResId) {
                // The hint is set in onResume and cleared in onPause. A result that arrives while
                // the fragment is not resumed shows no error, but still binds the tabs.
                if (errorMsgResId > 0 && getUserVisibleHint()) {
                    MainActivity.showError(errorMsgResId, view);
                }

                // The tabs are bound only inside the callback, after the adapter has reported, and
                // this happens on error too.
                DefaultSlidingTabLayout timeTableSlidingTabs = view.findViewById(R.id.timeTableSlidingTabs);
                timeTableSlidingTabs.setViewPager(timeTableViewPager);

                MaterialProgressBar timeTableProgressBar = view.findViewById(R.id.timeTableProgressBar);
                timeTableProgressBar.setVisibility(View.GONE);
            }
        });
        timeTableViewPager.setAdapter(timeTablePagerAdapter);
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that is still
        // connecting also counts as offline here.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity parentActivityCasted = (AppCompatActivity) getActivity();
        ActionBar parentActivityActionBar = parentActivityCasted.getSupportActionBar();
        if (parentActivityActionBar != null) {
            // The title is the sixth entry of the navigation drawer array, so reordering that
            // array changes this title.
            parentActivityActionBar.setTitle(getResources().getStringArray(R.array.nav_drawer_items)[5]);
        }
        setUserVisibleHint(true);
        // Scroll flags are enabled only on Lollipop and newer while this screen is resumed;
        // onPause always turns them back on.
        mainActivityContainer.setToolbarScrollFlagsEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void onPause() {
        setUserVisibleHint(false);
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityContainer.
        mainActivityContainer = (MainActivityContainer)context;
    }
}
