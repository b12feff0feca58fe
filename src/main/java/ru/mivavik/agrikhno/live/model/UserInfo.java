/*
 * Holds one user entry: a long recid, a string, an int and seven flags, with getters and no
 * setters, so values are fixed once an instance is built. Identity is recid alone, as equals and
 * hashCode ignore every other field. Instances travel either by Java serialization or through a
 * Parcel whose field order the writer and the private constructor share.
 */
package ru.mivavik.agrikhno.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserInfo implements Serializable, Parcelable {

    private long recid;

    private String uN;

    private int r;

    private boolean ce;

    private boolean f;

    private boolean cex;

    private boolean mex;

    private boolean men;

    private boolean im;

    private boolean imd;

    /**
     * Leaves recid at 0, uN null and every flag false.
     */
    public UserInfo() {
    }

    public UserInfo(long recid, String uN, int r, boolean ce, boolean f, boolean cex, boolean mex, boolean men, boolean im, boolean imd) {
        this.recid = recid;
        this.uN = uN;
        this.r = r;
        this.ce = ce;
        this.f = f;
        this.cex = cex;
        this.mex = mex;
        this.men = men;
        this.im = im;
        this.imd = imd;
    }

    public long getRecid() {
        return recid;
    }

    public String getuN() {
        return uN;
    }

    public int getR() {
        return r;
    }

    public boolean isCe() {
        return ce;
    }

    public boolean isF() {
        return f;
    }

    public boolean isCex() {
        return cex;
    }

    public boolean isMex() {
        return mex;
    }

    public boolean isMen() {
        return men;
    }

    public boolean isIm() {
        return im;
    }

    public boolean isImd() {
        return imd;
    }

    /**
     * Two entries with the same recid are equal even when name or flags differ, so a set or map
     * keyed on UserInfo keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserInfo userInfo = (UserInfo) o;

        return recid == userInfo.recid;
    }

    /**
     * Folds the high 32 bits onto the low ones. Example: recid 5 gives 5; recid 4294967297 (2^32 +
     * 1) has 1 in both words, so 1 ^ 1 gives 0.
     */
    @Override
    public int hashCode() {
        return (int) (recid ^ (recid >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeLong(this.recid);
        dest.writeString(this.uN);
        dest.writeInt(this.r);
        // Each flag takes one byte, 1 or 0; the constructor treats any non-zero byte as true.
        dest.writeByte(this.ce ? (byte) 1 : (byte) 0);
        dest.writeByte(this.f ? (byte) 1 : (byte) 0);
        dest.writeByte(this.cex ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mex ? (byte) 1 : (byte) 0);
        dest.writeByte(this.men ? (byte) 1 : (byte) 0);
        dest.writeByte(this.im ? (byte) 1 : (byte) 0);
        dest.writeByte(this.imd ? (byte) 1 : (byte) 0);
    }

    /**
     * Private, so parcels reach it only through CREATOR.
     */
    private UserInfo(Parcel in) {
        this.recid = in.readLong();
        this.uN = in.readString();
        this.r = in.readInt();
        this.ce = in.readByte() != 0;
        this.f = in.readByte() != 0;
        this.cex = in.readByte() != 0;
        this.mex = in.readByte() != 0;
        this.men = in.readByte() != 0;
        this.im = in.readByte() != 0;
        this.imd = in.readByte() != 0;
    }

    /**
     * Public, as the framework looks it up when a bundle or intent is read; Message reads uiL
     * with it too.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
