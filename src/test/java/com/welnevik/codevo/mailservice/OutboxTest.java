/*
 * Drives the outbox screen of Activity_app through Robolectric against a MailServer whose sent
 * folder each test fills. setUp stores two sent messages, signs in, builds the activity and clicks
 * drawer position 2, so every test starts on the already synced outbox list. Messages stored later
 * appear only after reopen. Each click is followed by MailServer.idle before anything is asserted,
 * and tearDown stops the server so the next test starts with a fresh one.
 */
package com.welnevik.codevo.mailservice;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The outbox screen of Activity_app against the stand-in's sent folder. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    private MailServer server;
    private ActivityController<Activity_app> controller;
    private Activity_app activity;

    @Before
    public void setUp() throws Exception {
        server = new MailServer();
        // Runs each AsyncTask's background work directly on the calling thread, so a fetch has
        // finished by the time the click that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MailServer.signIn(RuntimeEnvironment.getApplication());
        // The first argument sets the row order: the tests expect higher numbers on top.
        server.storeSent(1, "Отчёт", "Тело 1");
        server.storeSent(2, "Счёт", "Тело 2");
        controller = Robolectric.buildActivity(Activity_app.class).setup();
        activity = controller.get();
        // Drawer position 2 opens the outbox screen, which every test below reads from
        // Outbox_listview.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
        MailServer.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.Outbox_listview);
    }

    private List<String> shown() {
        return MailServer.subjects(list());
    }

    @Test
    public void openingSyncsTheSentFolderNewestFirst() {
        // Message 2 (Счёт) has the higher number, so it is listed before message 1 (Отчёт).
        assertEquals(Arrays.asList("Счёт", "Отчёт"), shown());
        // Once the sync has finished, the progress bar is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.OutBox_progressBar).getVisibility());
    }

    @Test
    public void tappingARowShowsTheMessage() {
        // Position 1 is the second row, message 1 (Отчёт), so the intent carries friend1's address
        // and the opened screen shows Отчёт and Тело 1.
        shadowOf(list()).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGetOutbox.class.getName(), intent.getComponent().getClassName());
        assertEquals("friend1@example.com", intent.getStringExtra("address"));

        ActivityGetOutbox message = Robolectric.buildActivity(ActivityGetOutbox.class, intent).setup().get();
        assertEquals("Отчёт", ((EditText) message.findViewById(R.id.MailSubjectGetOut)).getText().toString());
        assertEquals("Тело 1", ((EditText) message.findViewById(R.id.MailBodyGetOut)).getText().toString());
    }

    /**
     * Clicking the drawer entry again makes the screen fetch the sent folder anew.
     */
    private void reopen() {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
        MailServer.idle();
    }

    @Test
    public void messagesWithoutSubjectOrTextGetTheirRows() throws Exception {
        server.storeSent(3, null, "Без темы");
        server.storeSent(4, "Вложение", null);
        server.storeSent(5, "Пятое", "Тело 5");
        reopen();
        // Rows run 5, 4, 3, 2, 1. Message 3 has a null subject and shows an empty string, and
        // message 4, with a null body, still gets its row.
        assertEquals(Arrays.asList("Пятое", "Вложение", "", "Счёт", "Отчёт"), shown());
    }

    @Test
    public void deletingARowDeletesItsMessageInTheSentFolder() throws Exception {
        // Row 1 is Отчёт. Deleting it must remove it from the list, from the server folder and
        // from the local "outbox" rows, leaving only Счёт in all three.
        MailServer.deleteRow(activity, 1);

        assertEquals(Arrays.asList("Счёт"), shown());
        List<StoredMessage> onServer = server.folder(MailServer.SENT);
        assertEquals(1, onServer.size());
        assertEquals("Счёт", onServer.get(0).getMimeMessage().getSubject());
        assertEquals(1, MailServer.rows(activity, "outbox"));
    }

    @Test
    public void searchLeavesMatchingRowsUntilShowAll() throws Exception {
        MailServer.search(controller, "Сч");
        assertEquals(Arrays.asList("Счёт"), shown());

        // Mails with one subject each keep their own row.
        server.storeSent(3, "Счёт", "Тело 3");
        reopen();
        MailServer.search(controller, "Сч");
        // Both matching rows must be distinct adapter items rather than one item shown twice, so a
        // set of the two has size 2.
        assertEquals(2, new HashSet<>(Arrays.asList(list().getAdapter().getItem(0), list().getAdapter().getItem(1))).size());

        // The service menu item clears the filter and brings back all three rows, newest first.
        shadowOf(activity).clickMenuItem(R.id.menu_item_service);
        assertEquals(Arrays.asList("Счёт", "Счёт", "Отчёт"), shown());
    }
}
