package ru.mivavik.agrikhno.model;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import ru.mivavik.agrikhno.fragments.LibrarySubcategoryArticleListFragment;

/**
 * A subcategory of the library: its title, how many articles it holds, and the first of them.
 */
public class LibrarySubcategory {

    private int id;
    private String title;
    private String articleCount;
    @JsonProperty
    private ArrayList<ArticleItem> articles = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArticleCount() {
        return articleCount;
    }

    /** The page that lists this subcategory's articles, starting with those it already holds. */
    public Fragment createFragment() {
        return LibrarySubcategoryArticleListFragment.newInstance(id, new ArrayList<>(articles));
    }
}
