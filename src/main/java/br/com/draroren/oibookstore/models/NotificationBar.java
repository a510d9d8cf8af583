package br.com.draroren.oibookstore.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import br.com.draroren.oibookstore.R;

/**
 * This is a helper class to customize the handling of the notification bar.
 * It allows to create and update a notification of type message or progress.
 */
public final class NotificationBar {

    /** Constant tag. */
    private static final String TAG = "NotificationBar";
    
    /** Notification manager */
    private final NotificationManager mNotificationManager;
    
    /** Application context */
    private final Context mContext;
    
    /** Notification instance */
    private Notification mNotification;
    
    /** Notification instnace */
    private static NotificationBar INSTANCE = null;
    
    /** Notification types */
    public static final int NOTIFICATION_TYPE_MESSAGE = 0;
    /**
     * The type decides the layout built in createNotification and which update overload accepts
     * calls.
     */
    public static final int NOTIFICATION_TYPE_PROGRESS = 1;        
    
    /** Notification ID */
    private static final int NOTIFICATION_ID = 1;
    
    /** Notification Type */
    private int mType;

    /** Empty intent */
    private final static Intent EMPTY_INTENT = new Intent();
    
    /**
     * Return the instance of this Singleton class. 
     * Creates one if there is no one yet.
     * @param context Application context
     * @return The reference to the default instance. */
    public synchronized static NotificationBar getInstance(Context context) {
        // The constructor is also public, so other instances can exist. All of them post under the
        // same NOTIFICATION_ID and replace each other's notification.
        if (INSTANCE == null) {
            INSTANCE = new NotificationBar(context);
        }
        return INSTANCE;        
    }

    /**
     * Default constructor of thie class.
     * @param context Application context used to access the notification manager.
     */
    public NotificationBar(Context context) {
        // Store the context
        mContext = context;
        
        // Gets a reference to the NotificationManager 
        mNotificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Create a new Notification.
     * @param type Type of notification Message or Progress
     * @param iconResource Resource of the image to be displayed. 
     * @param appName Name of the application to be displayed in the ticker line.
     * @return New instance of Notification.
     */
    public Notification createNotification(int type, int iconResource, String appName) {
        // Save the type 
        mType = type;
        
        // Cancel the previous notification
        mNotificationManager.cancel(NOTIFICATION_ID);
        
        // Creating a new notification
        mNotification = new Notification(iconResource, appName, System.currentTimeMillis());
        
        // Setting up the type
        switch(mType) {
            // A message notification disappears once the user taps it.
            case NOTIFICATION_TYPE_MESSAGE: {
                // Make this notification auto-cancelable.
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;
            } case NOTIFICATION_TYPE_PROGRESS: {
                // NO_CLEAR keeps the user from dismissing it while progress runs. ONLY_ALERT_ONCE
                // keeps repeated notify calls for each progress step from alerting again.
                mNotification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE);
                mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.progress_bar_notification);
                // Progress is a percentage against a max of 100, starting at 0 as a determinate
                // bar (false means not indeterminate).
                mNotification.contentView.setProgressBar(R.id.status_progress, 100 /* Max */, 0 /* Progress */, false);
                break;
            } default: {
              /* Unknown type */
            }
        }
        
        // Nothing is posted until an update call. For a type other than the two constants, both
        // update methods reject every call.
        return mNotification;
    }
    
    /**
     * Updates the specifieds notification values and changes the fields in the 
     * notification content area view.
     * @param title A CharSequence for the Notification panel, it can be null.
     * @param text A CharSequence for the Notification panel, it can be null as well.
     * @param intent The Intent to launch when the user clicks the expanded notification.
     * It can be null.
     */
    public void update(String title , String text , Intent intent) {
        // Verify the type of the notification
        if (mType == NOTIFICATION_TYPE_MESSAGE) {
            if (intent != null) {
                mNotification.setLatestEventInfo(mContext, title, text, PendingIntent.getActivity(mContext, 0, intent, 0));
            } else {
                // EMPTY_INTENT supplies a content intent when the caller passes none.
                mNotification.setLatestEventInfo(mContext, title, text, PendingIntent.getActivity(mContext, 0, EMPTY_INTENT, 0));
            }
            
            // Cancel the previous notification
            mNotificationManager.cancel(NOTIFICATION_ID);
            
            // Notify
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        } else {
            Log.e(TAG, "DBG - Wrong type of notification update. Current type is Message.");
        }        
    }
    
    /**
     * Updates the specifieds notification values and changes the progress bar value.
     * @param title A CharSequence for the Notification panel, it can be null.
     * @param progress Progress value.
     * @param iconResource Resource for the icon, ignored if not positive.
     * @param intent The Intent to launch when the user clicks the expanded notification.
     * It can be null.
     */
    public void update(String title , int progress, int iconResource , Intent intent) {
        // Verify the type of the notification
        if (mType == NOTIFICATION_TYPE_PROGRESS) {
            // Update progress bar
            mNotification.contentView.setTextViewText(R.id.title, title);
            // Progress is read against 100, so 45 fills 45% of the bar. Values are passed on
            // without clamping.
            mNotification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);                
            
            // Update intent
            if (intent == null) {
                // Unlike the message path, no cancel precedes notify here, so the same entry is
                // updated in place on every progress step.
                mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, EMPTY_INTENT, 0);
            } else {
                mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            }
            
            // Update the notification icon
            if (iconResource > 0) {
                // Zero or negative values keep the current icon.
                mNotification.icon = iconResource;
            }
            
            // Notify
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        } else {
            Log.e(TAG, "DBG - Wrong type of notification update. Current type is Progress."); 
        }
    }

    /**
     * This removes whatever is posted under the shared id. The type and mNotification are kept, so
     * a later update posts it again.
     */
    public void clear() {
        mNotificationManager.cancel(NOTIFICATION_ID) ;        
    }
}
