/*
 * Builds the sent-mail view, shows its progress bar and starts a MailThread in mode 0 with
 * position 0.
 */
package com.welnevik.codevo.mailservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sent-mail list that syncs as soon as it is shown.
 */
public class FragmentLoadOutBox extends FragmentOutBox {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        view.findViewById(R.id.OutBox_progressBar).setVisibility(View.VISIBLE);
        // Mode 0, the same mode the inbox load uses; mode 1 is the delete path.
        new MailThread(getActivity(), 0, 0).execute();
        return view;
    }
}
