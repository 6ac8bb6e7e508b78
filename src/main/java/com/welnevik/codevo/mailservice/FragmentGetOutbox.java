/*
 * Fills the MailBodyGetOut and MailSubjectGetOut fields from the contents and theme extras of the
 * hosting activity's intent. The fields are refilled each time the view is created, and a missing
 * extra shows as empty text.
 */
package com.welnevik.codevo.mailservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class FragmentGetOutbox extends Fragment {

    private EditText tvContent;
    private EditText tvTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_get_outbox, parent, false);
        Intent intent = getActivity().getIntent();
        String contents = intent.getStringExtra("contents");
        String theme = intent.getStringExtra("theme");
        String address = intent.getStringExtra("address");
        tvContent = (EditText)v.findViewById(R.id.MailBodyGetOut);
        tvContent.setText(contents);
        tvTheme = (EditText)v.findViewById(R.id.MailSubjectGetOut);
        tvTheme.setText(theme);
        return v;
    }

}
