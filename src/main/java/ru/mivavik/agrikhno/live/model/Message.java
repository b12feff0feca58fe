/*
 * Carries one record through Java serialization or an Android Parcel: boxed string, number and
 * Boolean fields, a nested list of the same type, a list of UserInfo entries, and one int and
 * seven boolean fields. writeToParcel and the Parcel constructor must handle fields in the same
 * order, and the framework rebuilds an instance through CREATOR. equals and hashCode use only the
 * ten boxed fields, so the two lists, the int and the flags never affect equality.
 */
package ru.mivavik.agrikhno.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Message implements Serializable, Parcelable{
    
    private String sId;
    
    /**
     * Boxed, so null is a separate state from 0; equals, hashCode and the parcel all keep the two
     * apart.
     */
    private Long recid;
    
    private String uN;
    
    private String msg;
    
    private String style;
    
    private Integer uCnt;
    
    private Long cmCnt;
    
    private Boolean approved;
    
    private Boolean ms;
    
    private Long uId;
    
    /**
     * Written with writeList, so each element is tagged by type, and read back with Message's
     * class loader; not part of equals or hashCode.
     */
    private ArrayList<Message> mL;

    /**
     * Written with writeTypedList and read back through UserInfo.CREATOR, so elements are stored
     * untagged; not part of equals or hashCode.
     */
    private ArrayList<UserInfo> uiL;
    
    /**
     * This int and the boolean fields below are never written to the parcel, so an instance
     * rebuilt by CREATOR has 0 and false here; Java serialization does keep them.
     */
    private int r;
    
    private boolean ce;

    private boolean f;

    private boolean cex;

    private boolean mex;

    private boolean men;

    private boolean im;

    private boolean imd;

    public ArrayList<Message> getmL() {
        return mL;
    }

    public void setmL(ArrayList<Message> mL) {
        this.mL = mL;
    }

    public ArrayList<UserInfo> getUiL() {
        return uiL;
    }

    public void setUiL(ArrayList<UserInfo> uiL) {
        this.uiL = uiL;
    }

    public Long getRecid() {
        return recid;
    }

    public void setRecid(Long recid) {
        this.recid = recid;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public String getuN() {
        return uN;
    }

    public void setuN(String uN) {
        this.uN = uN;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Integer getuCnt() {
        return uCnt;
    }

    public void setuCnt(Integer uCnt) {
        this.uCnt = uCnt;
    }

    public Long getCmCnt() {
        return cmCnt;
    }

    public void setCmCnt(Long cmCnt) {
        this.cmCnt = cmCnt;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public Boolean getMs() {
        return ms;
    }

    public void setMs(Boolean ms) {
        this.ms = ms;
    }

    public Long getuId() {
        return uId;
    }

    public void setuId(Long uId) {
        this.uId = uId;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public boolean isCe() {
        return ce;
    }

    public void setCe(boolean ce) {
        this.ce = ce;
    }

    public boolean isF() {
        return f;
    }

    public void setF(boolean f) {
        this.f = f;
    }

    public boolean isCex() {
        return cex;
    }

    public void setCex(boolean cex) {
        this.cex = cex;
    }

    public boolean isMex() {
        return mex;
    }

    public void setMex(boolean mex) {
        this.mex = mex;
    }

    public boolean isMen() {
        return men;
    }

    public void setMen(boolean men) {
        this.men = men;
    }

    public boolean isIm() {
        return im;
    }

    public void setIm(boolean im) {
        this.im = im;
    }

    public boolean isImd() {
        return imd;
    }

    public void setImd(boolean imd) {
        this.imd = imd;
    }

    /**
     * Compares the ten boxed fields with null-safe checks, treating two nulls as equal; the
     * getClass() test means a subclass instance is never equal to a plain Message.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        if (sId != null ? !sId.equals(message.sId) : message.sId != null) return false;
        if (recid != null ? !recid.equals(message.recid) : message.recid != null) return false;
        if (uN != null ? !uN.equals(message.uN) : message.uN != null) return false;
        if (msg != null ? !msg.equals(message.msg) : message.msg != null) return false;
        if (style != null ? !style.equals(message.style) : message.style != null) return false;
        if (uCnt != null ? !uCnt.equals(message.uCnt) : message.uCnt != null) return false;
        if (cmCnt != null ? !cmCnt.equals(message.cmCnt) : message.cmCnt != null)
            return false;
        if (approved != null ? !approved.equals(message.approved) : message.approved != null) return false;
        if (ms != null ? !ms.equals(message.ms) : message.ms != null) return false;
        return uId != null ? uId.equals(message.uId) : message.uId == null;
    }

    /**
     * Combines the same ten fields as equals with the 31 multiplier, counting null as 0, so equal
     * messages hash alike. Example: with only uId = 5 set, result stays 0 at every step and the
     * last step gives 31*0 + 5 = 5.
     */
    @Override
    public int hashCode() {
        int result = sId != null ? sId.hashCode() : 0;
        result = 31 * result + (recid != null ? recid.hashCode() : 0);
        result = 31 * result + (uN != null ? uN.hashCode() : 0);
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (uCnt != null ? uCnt.hashCode() : 0);
        result = 31 * result + (cmCnt != null ? cmCnt.hashCode() : 0);
        result = 31 * result + (approved != null ? approved.hashCode() : 0);
        result = 31 * result + (ms != null ? ms.hashCode() : 0);
        result = 31 * result + (uId != null ? uId.hashCode() : 0);
        return result;
    }

    /**
     * Prints the ten equality fields plus imd; the lists and the other flags are left out.
     */
    @Override
    public String toString() {
        return "Message{" +
                "sId='" + sId + '\'' +
                ", recid=" + recid +
                ", uN='" + uN + '\'' +
                ", msg='" + msg + '\'' +
                ", style='" + style + '\'' +
                ", uCnt=" + uCnt +
                ", cmCnt=" + cmCnt +
                ", approved=" + approved +
                ", ms=" + ms +
                ", uId=" + uId +
                ", imd=" + imd +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format: the Parcel constructor reads the same twelve entries in the
     * same sequence, so adding or moving a field means changing both. writeValue, unlike writeLong
     * or writeInt, stores a type tag and so keeps null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sId);
        dest.writeValue(this.recid);
        dest.writeString(this.uN);
        dest.writeString(this.msg);
        dest.writeString(this.style);
        dest.writeValue(this.uCnt);
        dest.writeValue(this.cmCnt);
        dest.writeValue(this.approved);
        dest.writeValue(this.ms);
        dest.writeValue(this.uId);
        dest.writeList(this.mL);
        dest.writeTypedList(this.uiL);
    }

    /**
     * Used by callers that build an instance and fill it through the setters.
     */
    public Message() {
    }

    /**
     * The casts match the boxed types that writeValue stored; a null written there comes back as
     * null.
     */
    protected Message(Parcel in) {
        this.sId = in.readString();
        this.recid = (Long) in.readValue(Long.class.getClassLoader());
        this.uN = in.readString();
        this.msg = in.readString();
        this.style = in.readString();
        this.uCnt = (Integer) in.readValue(Integer.class.getClassLoader());
        this.cmCnt = (Long) in.readValue(Long.class.getClassLoader());
        this.approved = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ms = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.uId = (Long) in.readValue(Long.class.getClassLoader());
        // Allocated first because readList fills an existing list rather than returning one.
        this.mL = new ArrayList<Message>();
        in.readList(this.mL, Message.class.getClassLoader());
        this.uiL = in.createTypedArrayList(UserInfo.CREATOR);
    }

    /**
     * The framework finds this public static field by name when unparceling a Message, and
     * readList uses it for each element of mL.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
