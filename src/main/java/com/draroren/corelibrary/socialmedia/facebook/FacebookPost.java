package com.draroren.corelibrary.socialmedia.facebook;

/**
 * The information published on the user's Facebook wall: the title, the picture, the
 * description and the link of the post, plus the message written on behalf of the user.
 * {@link FacebookConnector} turns it into the parameters of the feed or photo request.
 */
public class FacebookPost {
    /** The post title. */
    private String mTitle;
    /** The URL of the picture of the post. */
    private String mImagePath;
    /** The post description. */
    private String mDescription;
    /** The link the post points to. */
    private String mLink;
    /** The message written on behalf of the user. */
    private String mUserMessage;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getUserMessage() {
        return mUserMessage;
    }

    public void setUserMessage(String userMessage) {
        mUserMessage = userMessage;
    }
}
