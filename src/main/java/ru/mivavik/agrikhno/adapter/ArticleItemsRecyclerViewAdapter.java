/*
 * Shows a growing list of library articles as cards and fetches further pages from the library
 * API. The caller's list is shown and extended in place. Each loadMoreBy call asks for the
 * articles of one subcategory, starting at the current item count. The response handlers append
 * the page and then report through LoadDataCallBack. The photo settings are read from
 * SharedPreferences once, in the constructor, and decide both the card layout and whether pictures
 * load, so a settings change needs a new adapter.
 */
package ru.mivavik.agrikhno.adapter;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import ru.mivavik.agrikhno.model.ArticleItem;
import ru.mivavik.agrikhno.service.LibraryService;

/**
 * Acts as the Retrofit callback for its own page requests, so every response lands in onResponse
 * or onFailure below.
 */
public class ArticleItemsRecyclerViewAdapter extends RecyclerView.Adapter<ArticleItemsRecyclerViewAdapter.ViewHolder> implements Callback<List<ArticleItem>> {
    private final List<ArticleItem> articleItemList;
    private final LibraryService libraryService;
    private final LoadDataCallBack loadDataCallBack;

    private boolean articlesPhotoIsEnabled;
    private boolean articlesBigPhotoIsEnabled;

    public ArticleItemsRecyclerViewAdapter(List<ArticleItem> items, SharedPreferences sharedPreferences, LoadDataCallBack loadDataCallBack) {
        articleItemList = items;
        articlesPhotoIsEnabled = sharedPreferences.getBoolean("articles_photo_is_enabled", true);
        articlesBigPhotoIsEnabled = sharedPreferences.getBoolean("articles_big_photo_is_enabled", false);
        this.loadDataCallBack = loadDataCallBack;

        // Callbacks are posted to the main looper, so list changes and notify calls run on the UI
        // thread.
        libraryService = new Retrofit.Builder()
                .baseUrl("https://api.svp-library.example/v1/")
                .callbackExecutor(new Executor() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(LibraryService.class);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With photos off, the no-photo card is used whatever the big-photo flag says; with photos
        // on, the flag picks the big or the small card.
        if (articlesPhotoIsEnabled) {
            if (articlesBigPhotoIsEnabled) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_article_list_card_item_big_photo, parent, false);
                return new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_article_list_card_item_small_photo, parent, false);
                return new ViewHolder(view);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_article_list_card_item_no_photo, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ArticleItem articleItem = articleItemList.get(position);
        holder.descriptionTitle.setText(articleItem.getTitle());
        holder.articleDate.setText(articleItem.getDate());
        // Pictures are requested only when photos are on; the item's picture path is appended to
        // the site root.
        if (articlesPhotoIsEnabled) {
            Picasso.get()
                    .load("https://www.svp-library.example/" + articleItem.getPictureUrl())
                    .into(holder.articleImage);
        }
    }

    @Override
    public int getItemCount() {
        return articleItemList.size();
    }

    /**
     * Appends after the existing items and announces only the new range: with 20 items and a page
     * of 10, the list grows to 30 and positions 20 to 29 are inserted.
     */
    private void addItems(List<ArticleItem> items) {
        articleItemList.addAll(items);
        notifyItemRangeInserted(articleItemList.size() - items.size(), items.size());
    }

    /**
     * Returns null instead of throwing for a position at or past the end; a negative position
     * still reaches List.get.
     */
    public ArticleItem getItem(int pos) {
        if (articleItemList.size() > pos) {
            return articleItemList.get(pos);
        } else {
            return null;
        }
    }

    /**
     * The item count is the offset, so with 30 articles shown the request starts at 30, and the
     * page is appended when it arrives.
     */
    public void loadMoreBy(int librarySubcategoryId) {
        Call<List<ArticleItem>> call = libraryService.getLibrarySubcategoryArticles(librarySubcategoryId, getItemCount());
        call.enqueue(this);
    }

    @Override
    public void onResponse(Call<List<ArticleItem>> call, Response<List<ArticleItem>> response) {
        // An empty or missing body adds nothing, yet the callback below still runs, so the caller
        // learns that loading ended.
        if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
            addItems(response.body());
        }
        // Code 0 means no error; a failed page, like onFailure, passes a string resource id instead.
        loadDataCallBack.dataIsLoaded(response.isSuccessful() ? 0 : R.string.internet_connection_error);
    }

    @Override
    public void onFailure(Call<List<ArticleItem>> call, Throwable t) {
        // Network and parsing failures are recorded to Crashlytics before the caller is told.
        FirebaseCrashlytics.getInstance().recordException(t);
        loadDataCallBack.dataIsLoaded(R.string.internet_connection_error);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView articleImage;
        RobotoTextView descriptionTitle;
        RobotoTextView articleDate;

        public ViewHolder(View view) {
            super(view);
            articleImage = (ImageView) view.findViewById(R.id.article_image);
            descriptionTitle = (RobotoTextView) view.findViewById(R.id.description_title);
            articleDate = (RobotoTextView) view.findViewById(R.id.article_date);
        }
    }
}
