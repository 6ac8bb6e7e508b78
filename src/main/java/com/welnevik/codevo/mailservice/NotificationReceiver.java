/*
 * Posts the Notification carried in the new-mail broadcast under the id in its REQUEST_CODE extra,
 * but only while the ordered broadcast still has RESULT_OK.
 */
package com.welnevik.codevo.mailservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver of PollService's new-mail broadcast: posts its notification unless a receiver
 * before it (a VisibleFragment on screen) cancelled the result.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver ahead of this one sets RESULT_CANCELED to stop the post.
        if (getResultCode() != Activity.RESULT_OK) return;

        // A missing extra gives id 0; a later post with the same id replaces the one shown.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        Notification notification = (Notification) intent.getParcelableExtra("NOTIFICATION");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, notification);
    }
}
