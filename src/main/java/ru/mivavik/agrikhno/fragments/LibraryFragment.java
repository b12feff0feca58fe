/*
 * Shows the library's category list and opens a category screen when a row is tapped.
 * onViewCreated builds the adapter once, giving it shared preferences and a callback that reports
 * a positive error code and hides the progress bar. A tap first checks connectivity, then reads
 * the category at that position. It replaces the fragment container with a LibraryCategoryFragment
 * that carries the category's id and title and subcategory index 0, and adds it to the back stack.
 * onResume sets the toolbar title and the visible hint, and onPause clears the hint.
 */
package ru.mivavik.agrikhno.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import ru.mivavik.agrikhno.MainActivity;
import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LibraryRecyclerViewAdapter;
import ru.mivavik.agrikhno.adapter.LoadDataCallBack;
import ru.mivavik.agrikhno.model.LibraryCategory;
import ru.mivavik.agrikhno.support.ItemClickSupport;

public class LibraryFragment extends Fragment implements ItemClickSupport.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Tags crash reports with this fragment's class name so they show which screen was open.
        FirebaseCrashlytics
                .getInstance()
                .setCustomKey("fragment_name", getClass().getSimpleName());
        return inflater.inflate(R.layout.library_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.library_recycler_view);
        // If the RecyclerView already has an adapter, all setup is skipped, so no second adapter
        // or click support is attached.
        if (recyclerView.getAdapter()!=null) return;
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        LibraryRecyclerViewAdapter adapter = new LibraryRecyclerViewAdapter(
                PreferenceManager.getDefaultSharedPreferences(getActivity()),
                getActivity(),
                new LoadDataCallBack() {
                    @Override
                    public void dataIsLoaded(int errorCode) {
                        // Only positive codes count as errors; zero or a negative code just hides
                        // the progress bar.
                        if (errorCode > 0) {
                            MainActivity.showError(errorCode, getView());
                        }
                        // The callback can arrive after the fragment is detached; getActivity() is
                        // then null and the progress bar lookup is skipped.
                        if (getActivity() != null) {
                            MaterialProgressBar progressBar = getActivity().findViewById(R.id.libraryProgressBar);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
        );
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this);
    }

    /**
     * Returns true while the active network is connected or connecting, and false when there is no
     * active network; it needs an attached activity, since getActivity() is dereferenced.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        if (!isOnline()) {
            MainActivity.showError(R.string.internet_connection_error, getView());
            return;
        }
        LibraryCategory category = ((LibraryRecyclerViewAdapter) recyclerView.getAdapter()).getItemBy(position);
        // getItemBy can return null for a position, and the tap is then ignored.
        if (category == null) return;
        LibraryCategoryFragment fragment = new LibraryCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", category.getId());
        // The category screen opens on its first subcategory.
        bundle.putInt("selectedSubCategory", 0);
        bundle.putString("categoryTitle", category.getTitle());
        fragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Back returns to this list because of the back stack entry.
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title is the second entry of the navigation drawer items array.
            actionBar.setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
        }
        // The visible hint is true only between onResume and onPause.
        setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        setUserVisibleHint(false);
        super.onPause();
    }

}
