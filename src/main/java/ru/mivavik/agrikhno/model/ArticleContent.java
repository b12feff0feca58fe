/*
 * Holds one article for display and lets it travel between Android components as a Parcel. The
 * Parcel constructor and writeToParcel() handle the same eleven scalar fields and then the
 * read-more list, in one fixed order. CREATOR rebuilds the object through that constructor. The
 * getters only read, and within this class only the Parcel constructor assigns the fields.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole article: its header (category, subcategory, picture, title, date, author, counts), its
 * HTML and the articles offered to read next.
 */
public class ArticleContent implements Parcelable {

    private int id;
    private String url;
    private String title;
    private String date;
    private String category;
    private String subCategory;
    private String pictureUrl;
    private String author;
    private String articleHtml;
    private int commentCount;
    private int viewCount;
    /**
     * Starts as an empty list, so getReadMore() on an object built with the no-argument
     * constructor gives a list rather than null.
     */
    private List<ReadMoreArticleItem> readMore = new ArrayList<>();

    public ArticleContent() {
    }

    /**
     * Reads values back in exactly the order writeToParcel() wrote them. Ints and strings carry no
     * tags in a Parcel, so adding, removing or moving a field on one side alone shifts every later
     * value into the wrong field.
     */
    protected ArticleContent(Parcel in) {
        id = in.readInt();
        url = in.readString();
        title = in.readString();
        date = in.readString();
        category = in.readString();
        subCategory = in.readString();
        pictureUrl = in.readString();
        author = in.readString();
        articleHtml = in.readString();
        commentCount = in.readInt();
        viewCount = in.readInt();
        // Replaces the default empty list with a new ArrayList of items rebuilt by
        // ReadMoreArticleItem.CREATOR. A list that was written as null comes back as null.
        readMore = in.createTypedArrayList(ReadMoreArticleItem.CREATOR);
    }

    public static final Creator<ArticleContent> CREATOR = new Creator<ArticleContent>() {
        @Override
        public ArticleContent createFromParcel(Parcel in) {
            return new ArticleContent(in);
        }

        @Override
        public ArticleContent[] newArray(int size) {
            return new ArticleContent[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getCategory() {
        return category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getArticleHtml() {
        return articleHtml;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public List<ReadMoreArticleItem> getReadMore() {
        return readMore;
    }

    @Override
    public int describeContents() {
        // Zero because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(category);
        dest.writeString(subCategory);
        dest.writeString(pictureUrl);
        dest.writeString(author);
        dest.writeString(articleHtml);
        dest.writeInt(commentCount);
        dest.writeInt(viewCount);
        // Written last and read last. writeTypedList() has each item write itself through its own
        // writeToParcel().
        dest.writeTypedList(readMore);
    }
}
