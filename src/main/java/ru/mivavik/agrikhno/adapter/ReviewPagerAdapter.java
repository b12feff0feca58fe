/*
 * Turns the list of review categories from the portal API into pager pages, one fragment per
 * category titled with the category title. loadData sends a request only while no categories are
 * held, so a second call after a successful load does nothing. A non-empty successful reply
 * replaces the list and refreshes the pager. Unlike the paged feeds, an empty or unsuccessful
 * reply and a network failure all report the connection error string to the LoadDataCallBack.
 */
package ru.mivavik.agrikhno.adapter;

import android.os.Handler;
import android.os.Looper;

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
import ru.mivavik.agrikhno.fragments.ReviewCategoryFragment;
import ru.mivavik.agrikhno.model.ReviewCategory;
import ru.mivavik.agrikhno.service.ReviewService;

public class ReviewPagerAdapter extends FragmentStatePagerAdapter implements Callback<List<ReviewCategory>> {

    /**
     * Starts empty, so the pager shows no pages until a reply arrives. It is replaced by the
     * response list instead of being filled.
     */
    private List<ReviewCategory> reviewCategories = new ArrayList<>();
    private final ReviewService reviewService;
    private final LoadDataCallBack loadDataCallBack;

    public ReviewPagerAdapter(FragmentManager fm, LoadDataCallBack loadDataCallBack) {
        super(fm);
        this.loadDataCallBack = loadDataCallBack;

        // As in the other adapters, callbacks are posted to the main looper so
        // notifyDataSetChanged runs on the UI thread.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.portal.example/v1/")
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        reviewService = retrofit.create(ReviewService.class);
    }

    public void loadData() {
        if (reviewCategories.isEmpty()) {
            final Call<List<ReviewCategory>> call = reviewService.getReviewCategoryList();
            call.enqueue(this);
        }
    }

    @Override
    public ReviewCategoryFragment getItem(int position) {
        // Each category builds its own fragment and is given its page index.
        return reviewCategories.get(position).createFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return reviewCategories.get(position).getTitle();
    }

    @Override
    public int getCount() {
        return reviewCategories.size();
    }

    @Override
    public void onResponse(Call<List<ReviewCategory>> call, Response<List<ReviewCategory>> response) {
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            // The list reference is swapped before notifyDataSetChanged, so the pager reads the
            // new count and titles when it refreshes.
            reviewCategories = response.body();

            notifyDataSetChanged();

            loadDataCallBack.dataIsLoaded(0);
        } else {
            loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
        }
    }

    @Override
    public void onFailure(Call<List<ReviewCategory>> call, Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

}
