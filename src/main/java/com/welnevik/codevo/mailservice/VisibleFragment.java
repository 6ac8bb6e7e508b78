/*
 * Registers a receiver for PollService.ACTION_SHOW_NOTIFICATION from onResume to onPause. The
 * receiver cancels the ordered broadcast's result, which NotificationReceiver checks before
 * posting.
 */
package com.welnevik.codevo.mailservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

/**
 * While resumed, cancels PollService's new-mail broadcast, so that no notification is posted
 * while the list is on screen.
 */
public abstract class VisibleFragment extends Fragment {

    /**
     * One instance per fragment, so the same object is registered and unregistered.
     */
    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PollService.ACTION_SHOW_NOTIFICATION);
        // Ahead of NotificationReceiver (-999 in the manifest), also where a host reads no
        // manifest priority.
        filter.setPriority(1);
        // Only senders holding PollService.PERM_PRIVATE reach it; a null handler runs onReceive on
        // the main thread.
        getActivity().registerReceiver(mOnShowNotification, filter, PollService.PERM_PRIVATE, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the registration lasts only while the fragment is resumed.
        getActivity().unregisterReceiver(mOnShowNotification);
    }
}
