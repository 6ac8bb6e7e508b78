/*
 * Shows one message by filling the MailBodyGet, MailSubjectGet and MailAddressGet fields from the
 * contents, theme and address extras of the hosting activity's intent. The fields are refilled
 * from that intent each time the view is created. A missing extra yields null, which setText shows
 * as empty text.
 */
package com.welnevik.codevo.mailservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class FragmentGetInbox extends Fragment {

    private EditText tvContent;
    private TextView tvHeader;
    private EditText tvTheme;
    private EditText tvAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_get_inbox, parent, false);
        Intent intent = getActivity().getIntent();
        String contents = intent.getStringExtra("contents");
        String theme = intent.getStringExtra("theme");
        String address = intent.getStringExtra("address");
        tvContent = (EditText)v.findViewById(R.id.MailBodyGet);
        tvContent.setText(contents);
        tvTheme = (EditText)v.findViewById(R.id.MailSubjectGet);
        tvTheme.setText(theme);
        tvAddress = (EditText)v.findViewById(R.id.MailAddressGet);
        tvAddress.setText(address);

        return v;
    }
}
