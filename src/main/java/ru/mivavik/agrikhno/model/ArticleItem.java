/*
 * Carries one list entry between Android components as a Parcel. The constructor that takes a
 * Parcel reads node, title, date and picture address in the order writeToParcel() writes them, and
 * CREATOR calls that constructor.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An article in a list: its node id, title, date and picture.
 */
public class ArticleItem implements Parcelable {

    private int node;
    private String title;
    private String date;
    private String pictureUrl;

    public ArticleItem() {
    }

    /**
     * This read order must stay in step with writeToParcel(). A mismatch, such as reading date
     * before title, swaps those values on the rebuilt item without any error.
     */
    protected ArticleItem(Parcel in) {
        node = in.readInt();
        title = in.readString();
        date = in.readString();
        pictureUrl = in.readString();
    }

    public static final Creator<ArticleItem> CREATOR = new Creator<ArticleItem>() {
        @Override
        public ArticleItem createFromParcel(Parcel in) {
            return new ArticleItem(in);
        }

        @Override
        public ArticleItem[] newArray(int size) {
            return new ArticleItem[size];
        }
    };

    public int getNode() {
        return node;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(node);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(pictureUrl);
    }
}
