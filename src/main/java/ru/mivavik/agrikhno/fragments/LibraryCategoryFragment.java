/*
 * Shows one library category as swipeable subcategory tabs, reading the category id, title and
 * starting tab from the fragment arguments. The pager adapter loads its data and reports back
 * through a callback. That callback attaches the tab strip, selects the starting tab and hides the
 * progress bar, and it shows an error first when the returned message id is positive.
 */
package ru.mivavik.agrikhno.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import ru.mivavik.agrikhno.adapter.LibraryCategoryPagerAdapter;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.view.DefaultSlidingTabLayout;

public class LibraryCategoryFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.library_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment expects arguments. Without them, the calls below throw.
        Bundle bundle = getArguments();

        ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(toolbar != null) {
            toolbar.setTitle(bundle.getString("categoryTitle"));
        }

        final ViewPager viewPager = view.findViewById(R.id.libraryCategoryViewPager);
        // If the pager already has an adapter, nothing more is set up, so the data is not loaded
        // again.
        if(viewPager.getAdapter() != null) return;

        final int categoryId = bundle.getInt("categoryId");
        final int viewPagerSelectedItem = bundle.getInt("selectedSubCategory");

        viewPager.setAdapter(new LibraryCategoryPagerAdapter(getChildFragmentManager(), categoryId, new LoadDataCallBack() {
            @Override
            public void dataIsLoaded(int errorMessage) {
                // A positive value is a string resource id for an error, and 0 or less means
                // success. The tabs are set up in both cases.
                if(errorMessage > 0) {
                    MainActivity.showError(errorMessage, LibraryCategoryFragment.this.getView());
                }
                final DefaultSlidingTabLayout slidingTabLayout = view.findViewById(R.id.libraryCategorySlidingTabs);
                slidingTabLayout.setViewPager(viewPager);
                viewPager.setCurrentItem(viewPagerSelectedItem);

                MaterialProgressBar libraryProgressBar = view.findViewById(R.id.libraryCategoryProgressBar);
                libraryProgressBar.setVisibility(View.GONE);
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visible hint is raised while the fragment is resumed and lowered again in onPause.
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        setUserVisibleHint(false);
        super.onPause();
    }
}
