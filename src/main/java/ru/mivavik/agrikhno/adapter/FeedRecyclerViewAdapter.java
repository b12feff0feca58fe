/*
 * Shows a mixed feed of articles, videos, reviews and video reviews in one card layout, choosing
 * for each item which views show and what text and image fill them. The item's type string drives
 * every choice in onBindViewHolder. setItems swaps the whole list and redraws. Holders are
 * recycled across types, so each bind sets visibility, background and image for its item before
 * filling them.
 */
package ru.mivavik.agrikhno.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.FeedItem;

public class FeedRecyclerViewAdapter extends RecyclerView.Adapter<FeedRecyclerViewAdapter.ViewHolder> {

    private List<FeedItem> feedItems = new ArrayList<>();
    /**
     * Maps a feed type to its Russian label; a type that is not listed gets null here.
     */
    private final Map<String, String> feedTypeMap = new HashMap<String, String>() {{
            put("article", "Статья");
            put("video", "Видео");
            put("review", "Отзыв");
            put("videoReview", "Видео отзыв");
        }};

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FeedItem feedItem = feedItems.get(position);
        String feedItemType = feedItem.getType();
        // getType() must not be null, because equals is called on it.
        boolean isArticle = feedItemType.equals("article");
        boolean isVideo = feedItemType.equals("video");
        boolean isReview = feedItemType.equals("review");
        boolean isVideoReview = feedItemType.equals("videoReview");
        // Example: a review gets a title and a shadow but no thumbnail or category; a video gets a
        // thumbnail but no title and no shadow; an article shows its category and its picture.
        boolean isTitleAvailable = isReview || isVideoReview;
        boolean isThumbnailAvailable = isVideoReview || isVideo;
        holder.feedItemType.setText(feedTypeMap.get(feedItemType));
        holder.feedItemTitle.setVisibility(isTitleAvailable ? View.VISIBLE : View.GONE);
        holder.feedItemTitle.setText(isTitleAvailable ? feedItem.getTitle() : "");
        holder.reviewItemShadow.setVisibility(isArticle || isVideo ? View.GONE : View.VISIBLE);
        holder.feedItemCategoryTitle.setVisibility(isArticle ? View.VISIBLE : View.GONE);
        holder.feedItemCategoryTitle.setText(isArticle ? feedItem.getCategoryTitle() : "");
        // Both branches set the background, the arrow selector here or null below, so a recycled
        // holder never keeps the background of another type.
        if (!isThumbnailAvailable) {
            holder.descriptionTitleLayout.setBackgroundResource(R.drawable.article_card_list_arrow_selector);
        }
        // Reviews show the author and profession on two lines, and the date and location joined by
        // one space.
        if (isTitleAvailable) {
            String descriptionAboutAuthor = String.format("%s\n%s", feedItem.getAuthor(), feedItem.getProfession());
            String dateAndLocation = String.format("%s %s", feedItem.getDate(), feedItem.getLocation());
            holder.feedItemDescription.setText(descriptionAboutAuthor);
            holder.feedItemDate.setText(dateAndLocation);
        }
        if (isArticle) {
            holder.feedItemDescription.setText(feedItem.getTitle());
        }
        // Articles and videos show the title as the description, and the date alone.
        if (isArticle || isVideo) {
            holder.feedItemDate.setText(feedItem.getDate());
            holder.feedItemDescription.setText(feedItem.getTitle());
        }
        // A recycled holder drops the previous item's picture and any load still running for it.
        Picasso.get().cancelRequest(holder.feedItemImage);
        holder.feedItemImage.setImageDrawable(null);
        // Video types clear the background and load the thumbnail, while other types load the
        // picture; an empty or null path loads nothing and leaves the image cleared.
        if (isThumbnailAvailable) {
            holder.descriptionTitleLayout.setBackground(null);
            if (!TextUtils.isEmpty(feedItem.getThumbnailUrl())) {
                Picasso.get()
                        .load("https://www.svp-library.example/" + feedItem.getThumbnailUrl())
                        .into(holder.feedItemImage);
            }
        } else {
            if (!TextUtils.isEmpty(feedItem.getPictureUrl())) {
                Picasso.get()
                        .load("https://www.svp-library.example/" + feedItem.getPictureUrl())
                        .into(holder.feedItemImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    /**
     * No range check: pos must be a valid index.
     */
    public FeedItem getItem(int pos) {
        return feedItems.get(pos);
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    /**
     * Replaces the list reference instead of copying it and redraws every row; getFeedItems then
     * returns that same list.
     */
    public void setItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView feedItemImage;
        RobotoTextView feedItemTitle;
        RobotoTextView feedItemDate;
        RobotoTextView feedItemDescription;
        RobotoTextView feedItemType;
        RobotoTextView feedItemCategoryTitle;
        View reviewItemShadow;
        LinearLayout descriptionTitleLayout;

        public ViewHolder(View view) {
            super(view);
            feedItemImage = (ImageView) view.findViewById(R.id.feedItemImage);
            feedItemTitle = (RobotoTextView) view.findViewById(R.id.feedItemTitle);
            feedItemDate = (RobotoTextView) view.findViewById(R.id.feedItemDate);
            feedItemDescription = (RobotoTextView) view.findViewById(R.id.feedItemDescription);
            feedItemType = (RobotoTextView) view.findViewById(R.id.feedItemType);
            feedItemCategoryTitle = (RobotoTextView) view.findViewById(R.id.feedItemCategoryTitle);
            reviewItemShadow = view.findViewById(R.id.feedItemShadow);
            descriptionTitleLayout = (LinearLayout) view.findViewById(R.id.feedItemDescriptionTitleLayout);
        }
    }
}
