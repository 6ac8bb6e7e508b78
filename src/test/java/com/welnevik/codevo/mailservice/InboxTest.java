/*
 * Exercises the inbox of Activity_app against a GreenMail INBOX holding three messages, the second
 * of them multipart. The list is shown newest first, and a swipe syncs new mail. Rows without a
 * subject or body still appear. A tap marks a row read and opens ActivityGetInbox. A context-menu
 * delete removes the message on the server and in the mails table. A search filters the rows until
 * the show-all menu item is chosen. AsyncTask work runs inline, so each sync's result lands only
 * when MailServer.idle() drains the main looper.
 */
package com.welnevik.codevo.mailservice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.icegreen.greenmail.store.StoredMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox screen of Activity_app against the stand-in's INBOX. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private MailServer server;
    private ActivityController<Activity_app> controller;
    private Activity_app activity;

    @Before
    public void setUp() throws Exception {
        server = new MailServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MailServer.signIn(RuntimeEnvironment.getApplication());
        server.deliver(1, "Первое", "Текст 1", false);
        server.deliver(2, "Второе", "Текст 2", true);
        server.deliver(3, "Третье", "Текст 3", false);
        // setup() takes the activity through resume, which starts the first sync; idle delivers
        // its result.
        controller = Robolectric.buildActivity(Activity_app.class).setup();
        activity = controller.get();
        MailServer.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.Mail_listview);
    }

    private List<String> shown() {
        return MailServer.subjects(list());
    }

    private void swipe() throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        // No public call triggers a swipe, so the refresh listener is read from
        // SwipeRefreshLayout's private mListener field and called as the gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private boolean shownRead(int position) {
        ImageView icon = (ImageView) list().getAdapter().getView(position, null, list()).findViewById(R.id.mail_imageView);
        // Drawables from the same resource share one ConstantState, so equal states mean the row
        // shows mail_read.
        return icon.getDrawable().getConstantState() == activity.getDrawable(R.drawable.mail_read).getConstantState();
    }

    @Test
    public void openingAndSwipingSyncNewestFirst() throws Exception {
        // Sent dates grow with n, so newest first is 3, 2, 1.
        assertEquals(Arrays.asList("Третье", "Второе", "Первое"), shown());

        server.deliver(4, "Четвёртое", "Текст 4", false);
        swipe();
        // The adapter's list changes on the UI thread only, when the sync hands its result over.
        assertEquals(3, list().getAdapter().getCount());
        MailServer.idle();
        assertEquals(Arrays.asList("Четвёртое", "Третье", "Второе", "Первое"), shown());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing());

        // With no active network, the swipe must end in the Network_Error toast.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        swipe();
        assertEquals(activity.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesWithoutSubjectOrTextGetTheirRows() throws Exception {
        server.deliver(4, null, "Без темы", false);
        server.deliver(5, "Вложение", null, false);
        server.deliver(6, "Шестое", "Текст 6", false);
        swipe();
        MailServer.idle();
        // The message with no subject shows as an empty string; the attachment-only message keeps
        // its subject.
        assertEquals(Arrays.asList("Шестое", "Вложение", "", "Третье", "Второе", "Первое"), shown());
    }

    @Test
    public void tappingARowMarksItReadAndShowsTheMessage() {
        // Row 1 is message 2, the multipart one, so the body checked below comes from its text
        // part.
        shadowOf(list()).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGetInbox.class.getName(), intent.getComponent().getClassName());

        // Status "1" in the mails table marks the row read.
        Cursor c = new DBHelper(activity).getReadableDatabase()
                .query("mails", new String[]{"status"}, "theme = ?", new String[]{"Второе"}, null, null, null);
        c.moveToFirst();
        assertEquals("1", c.getString(0));
        c.close();

        ActivityGetInbox message = Robolectric.buildActivity(ActivityGetInbox.class, intent).setup().get();
        assertEquals("Текст 2", ((EditText) message.findViewById(R.id.MailBodyGet)).getText().toString());
        assertEquals("Второе", ((EditText) message.findViewById(R.id.MailSubjectGet)).getText().toString());
        // The address field shows message 2's sender, which MailServer.message builds from n.
        assertEquals("friend2@example.com", ((EditText) message.findViewById(R.id.MailAddressGet)).getText().toString());
    }

    @Test
    public void deletingARowDeletesItsMessageOnTheServer() throws Exception {
        // Deletes row 1, which is message 2; the helper idles, so the result is in when it
        // returns.
        MailServer.deleteRow(activity, 1);

        assertEquals(Arrays.asList("Третье", "Первое"), shown());
        List<String> onServer = new ArrayList<>();
        for (StoredMessage m : server.folder("INBOX")) onServer.add(m.getMimeMessage().getSubject());
        // The server keeps its own delivery order, oldest first, while the list is newest first.
        assertEquals(Arrays.asList("Первое", "Третье"), onServer);
        assertEquals(2, MailServer.rows(activity, "mails"));
    }

    @Test
    public void searchLeavesMatchingRowsUntilShowAll() {
        // Taps row 1 first, so the single search hit is already read.
        shadowOf(list()).performItemClick(1);
        MailServer.search(controller, "Втор");
        assertEquals(Arrays.asList("Второе"), shown());
        assertTrue(shownRead(0));

        // The show-all item brings back every row; row 0, message 3, was never opened and so is
        // unread.
        shadowOf(activity).clickMenuItem(R.id.menu_item_service);
        assertEquals(Arrays.asList("Третье", "Второе", "Первое"), shown());
        assertFalse(shownRead(0));

        // After the activity is recreated, a search still reaches the restored list.
        controller.recreate();
        activity = controller.get();
        // Idles first so the recreated activity's sync has landed before the search.
        MailServer.idle();
        MailServer.search(controller, "Треть");
        assertEquals(Arrays.asList("Третье"), shown());
    }
}
