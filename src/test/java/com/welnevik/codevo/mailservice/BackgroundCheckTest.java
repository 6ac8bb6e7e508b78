/*
 * Checks the background mail check end to end. The settings screen's boxes set and clear
 * PollService's alarm and the sound preference. A poll run from the alarm's own intent stores new
 * inbox mail and posts one notification, or none while Activity_app is resumed. Every test starts
 * a GreenMail server, stores credentials and runs AsyncTask work inline; broadcasts and task
 * results queued on the main looper arrive only when MailServer.idle() runs.
 */
package com.welnevik.codevo.mailservice;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings' switches, and PollService run by its alarm's intent, with its notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
    private MailServer server;
    private Context context;

    @Before
    public void setUp() {
        server = new MailServer();
        // doInBackground now runs inline on the calling thread; onPostExecute still waits for the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        MailServer.signIn(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Row 3 of the drawer opens the settings screen; idle runs the queued work, so its boxes exist
     * on return.
     */
    private Activity_app settings(Activity_app activity) {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(3);
        MailServer.idle();
        return activity;
    }

    @Test
    public void settingsBoxesSwitchTheAlarmAndTheSound() {
        Activity_app activity = settings(Robolectric.setupActivity(Activity_app.class));
        CheckBox service = (CheckBox) activity.findViewById(R.id.service_settings_CheckBox);
        assertFalse(service.isChecked());
        service.performClick();
        // 25000 ms between checks, and the alarm's PendingIntent targets PollService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(25000, alarm.getIntervalMs());
        assertEquals(PollService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Reopened settings must show the box checked while the alarm is on.
        settings(activity);
        service = (CheckBox) activity.findViewById(R.id.service_settings_CheckBox);
        assertTrue(service.isChecked());
        service.performClick();
        // Unchecking cancels the alarm both in the AlarmManager and as PollService sees it.
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(PollService.isServiceAlarmOn(activity));

        activity.findViewById(R.id.service_sound_CheckBox).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(FragmentSettings.SOUND_IS_ENABLE, false));
    }

    /** Runs PollService for the intent that its alarm sends; gives the broadcasts out when onHandleIntent returned. */
    private int poll() {
        // The device's "background data" switch, off in Robolectric's device.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // Arms the alarm only to take its saved intent, so the service runs with what the alarm
        // would send.
        PollService.setServiceAlarm(context, true);
        Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        PollService service = Robolectric.buildIntentService(PollService.class, intent).create().get();
        // Called directly, so the check runs synchronously on this thread.
        service.onHandleIntent(intent);
        // getBroadcastIntents counts every broadcast sent since the test began; the count is taken
        // before idle delivers them to receivers.
        int sent = shadowOf((Application) context).getBroadcastIntents().size();
        MailServer.idle();
        return sent;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newMailPostsOneNotification() throws Exception {
        server.deliver(1, "Первое", "Текст 1", false);
        server.deliver(2, "Второе", "Текст 2", false);
        server.deliver(3, "Третье", "Текст 3", false);
        // Pre-stores message 1 as an unread row; the three rows expected afterwards show that the
        // poll adds only the two it lacked.
        ContentValues cv = new ContentValues();
        cv.put("theme", "Первое");
        cv.put("contents", "Текст 1");
        cv.put("status", "0");
        // Only the sent date is read here, so the empty body does not matter; the date equals
        // message 1's.
        cv.put("time", MailServer.message(1, "Первое", "", false).getSentDate().toString());
        new DBHelper(context).getWritableDatabase().insert("mails", null, cv);

        // The check is over, its broadcast out, when the service may stop.
        assertEquals(1, poll());
        assertEquals(3, MailServer.rows(context, "mails"));
        assertEquals(1, notifications().size());
        assertEquals(context.getString(R.string.new_mail_title),
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // A second poll with nothing new leaves the notification count at one.
        poll();
        assertEquals(1, notifications().size());
    }

    @Test
    public void noNotificationWhileTheInboxIsOnScreen() throws Exception {
        server.deliver(1, "Первое", "Текст 1", false);
        // Opening Activity_app syncs message 1 and leaves the activity resumed during the poll
        // below.
        Robolectric.setupActivity(Activity_app.class);
        MailServer.idle();
        server.deliver(2, "Второе", "Текст 2", false);
        server.deliver(3, "Третье", "Текст 3", false);

        // The poll still stores messages 2 and 3, but no notification appears while the inbox is
        // on screen.
        poll();
        assertEquals(3, MailServer.rows(context, "mails"));
        assertEquals(0, notifications().size());
    }
}
