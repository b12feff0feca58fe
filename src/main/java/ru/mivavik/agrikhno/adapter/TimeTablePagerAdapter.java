/*
 * Builds timetable pager pages from lecture groups fetched once from the portal API, one fragment
 * per group titled with the group's title. The request is sent from the constructor, so the pager
 * starts empty and fills only when the reply arrives on the main thread. A non-empty successful
 * reply replaces the list and refreshes the pager, and other outcomes report the connection error
 * string to the LoadDataCallBack. No other method here sends another request.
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
import ru.mivavik.agrikhno.model.LectionGroup;
import ru.mivavik.agrikhno.service.TimeTableService;

public class TimeTablePagerAdapter extends FragmentStatePagerAdapter implements Callback<List<LectionGroup>> {

    private final LoadDataCallBack loadDataCallBack;
    /**
     * Starts empty and is replaced, not appended to, when data arrives.
     */
    private List<LectionGroup> lectionGroupList = new ArrayList<>();

    public TimeTablePagerAdapter(FragmentManager fm, LoadDataCallBack loadDataCallBack) {
        super(fm);

        this.loadDataCallBack = loadDataCallBack;

        // Callbacks are posted to the main looper so notifyDataSetChanged runs on the UI thread.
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

        // The service is kept only as a local, since the single request is sent right here.
        final TimeTableService timeTableService = retrofit.create(TimeTableService.class);
        Call <List<LectionGroup>> call = timeTableService.getTimeTable();
        call.enqueue(this);
    }

    @Override
    public Fragment getItem(int position) {
        return lectionGroupList.get(position).createFragment();
    }

    @Override
    public int getCount() {
        return lectionGroupList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return lectionGroupList.get(position).getTitle();
    }

    @Override
    public void onResponse(Call<List<LectionGroup>> call, Response<List<LectionGroup>> response) {
        // An empty list counts as an error here, unlike in the paged feed adapters.
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            lectionGroupList = response.body();

            notifyDataSetChanged();

            loadDataCallBack.dataIsLoaded(0);
        } else {
            loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
        }
    }

    @Override
    public void onFailure(Call<List<LectionGroup>> call, Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

}
