/*
 * Carries one read-more link between Android components as a Parcel. It writes the id and then the
 * title, and reads them back in that order.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An article offered under another one to read next: its id and title.
 */
public class ReadMoreArticleItem implements Parcelable {

    private int id;
    private String title;

    public ReadMoreArticleItem() {
    }

    /**
     * ArticleContent reads its read-more list through CREATOR, which calls this for each item.
     * This order must match writeToParcel() here, or every item in that list is rebuilt wrongly.
     */
    protected ReadMoreArticleItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    public static final Creator<ReadMoreArticleItem> CREATOR = new Creator<ReadMoreArticleItem>() {
        @Override
        public ReadMoreArticleItem createFromParcel(Parcel in) {
            return new ReadMoreArticleItem(in);
        }

        @Override
        public ReadMoreArticleItem[] newArray(int size) {
            return new ReadMoreArticleItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }
}
