/*
 * Sends one plain-text message on a background thread. doInBackground sets SMTP-over-SSL
 * properties, reads the stored login and password, then builds and sends the message.
 * onPostExecute then shows a toast with the outcome on the UI thread. Start it with execute() from
 * the UI thread.
 */
package com.welnevik.codevo.mailservice;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one message over SMTP from the signed-in account, then says whether it went.
 */
public class MailSend extends AsyncTask<Void, Void, Boolean> {

    private String body, subject, address;
    private Context context;

    public MailSend(String body, String subject, String address, Context context) {
        this.body = body;
        this.subject = subject;
        this.address = address;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // These go into the JVM-wide System properties, and getDefaultInstance returns the one
        // default Session of the process, which is built on the first call with the properties
        // object it was given then.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", "smtp.gmail.com");
        // SSL from the first byte on port 465, not a STARTTLS upgrade.
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "465");
        Session session = Session.getDefaultInstance(props, null);
        String login = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(FragmentSignIn.SIGNIN_LOGIN, null);
        // With no stored password, the static FragmentSignIn.sSignInPass is used.
        String pass = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(FragmentSignIn.SIGNIN_PASS, FragmentSignIn.sSignInPass);

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(login));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message, login, pass);
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        Toast.makeText(context, sent ? R.string.mail_sent : R.string.Network_Error, Toast.LENGTH_SHORT).show();
    }
}
