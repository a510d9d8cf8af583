package br.com.draroren.oibookstore.socialmedia.facebook;

/**
 * The information published on the user's Facebook wall: the title, the picture, the
 * description and the link of the post, plus the message written on behalf of the user.
 * The app's name for the core library's bean; {@link FacebookConnector} turns it into the
 * parameters of the feed request.
 */
public final class FacebookPost extends com.draroren.corelibrary.socialmedia.facebook.FacebookPost {
}
