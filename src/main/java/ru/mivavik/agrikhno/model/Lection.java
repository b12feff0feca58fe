/*
 * Carries one timetable lecture as a Parcel. It writes the title string and then the start as a
 * long, and the Parcel constructor that CREATOR calls reads them back in that order.
 */
package ru.mivavik.agrikhno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A lecture of the timetable: its title and its start, in seconds since the epoch.
 */
public class Lection implements Parcelable {

    private String title;
    /**
     * Written and read with writeLong/readLong, so the full 64-bit value survives the Parcel. APIs
     * that expect milliseconds need it multiplied by 1000, e.g. 1600000000 becomes 1600000000000.
     */
    private long date;

    public Lection() {
    }

    protected Lection(Parcel in) {
        title = in.readString();
        date = in.readLong();
    }

    public static final Creator<Lection> CREATOR = new Creator<Lection>() {
        @Override
        public Lection createFromParcel(Parcel in) {
            return new Lection(in);
        }

        @Override
        public Lection[] newArray(int size) {
            return new Lection[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public long getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(date);
    }
}
