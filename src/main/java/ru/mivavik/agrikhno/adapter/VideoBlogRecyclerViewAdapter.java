/*
 * Shows one category's video blog items as cards and grows the list a page at a time. The list
 * given to the constructor is kept and appended to in place, so the caller and the adapter share
 * the same items. Nothing is fetched at construction; each loadMore call asks the service for the
 * fixed category, offset by the current item count. The response comes back on the main thread, is
 * appended with a range-insert notification, and then the LoadDataCallBack gets 0 or the
 * connection-error resource. Binding fills each card from the item at its position, including a
 * thumbnail loaded by Picasso.
 */
package ru.mivavik.agrikhno.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.VideoBlogItem;
import ru.mivavik.agrikhno.service.VideoBlogService;

public class VideoBlogRecyclerViewAdapter extends RecyclerView.Adapter<VideoBlogRecyclerViewAdapter.ViewHolder> implements Callback<List<VideoBlogItem>> {
    private final List<VideoBlogItem> videoBlogItems;
    private final int vbCategoryId;

    private LoadDataCallBack loadDataCallBack;
    private VideoBlogService videoBlogService;

    /**
     * videoBlogItems must be mutable, since addItems appends to it. The Retrofit service is built
     * once here and reused by every loadMore.
     */
    public VideoBlogRecyclerViewAdapter(int vbCategoryId, List<VideoBlogItem> videoBlogItems, LoadDataCallBack loadDataCallBack) {
        this.videoBlogItems = videoBlogItems;
        this.vbCategoryId = vbCategoryId;
        this.loadDataCallBack = loadDataCallBack;

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.videoblog.example/v1/")
                // Deliver Retrofit callbacks on the main thread
                .callbackExecutor(new Executor() {
                    // Callbacks are posted to the main looper, so addItems can notify the
                    // RecyclerView from the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        videoBlogService = retrofit.create(VideoBlogService.class);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the card's layout params but leaves
        // adding the view to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_blog_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        VideoBlogItem videoBlogItem = videoBlogItems.get(position);
        holder.videoBlogItemTitle.setText(videoBlogItem.getTitle());
        holder.videoBlogItemDate.setText(videoBlogItem.getDate());
        // If the count is an int, setText would treat it as a string resource id, so it is
        // converted to text first.
        holder.videoBlogItemCommentCount.setText(String.valueOf(videoBlogItem.getCommentCount()));
        holder.videoBlogItemViewCount.setText(String.valueOf(videoBlogItem.getViewCount()));
        // The relative thumbnail path is appended to the site root. Picasso loads it
        // asynchronously, and into() cancels any earlier load for the same recycled ImageView.
        Picasso.get().load("https://www.videoblog.example/" + videoBlogItem.getVideoThumbnailUrl()).into(holder.videoThumbnail);
    }

    @Override
    public int getItemCount() {
        return videoBlogItems.size();
    }

    private void addItems(List<VideoBlogItem> newItems) {
        videoBlogItems.addAll(newItems);
        // The start of the new range is the old size. For example, with 10 items and 5 new ones,
        // the size becomes 15 and positions 10 to 14 are inserted.
        notifyItemRangeInserted(videoBlogItems.size() - newItems.size(), newItems.size());
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView videoThumbnail;
        RobotoTextView videoBlogItemTitle;
        RobotoTextView videoBlogItemDate;
        RobotoTextView videoBlogItemCommentCount;
        RobotoTextView videoBlogItemViewCount;

        public ViewHolder(View itemView) {
            super(itemView);
            videoThumbnail = itemView.findViewById(R.id.videoBlogItemPicture);
            videoBlogItemTitle = itemView.findViewById(R.id.videoBlogItemTitle);
            videoBlogItemDate = itemView.findViewById(R.id.videoBlogItemDate);
            videoBlogItemCommentCount = itemView.findViewById(R.id.videoBlogItemCommentCount);
            videoBlogItemViewCount = itemView.findViewById(R.id.videoBlogItemViewCount);
        }
    }

    public VideoBlogItem getItem(int index) {
        // Reads straight from the shared list, so the index must be below getItemCount.
        return videoBlogItems.get(index);
    }

    @Override
    public void onResponse(@NonNull Call<List<VideoBlogItem>> call, @NonNull Response<List<VideoBlogItem>> response) {
        // An empty or unsuccessful page adds nothing; the caller is told 0, meaning no error, for
        // an empty page and the error message for an unsuccessful one.
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            addItems(response.body());
        }
        loadDataCallBack.dataIsLoaded(response.isSuccessful() ? 0 : R.string.internet_connection_error);
    }

    @Override
    public void onFailure(@NonNull Call<List<VideoBlogItem>> call, @NonNull Throwable t) {
        // The failure is logged and the caller gets the same error resource as an unsuccessful
        // response.
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

    // Requests the next page, offset by the number of items already loaded
    public void loadMore() {
        // The offset is read when the call is made. Two loadMore calls made before a response
        // arrives send the same offset, for example 20 after 20 items.
        videoBlogService.getVideoBlogItemsBy(vbCategoryId, getItemCount()).enqueue(this);
    }
}
