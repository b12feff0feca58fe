/*
 * Lists related articles as rows with one title each, binding each item's title into the row's
 * text view; the list is kept as given and items are read by position.
 */
package ru.mivavik.agrikhno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.widget.RobotoTextView;

import java.util.List;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.ReadMoreArticleItem;

public class ArticleReadMoreRecyclerViewAdapter extends RecyclerView.Adapter<ArticleReadMoreRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, so changes to the caller's list show only after the caller notifies the
     * adapter.
     */
    private List<ReadMoreArticleItem> articleItemReadMoreItems;

    public ArticleReadMoreRecyclerViewAdapter(List<ReadMoreArticleItem> items) {
        articleItemReadMoreItems = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated with attachToRoot false, because RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_read_more_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ReadMoreArticleItem articleItemReadMoreItem = articleItemReadMoreItems.get(position);
        holder.articleTitle.setText(articleItemReadMoreItem.getTitle());
    }

    /**
     * No range check: pos must be between 0 and getItemCount() - 1, or List.get throws.
     */
    public ReadMoreArticleItem getItem(int pos) {
        return articleItemReadMoreItems.get(pos);
    }

    @Override
    public int getItemCount() {
        return articleItemReadMoreItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RobotoTextView articleTitle;

        public ViewHolder(View view) {
            super(view);
            articleTitle = (RobotoTextView) view.findViewById(R.id.articleReadMoreItemTextView);
        }
    }
}
