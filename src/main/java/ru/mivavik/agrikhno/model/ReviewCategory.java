/*
 * Mutable category record whose id and item list are handed to ReviewCategoryFragment.newInstance,
 * together with a tab item id supplied by the caller.
 */
package ru.mivavik.agrikhno.model;

import java.util.ArrayList;

import ru.mivavik.agrikhno.fragments.ReviewCategoryFragment;

public class ReviewCategory {
    public int id;
    public String title;
    private ArrayList<ReviewItem> reviewItems;

    /**
     * Reads reviewItems at call time, so setReviewItems must run first or null is passed on; the
     * title never reaches the fragment.
     */
    public ReviewCategoryFragment createFragment(int tabItemId) {
        return ReviewCategoryFragment.newInstance(tabItemId, id, reviewItems);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<ReviewItem> getReviewItems() {
        return reviewItems;
    }

    public void setReviewItems(ArrayList<ReviewItem> reviewItems) {
        this.reviewItems = reviewItems;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
