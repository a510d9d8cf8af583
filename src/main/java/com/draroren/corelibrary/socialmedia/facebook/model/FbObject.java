package com.draroren.corelibrary.socialmedia.facebook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Facebook graph object (a friend of the user) with its id and name. It is Parcelable, so a
 * list of them travels in an Intent.
 */
public class FbObject implements Parcelable {

    private final String mId;
    private final String mName;

    public FbObject(String id, String name) {
        mId = id;
        mName = name;
    }

    private FbObject(Parcel in) {
        mId = in.readString();
        mName = in.readString();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
    }

    @Override
    public String toString() {
        return "FbObject [id=" + mId + ", name=" + mName + "]";
    }

    public static final Parcelable.Creator<FbObject> CREATOR = new Parcelable.Creator<FbObject>() {
        @Override
        public FbObject createFromParcel(Parcel in) {
            return new FbObject(in);
        }

        @Override
        public FbObject[] newArray(int size) {
            return new FbObject[size];
        }
    };
}
