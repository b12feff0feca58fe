/*
 * Carries one video blog entry between Android components as a Parcel. writeToParcel() writes the
 * title, date, both counts, the thumbnail and the video address, and the Parcel constructor that
 * CREATOR calls reads them back in the same order.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of the video blog: its title, date, counts, thumbnail and YouTube address.
 */
public class VideoBlogItem implements Parcelable {

    private String title;
    private String date;
    private int commentCount;
    private int viewCount;
    private String videoThumbnailUrl;
    /**
     * Passed through unchanged; nothing in this class pulls a video id out of it.
     */
    private String videoUrl;

    public VideoBlogItem() {
    }

    /**
     * Reading viewCount before commentCount here would swap the two numbers without any error,
     * since both are untagged ints.
     */
    protected VideoBlogItem(Parcel in) {
        title = in.readString();
        date = in.readString();
        commentCount = in.readInt();
        viewCount = in.readInt();
        videoThumbnailUrl = in.readString();
        videoUrl = in.readString();
    }

    public static final Creator<VideoBlogItem> CREATOR = new Creator<VideoBlogItem>() {
        @Override
        public VideoBlogItem createFromParcel(Parcel in) {
            return new VideoBlogItem(in);
        }

        @Override
        public VideoBlogItem[] newArray(int size) {
            return new VideoBlogItem[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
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
        dest.writeString(title);
        dest.writeString(date);
        dest.writeInt(commentCount);
        dest.writeInt(viewCount);
        dest.writeString(videoThumbnailUrl);
        dest.writeString(videoUrl);
    }
}
