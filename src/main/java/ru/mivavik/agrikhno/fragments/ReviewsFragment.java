/*
 * Shows review categories as pages of a view pager with sliding tabs. onViewCreated gives the
 * pager a ReviewPagerAdapter built on the child fragment manager and starts its load. When the
 * adapter reports back, the tabs are bound to the pager and the progress bar is hidden. A positive
 * error value is shown only while the hint, set in onResume and cleared in onPause, is true.
 */
package ru.mivavik.agrikhno.fragments;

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
import ru.mivavik.agrikhno.adapter.ReviewPagerAdapter;
import ru.mivavik.agrikhno.view.DefaultSlidingTabLayout;

public class ReviewsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        return inflater.inflate(R.layout.reviews_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager reviewCategoryViewPager = view.findViewById(R.id.reviewCategoryViewPager);

        // A pager that already has an adapter is left as it is, so the load does not start twice
        // for it.
        if (reviewCategoryViewPager.getAdapter() != null) {
            return;
        }

        ReviewPagerAdapter reviewPagerAdapter = new ReviewPagerAdapter(getChildFragmentManager(), new LoadDataCallBack() {
            @Override
            public void dataIsLoaded(int errorMessage) {
                // A positive value is shown as an error message, unless the fragment is paused
                // (the hint is cleared in onPause). The tabs and progress bar are still updated
                // either way, so a result that arrives while paused is there on return.
                if (errorMessage > 0 && ReviewsFragment.this.getUserVisibleHint()) {
                    MainActivity.showError(errorMessage, view);
                }

                // Tabs are bound only after the load, so they are built from the pages the adapter
                // holds by then.
                DefaultSlidingTabLayout reviewCategorySlidingTabs = view.findViewById(R.id.reviewCategorySlidingTabs);
                reviewCategorySlidingTabs.setViewPager(reviewCategoryViewPager);

                MaterialProgressBar progressBar = view.findViewById(R.id.reviewCategoryProgressBar);
                progressBar.setVisibility(View.GONE);
            }
        });

        // The adapter is set on the pager before loadData, so the callback binds the tabs to a
        // pager that already has it.
        reviewCategoryViewPager.setAdapter(reviewPagerAdapter);

        reviewPagerAdapter.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar mainActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (mainActionBar != null) {
            mainActionBar.setTitle(getString(R.string.review_appbar_title));
        }

        this.setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        // The hint is cleared before super.onPause, so the error check in the callback sees this
        // fragment as paused.
        this.setUserVisibleHint(false);
        super.onPause();
    }
}
