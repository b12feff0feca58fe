/*
 * Mutable category record whose id and item list are handed to
 * VideoBlogCategoryFragment.newInstance; id and title are also public fields, writable without the
 * setters.
 */
package ru.mivavik.agrikhno.model;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.mivavik.agrikhno.fragments.VideoBlogCategoryFragment;

public class VideoBlogCategory {
    public int id;
    public String title;
    private ArrayList<VideoBlogItem> videoBlogItems;

    /**
     * Uses the list held at call time, so setVideoBlogItems must come first or null is passed;
     * unlike ReviewCategory there is no tab id, and the title stays out of the fragment.
     */
    public Fragment createFragment() {
        VideoBlogCategoryFragment fragment = VideoBlogCategoryFragment.newInstance(id, videoBlogItems);
        return fragment;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<VideoBlogItem> getVideoBlogItems() {
        return videoBlogItems;
    }

    public void setVideoBlogItems(ArrayList<VideoBlogItem> videoBlogItems) {
        this.videoBlogItems = videoBlogItems;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
