/*
 * Shows the inbox list and, as soon as its view exists, starts a MailThread in mode 1 for the
 * position stored under DELETE_MESSEGE, with the progress bar on while it runs.
 */
package com.welnevik.codevo.mailservice;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inbox list that deletes on the server the message whose position FragmentMailList stored under
 * DELETE_MESSEGE, then lists the rest.
 */
public class FragmentDeleteMailList extends FragmentMailList {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        view.findViewById(R.id.Mail_progressBar).setVisibility(View.VISIBLE);
        // A missing entry reads as 0, the top row.
        int position = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(DELETE_MESSEGE, 0);
        new MailThread(getActivity(), 1, position).execute();
        return view;
    }
}
