/*
 * Builds the inbox view, shows the swipe layout's refreshing spinner and starts a mode-0
 * MailThread, so the list syncs without any user gesture.
 */
package com.welnevik.codevo.mailservice;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inbox list that syncs as soon as it is shown, as a swipe does.
 */
public class FragmentLoadMailList extends FragmentMailList {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The spinner is turned on before the task starts, so it is up for the whole sync.
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        ((SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout)).setRefreshing(true);
        new MailThread(getActivity(), 0).execute();
        return view;
    }
}
