/*
 * Carries one review list entry between Android components as a Parcel. writeToParcel() writes the
 * id and then eight strings, and the constructor that CREATOR calls reads them back in the same
 * order. Fields for both kinds of review sit side by side, with reviewType telling which kind the
 * entry is.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A review in a category's list: text ("text") or video ("video"), with its author's details.
 */
public class ReviewItem implements Parcelable {

    private int id;
    private String title;
    private String date;
    private String location;
    private String author;
    private String profession;
    /**
     * Raw type string; nothing here checks that it is one of the two values.
     */
    private String reviewType;
    private String thumbnailUrl;
    /**
     * Read and written for every entry whatever its type, so a text review carries whatever this
     * field holds, null included.
     */
    private String videoUrl;

    public ReviewItem() {
    }

    /**
     * Here date is read before location and author, unlike ReviewContent's order. Each class only
     * has to agree with its own writeToParcel(), so change both methods together.
     */
    protected ReviewItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        date = in.readString();
        location = in.readString();
        author = in.readString();
        profession = in.readString();
        reviewType = in.readString();
        thumbnailUrl = in.readString();
        videoUrl = in.readString();
    }

    public static final Creator<ReviewItem> CREATOR = new Creator<ReviewItem>() {
        @Override
        public ReviewItem createFromParcel(Parcel in) {
            return new ReviewItem(in);
        }

        @Override
        public ReviewItem[] newArray(int size) {
            return new ReviewItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public String getAuthor() {
        return author;
    }

    public String getProfession() {
        return profession;
    }

    public String getReviewType() {
        return reviewType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor's order exactly. An extra field belongs at the same
        // position in both methods.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(location);
        dest.writeString(author);
        dest.writeString(profession);
        dest.writeString(reviewType);
        dest.writeString(thumbnailUrl);
        dest.writeString(videoUrl);
    }
}
