/*
 * Fetches the video blog categories once, from the constructor, with an asynchronous Retrofit
 * call, and shows one pager page per category. The callbacks run on the main looper. Until a
 * response arrives the list is empty, so getCount is 0 and the pager shows no pages. A successful,
 * non-empty body replaces the list, and notifyDataSetChanged makes the pager build each page from
 * the category's createFragment and getPageTitle. The LoadDataCallBack is called once per request:
 * with 0 after any response, or with the connection-error string resource after a network failure,
 * which is also recorded to Crashlytics.
 */
package ru.mivavik.agrikhno.adapter;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import ru.mivavik.agrikhno.model.VideoBlogCategory;
import ru.mivavik.agrikhno.service.VideoBlogService;

public class VideoBlogPagerAdapter extends FragmentStatePagerAdapter implements Callback<List<VideoBlogCategory>> {
    private List<VideoBlogCategory> videoBlogCategories = new ArrayList<>();
    private final LoadDataCallBack loadDataCallBack;

    public VideoBlogPagerAdapter(FragmentManager fragmentManager, LoadDataCallBack loadDataCallBack) {
        super(fragmentManager);
        this.loadDataCallBack = loadDataCallBack;

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.videoblog.example/v1/")
                // Deliver Retrofit callbacks on the main thread
                .callbackExecutor(new Executor() {
                    // The handler is bound to the main looper, so onResponse can call
                    // notifyDataSetChanged, which the pager requires on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        VideoBlogService videoBlogService = retrofit.create(VideoBlogService.class);
        // The request starts as soon as the adapter is built, and this adapter receives the result
        // as the Retrofit callback.
        videoBlogService.getVideoBlogCategories().enqueue(this);
    }

    @Override
    public Fragment getItem(int position) {
        return videoBlogCategories.get(position).createFragment();
    }

    @Override
    public int getCount() {
        return videoBlogCategories.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return videoBlogCategories.get(position).getTitle();
    }

    @Override
    public void onResponse(@NonNull Call<List<VideoBlogCategory>> call, @NonNull Response<List<VideoBlogCategory>> response) {
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            // The list is replaced, not merged. An empty or unsuccessful body keeps the previous
            // list, so positions stay below its size.
            videoBlogCategories = response.body();
            notifyDataSetChanged();
        }
        // 0 is passed for every response, successful or not. Only onFailure passes an error
        // message.
        loadDataCallBack.dataIsLoaded(0);
    }

    @Override
    public void onFailure(@NonNull Call<List<VideoBlogCategory>> call, @NonNull Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }
}
