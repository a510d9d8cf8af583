package com.draroren.corelibrary.socialmedia.facebook;

import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;

import java.util.ArrayList;

/**
 * Holds the last friends list read from Facebook (Singleton). FacebookConnector fills it and
 * FacebookActivity reads it when the request is done.
 */
public class FriendsList {

    private static FriendsList INSTANCE;

    /** Null until a friends list has been read. */
    private ArrayList<FbObject> mList;

    public static synchronized FriendsList getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FriendsList();
        }
        return INSTANCE;
    }

    private FriendsList() {
    }

    public synchronized ArrayList<FbObject> getList() {
        return mList;
    }

    public synchronized void setList(ArrayList<FbObject> list) {
        mList = list;
    }
}
