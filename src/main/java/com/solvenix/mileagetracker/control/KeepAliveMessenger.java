package com.solvenix.mileagetracker.control;

import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.FutureImplementation;

/**
 * Notification-based status messaging. sendMessage posts quietly, while sendBigStyleMessage is
 * meant to add sound and LED emphasis.
 */
public interface KeepAliveMessenger {
    /**
     * provide immediate feedback to the user that the app is running, post a notification with ringtone and led 
     * @param title
     * @param message
     * @param redirectActivity
     */
    @FutureImplementation
    void sendBigStyleMessage(String title, String message, Class<? extends ContentViewActivity> redirectActivity);

    /**
     * create a notification only without sound or emphasis (vibration, etc).  may be silenced by the user.
     * @param title
     * @param message
     * @param redirectActivity
     */
    void sendMessage(String title, String message, Class<? extends ContentViewActivity> redirectActivity);

    /**
     * check the status of the service
     */
    void checkStatus();
}
