/*
 * Holds a library category with its id, title, picture name and subcategory list, all exposed
 * through getters only.
 */
package ru.mivavik.agrikhno.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the library: its title, picture and subcategories.
 */
public class LibraryCategory {

    private int id;
    private String title;
    private String pictureName;
    /**
     * Starts empty, so the getter gives a list, not null, when no subcategories were set.
     */
    private List<LibrarySubcategory> librarySubcategoryList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPictureName() {
        return pictureName;
    }

    public List<LibrarySubcategory> getLibrarySubcategoryList() {
        return librarySubcategoryList;
    }
}
