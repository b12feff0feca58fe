/*
 * Builds one page for each subcategory of a library category, with tabs titled from the
 * subcategories. The constructor requests the category from the API at once. Until the response
 * arrives the pager has no pages; a non-empty subcategory list then replaces the empty one and
 * triggers a redraw. The outcome of the request, response or failure, is reported through
 * LoadDataCallBack.
 */
package ru.mivavik.agrikhno.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.LibraryCategory;
import ru.mivavik.agrikhno.model.LibrarySubcategory;
import ru.mivavik.agrikhno.service.LibraryService;

public class LibraryCategoryPagerAdapter extends FragmentStatePagerAdapter implements Callback<LibraryCategory> {
    private List<LibrarySubcategory> librarySubcategoryList;
    private final LoadDataCallBack loadDataCallBack;

    public LibraryCategoryPagerAdapter(FragmentManager fm, int libraryCategoryId, LoadDataCallBack loadDataCallBack) {
        // Only the fragment of the visible page is resumed; the others go no further than started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        librarySubcategoryList = new ArrayList<>();
        this.loadDataCallBack = loadDataCallBack;

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.svp-library.example/v1/")
                .callbackExecutor(new Executor() {
                    // Posting to the main looper keeps onResponse and its notify call on the UI
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        LibraryService libraryService = retrofit.create(LibraryService.class);
        Call<LibraryCategory> call = libraryService.getLibraryCategory(libraryCategoryId);
        call.enqueue(this);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call asks the subcategory for a new fragment; the state adapter saves and restores
        // page state around it.
        return librarySubcategoryList.get(position).createFragment();
    }

    @Override
    public int getCount() {
        return librarySubcategoryList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return librarySubcategoryList.get(position).getTitle();
    }

    @Override
    public void onResponse(Call<LibraryCategory> call, Response<LibraryCategory> response) {
        // An error status, a missing body or an empty list leaves the current pages unchanged.
        if (response.isSuccessful() && response.body() != null && response.body().getLibrarySubcategoryList().size() > 0) {
            librarySubcategoryList = response.body().getLibrarySubcategoryList();
            notifyDataSetChanged();
        }
        // Code 0 is sent whenever a response arrives, whatever its HTTP status; only onFailure
        // passes the error string id.
        loadDataCallBack.dataIsLoaded(0);
    }

    @Override
    public void onFailure(Call<LibraryCategory> call, Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }
}
