/*
 * Carries one whole text review between Android components as a Parcel. The constructor that takes
 * a Parcel reads the id and then seven strings in the order writeToParcel() writes them. CREATOR
 * rebuilds objects through that constructor, and the getters only read.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A whole text review: its author's details and picture, and its text (paragraphs split by <br>).
 */
public class ReviewContent implements Parcelable {

    private int id;
    private String title;
    private String author;
    private String profession;
    private String location;
    private String date;
    private String thumbnailUrl;
    /**
     * Kept as raw text with its breaks; nothing in this class splits it into paragraphs.
     */
    private String reviewText;

    public ReviewContent() {
    }

    /**
     * Seven strings follow the id with no marker between them. Swapping two lines here, for
     * example author and profession, silently swaps those values on the rebuilt review.
     */
    protected ReviewContent(Parcel in) {
        id = in.readInt();
        title = in.readString();
        author = in.readString();
        profession = in.readString();
        location = in.readString();
        date = in.readString();
        thumbnailUrl = in.readString();
        reviewText = in.readString();
    }

    public static final Creator<ReviewContent> CREATOR = new Creator<ReviewContent>() {
        @Override
        public ReviewContent createFromParcel(Parcel in) {
            return new ReviewContent(in);
        }

        @Override
        public ReviewContent[] newArray(int size) {
            return new ReviewContent[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getProfession() {
        return profession;
    }

    public String getLocation() {
        return location;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getReviewText() {
        return reviewText;
    }

    @Override
    public int describeContents() {
        // Zero because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract for the Parcel constructor above: id, title,
        // author, profession, location, date, thumbnail, text.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(profession);
        dest.writeString(location);
        dest.writeString(date);
        dest.writeString(thumbnailUrl);
        dest.writeString(reviewText);
    }
}
