/*
 * Shows the question feeds as tabs in a ViewPager fed by QAPagerAdapter, starting with no category
 * filter, and sets the screen title from drawer entry 4.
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
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.QAPagerAdapter;
import ru.mivavik.agrikhno.view.DefaultSlidingTabLayout;

/**
 * Questions and answers: one tab per feed (new, popular, unanswered), over all categories.
 */
public class QuestionsAndAnswersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.questions_and_answers_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ViewPager viewPager = view.findViewById(R.id.qaViewPager);
        // The adapter calls this back once loading is done, whatever errorMessage holds. Only then
        // are the tabs bound to the pager and the progress bar hidden.
        QAPagerAdapter adapter = new QAPagerAdapter(getChildFragmentManager(), errorMessage -> {
            DefaultSlidingTabLayout slidingTabs = view.findViewById(R.id.qaSlidingTabs);
            slidingTabs.setViewPager(viewPager);
            MaterialProgressBar progressBar = view.findViewById(R.id.qaProgressBar);
            progressBar.setVisibility(View.GONE);
        });
        viewPager.setAdapter(adapter);
        // Category 0: no category filter.
        adapter.loadData(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Index 4 is this screen's drawer entry, matching case 4 in MainActivity.displayView.
            // It is set on every resume, so the title comes back after Back returns from a screen
            // that changed it.
            actionBar.setTitle(getResources().getStringArray(R.array.nav_drawer_items)[4]);
        }
    }
}
