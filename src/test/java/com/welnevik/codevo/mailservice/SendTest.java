/*
 * Checks the send screen of Activity_app, reached through drawer position 0 after signing in,
 * against the GreenMail SMTP server held by MailServer. The send helper fills in address, subject
 * and body, presses send and calls MailServer.idle. AsyncTask work runs inline, so the message and
 * its toast are complete when the helper returns. The tests then read the result from the
 * GreenMail mailboxes and from ShadowToast.
 */
package com.welnevik.codevo.mailservice;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The send screen of Activity_app sending over the stand-in's SMTP. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private MailServer server;
    private Activity_app activity;

    @Before
    public void setUp() {
        server = new MailServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MailServer.signIn(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(Activity_app.class);
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(0);
        MailServer.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call sets all three fields anew, so a send never carries over an earlier address or
     * text.
     */
    private void send(String address, String subject, String body) {
        ((EditText) activity.findViewById(R.id.addressOut)).setText(address);
        ((EditText) activity.findViewById(R.id.subjectOut)).setText(subject);
        ((EditText) activity.findViewById(R.id.MailBodyOut)).setText(body);
        activity.findViewById(R.id.buttonSendOut).performClick();
        MailServer.idle();
    }

    @Test
    public void eachPressSendsToItsAddress() throws Exception {
        send("one@first.org", "Привет", "Первое письмо");
        send("two@second.org", "Ответ", "Второе письмо");
        // Only the latest toast is checked. Two successful sends leave mail_sent.
        assertEquals(activity.getString(R.string.mail_sent), ShadowToast.getTextOfLatestToast());

        // Received mail is split by recipient domain. Each send must arrive exactly once in its
        // own domain, with the signed-in login as the sender.
        MimeMessage[] first = server.greenMail.getReceivedMessagesForDomain("first.org");
        assertEquals(1, first.length);
        assertEquals("Привет", first[0].getSubject());
        // For a plain-text message, JavaMail's getContent returns the body as a String.
        assertEquals("Первое письмо", first[0].getContent());
        assertEquals(MailServer.LOGIN, first[0].getFrom()[0].toString());
        MimeMessage[] second = server.greenMail.getReceivedMessagesForDomain("second.org");
        assertEquals(1, second.length);
        assertEquals("Ответ", second[0].getSubject());
    }

    @Test
    public void emptyAddressOrRefusedLoginShowNetworkError() {
        send("", "Тема", "Текст");
        assertEquals(activity.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());

        // Clears the toasts so that the next assertion cannot pass on the toast left by the
        // empty-address send.
        ShadowToast.reset();
        // Replacing the stored password makes the SMTP login fail. The screen reports this with
        // the same Network_Error as an empty address.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(FragmentSignIn.SIGNIN_PASS, "wrong").commit();
        send("one@first.org", "Тема", "Текст");
        assertEquals(activity.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
        // Neither failed send may reach the server, so the total count across all domains stays 0.
        assertEquals(0, server.greenMail.getReceivedMessages().length);
    }
}
