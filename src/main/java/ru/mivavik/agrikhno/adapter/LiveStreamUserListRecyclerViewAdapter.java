/*
 * Lists live stream users by name, drawing each one in one colour when its isF flag is true and in
 * another otherwise. Callers fill the list through getUserInfoList and mark a load in progress
 * with setLoading(true). An observer registered in the constructor clears that flag as soon as an
 * item range insertion is notified, so isLoading can keep a second load from starting.
 */
package ru.mivavik.agrikhno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoTextView;

import java.util.ArrayList;
import java.util.List;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.live.model.UserInfo;

public class LiveStreamUserListRecyclerViewAdapter extends RecyclerView.Adapter<LiveStreamUserListRecyclerViewAdapter.ViewHolder> {
    private int firedUserColor;
    private int basicUserColor;
    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    private volatile boolean loading = false;
    private final List<UserInfo> userInfoList = new ArrayList<>();

    public LiveStreamUserListRecyclerViewAdapter(Context context) {
        firedUserColor = ContextCompat.getColor(context, R.color.preference_list_red_color);
        basicUserColor = ContextCompat.getColor(context, R.color.live_stream_user_list_name_color);
        // Only range insertions clear the flag; notifyDataSetChanged or other change notifications
        // leave it set.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                LiveStreamUserListRecyclerViewAdapter.this.setLoading(false);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_stream_user_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserInfo userInfo = userInfoList.get(position);
        holder.userName.setText(userInfo.getuN());
        // The colour is set in both cases, so a recycled row does not keep the previous user's
        // colour.
        holder.userName.setTextColor((userInfo.isF()) ? firedUserColor : basicUserColor);
    }

    @Override
    public int getItemCount() {
        return userInfoList.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        RobotoTextView userName;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.liveStreamUserListItemUserName);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Returns the backing list itself; changes made through it only show after the caller notifies
     * the adapter.
     */
    public List<UserInfo> getUserInfoList() {
        return userInfoList;
    }
}
