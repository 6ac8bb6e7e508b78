package com.welnevik.codevo.mailservice;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the mail server stand-in, GreenMail on 127.0.0.1 with IMAPS on 993 and SMTPS on
 * 465, one account, ways to fill and read its folders, and to read and drive the mail lists.
 */
final class MailServer {
    static final String LOGIN = "user@example.com";
    static final String PASSWORD = "secret";
    /**
     * The folder that storeSent fills; it is created on first use.
     */
    static final String SENT = "[Gmail]/Отправленные";

    final GreenMail greenMail;
    final GreenMailUser user;

    MailServer() {
        // GreenMail asks for the default Session too: the app's properties must win.
        Session.getDefaultInstance(System.getProperties(), null);
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS)});
        greenMail.start();
        // An account whose login is also its email address, with PASSWORD.
        user = greenMail.setUser(LOGIN, LOGIN, PASSWORD);
    }

    private ImapHostManager folders() {
        return greenMail.getManagers().getImapHostManager();
    }

    void stop() {
        greenMail.stop();
    }

    /** A message sent at minute n, plain text, or multipart when multipart is set, or a lone attachment with no body. */
    static MimeMessage message(int n, String subject, String body, boolean multipart) throws Exception {
        MimeMessage m = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
        m.setFrom("friend" + n + "@example.com");
        m.setRecipients(Message.RecipientType.TO, LOGIN);
        m.setSubject(subject);
        // The sent date is a fixed base plus n minutes, so a higher n is newer: n = 2 is 120000 ms
        // after the base.
        m.setSentDate(new Date(1700000000000L + n * 60000L));
        if (body == null) {
            // No body: the whole message is a one-byte application/octet-stream, with no text
            // part.
            m.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1}, "application/octet-stream")));
        } else if (multipart) {
            MimeBodyPart part = new MimeBodyPart();
            part.setText(body);
            // The text sits in a MimeMultipart holding that single part.
            m.setContent(new MimeMultipart(part));
        } else {
            m.setText(body);
        }
        // saveChanges fills the headers from the content before delivery.
        m.saveChanges();
        return m;
    }

    void deliver(int n, String subject, String body, boolean multipart) throws Exception {
        user.deliver(message(n, subject, body, multipart));
    }

    void storeSent(int n, String subject, String body) throws Exception {
        // Creates the sent folder on the first call and reuses it after.
        MailFolder sent = folders().getFolder(user, SENT);
        (sent != null ? sent : folders().createMailbox(user, SENT)).store(message(n, subject, body, false));
    }

    List<StoredMessage> folder(String name) throws Exception {
        return folders().getFolder(user, name).getMessages();
    }

    /** What a successful sign-in stores. */
    static void signIn(Context context) {
        // commit() writes synchronously, so the login is readable at once by the code under test.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(FragmentSignIn.SIGNIN_LOGIN, LOGIN)
                .putString(FragmentSignIn.SIGNIN_PASS, PASSWORD).commit();
    }

    /** The subjects that a mail list shows, top first. */
    static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, not read from the screen, so rows off screen
            // count too.
            TextView subject = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mail_textView);
            subjects.add(subject.getText().toString());
        }
        return subjects;
    }

    /** Chooses delete_mail in the context menu of the long-pressed row at position. */
    static void deleteRow(Activity_app activity, final int position) {
        // Item id 1 is read as the delete entry; only getMenuInfo is overridden, so the handler
        // finds the row position.
        MenuItem delete = new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // No target view and id 0; only the position is set.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        // FEATURE_CONTEXT_MENU routes the item to the activity's context-item handling.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, delete);
        idle();
    }

    /** A search query, delivered as the platform delivers it to a singleTop activity. */
    static void search(ActivityController<Activity_app> controller, String query) {
        // The activity is paused around newIntent as the platform does; resume lets it act on the
        // query.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).resume();
        idle();
    }

    static int rows(Context context, String table) {
        // Counts every row of the table with an unfiltered query.
        Cursor c = new DBHelper(context).getReadableDatabase().query(table, null, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    static void idle() {
        // Runs all work queued on the main looper, including AsyncTask results and broadcasts
        // delivered to receivers.
        shadowOf(getMainLooper()).idle();
    }
}
