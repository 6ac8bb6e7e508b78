/*
 * Shows a compose form. Each tap of the send button passes the current body, subject, address and
 * the activity to a new MailSend and executes it.
 */
package com.welnevik.codevo.mailservice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FragmentSend extends Fragment {
    private TextView tvAddress , tvSubject;
    private EditText MailBody;
    Button btnSend;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup parent,
                              Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_send, parent, false);

        btnSend = (Button) v.findViewById(R.id.buttonSendOut);
        tvAddress = (TextView) v.findViewById(R.id.addressOut);
        tvSubject = (TextView) v.findViewById(R.id.subjectOut);
        MailBody = (EditText) v.findViewById(R.id.MailBodyOut);

        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field texts are read at the moment of the click, in the order body, subject,
                // address.
                MailSend send = new MailSend(MailBody.getText().toString(), tvSubject.getText().toString(), tvAddress.getText().toString(), getActivity());

                send.execute();
            }
        });

        return v;

    }
}
