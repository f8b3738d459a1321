/*
 * Holds one publication's id, name, logo and location as read from the server list, and makes it
 * Parcelable so it can travel in an Intent or Bundle. Every field is final and set once in the
 * constructor.
 */
package com.calvabex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One publication of the group, as listed by the feed server's publication list.
 */
public class Paper implements Parcelable {
    private final int mId;
    private final String mName;
    private final String mLogo;
    private final double mLatitude;
    private final double mLongitude;

    public Paper(int id, String name, String logo, double latitude, double longitude) {
        mId = id;
        mName = name;
        mLogo = logo;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (int, string, string, double,
     * double). Changing one order without the other would put values into the wrong fields.
     */
    private Paper(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readDouble(), in.readDouble());
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getLogo() {
        return mLogo;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mLogo);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances and arrays when
     * unparcelling.
     */
    public static final Creator<Paper> CREATOR = new Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };
}
