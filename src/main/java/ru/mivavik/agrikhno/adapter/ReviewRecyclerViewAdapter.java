/*
 * Shows review cards from a list the caller supplies and fetches more reviews for one category
 * from the portal API. The adapter keeps the caller's list object and appends fetched items to it,
 * so both share one list. loadMore uses the current item count as the offset, and onResponse,
 * which runs on the main thread, appends any non-empty page before reporting 0 or the connection
 * error string to the LoadDataCallBack. Binding fills the text fields, shows video markers only
 * for the "video" type and loads the author image from a path relative to the portal host.
 */
package ru.mivavik.agrikhno.adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import ru.mivavik.agrikhno.model.ReviewItem;
import ru.mivavik.agrikhno.service.ReviewService;

public class ReviewRecyclerViewAdapter extends RecyclerView.Adapter<ReviewRecyclerViewAdapter.ViewHolder> implements Callback<List<ReviewItem>> {

    /**
     * The same List instance the constructor received; growth from onResponse is visible to the
     * caller too.
     */
    private final List<ReviewItem> reviewItems;
    private final int reviewCategoryId;
    private LoadDataCallBack loadDataCallBack;
    private ReviewService reviewService;

    public ReviewRecyclerViewAdapter(int reviewCategoryId, List<ReviewItem> items, LoadDataCallBack loadDataCallBack) {
        this.reviewItems = items;
        this.reviewCategoryId = reviewCategoryId;
        this.loadDataCallBack = loadDataCallBack;

        // Main-looper callback executor, so list changes in onResponse happen on the UI thread.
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

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ReviewItem item = reviewItems.get(position);
        viewHolder.reviewTitle.setText(item.getTitle());

        // Date and location are joined with one space; a null value is formatted as the text
        // "null".
        final String dateLocationString = String.format("%s %s", item.getDate(), item.getLocation());
        viewHolder.reviewDate.setText(dateLocationString);

        // Author and profession go on two lines of the same text view.
        final String authorTitleString = String.format("%s\n%s",item.getAuthor(), item.getProfession());
        viewHolder.reviewAuthorTitle.setText(authorTitleString);

        // The comparison is exact and case-sensitive; any type other than "video" binds as an
        // article-style card.
        final boolean isVideoItem = item.getReviewType().equals("video");
        final int visibility = isVideoItem ? View.VISIBLE : View.GONE;
        viewHolder.reviewVideoType.setVisibility(visibility);
        viewHolder.reviewVideoTypeArrow.setVisibility(visibility);

        // Video cards clear the background, while other cards get the arrow selector. Both
        // branches set a value, so a recycled card never keeps the previous card's background.
        if (isVideoItem) {
            viewHolder.descriptionTitleLayout.setBackground(null);
        } else {
            viewHolder.descriptionTitleLayout.setBackgroundResource(R.drawable.article_card_list_arrow_selector);
        }

        // A recycled card drops the previous review's avatar and any load still running for it.
        Picasso.get().cancelRequest(viewHolder.reviewAuthorAvatar);
        viewHolder.reviewAuthorAvatar.setImageDrawable(null);
        if (!TextUtils.isEmpty(item.getThumbnailUrl())) {
            Picasso.get().load("https://www.portal.example" + item.getThumbnailUrl())
                    .into(viewHolder.reviewAuthorAvatar);
        }
    }

    @Override
    public int getItemCount() {
        return reviewItems.size();
    }

    public ReviewItem getItem(int position) {
        // No bounds check; a position outside the list throws.
        return reviewItems.get(position);
    }

    @Override
    public void onResponse(Call<List<ReviewItem>> call, Response<List<ReviewItem>> response) {
        // Empty or unsuccessful responses leave the list unchanged; an unsuccessful one is reported
        // as an error.
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            final List<ReviewItem> resultList = response.body();
            reviewItems.addAll(resultList);
        }

        // A successful but empty reply reports 0, meaning no error, even though nothing was added.
        loadDataCallBack.dataIsLoaded(response.isSuccessful() ? 0 : R.string.internet_connection_error);
    }

    @Override
    public void onFailure(Call<List<ReviewItem>> call, Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView reviewAuthorAvatar;
        RobotoTextView reviewTitle;
        RobotoTextView reviewDate;
        RobotoTextView reviewAuthorTitle;
        RobotoTextView reviewVideoType;
        ImageView reviewVideoTypeArrow;
        LinearLayout descriptionTitleLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            reviewAuthorAvatar = itemView.findViewById(R.id.reviewAuthorImage);
            reviewTitle = itemView.findViewById(R.id.reviewTitle);
            reviewDate = itemView.findViewById(R.id.reviewDate);
            reviewAuthorTitle = itemView.findViewById(R.id.reviewAuthorTitle);
            reviewVideoType = itemView.findViewById(R.id.reviewVideoType);
            reviewVideoTypeArrow = itemView.findViewById(R.id.reviewSubCategoryArrow);
            descriptionTitleLayout = itemView.findViewById(R.id.reviewDescriptionTitleLayout);
        }
    }

    public void loadMore() {
        // With 15 reviews shown, the next request asks for the category's reviews from offset 15.
        reviewService.getReviewList(reviewCategoryId, this.getItemCount())
                .enqueue(this);
    }

}
