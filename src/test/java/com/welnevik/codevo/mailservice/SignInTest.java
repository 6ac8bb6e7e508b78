/*
 * Exercises ActivitySignIn against MailServer. The signIn helper builds a fresh sign-in screen,
 * enters a login and password, sets the remember box, presses enter and waits with
 * MailServer.idle. AsyncTask work runs inline, so the login check has finished before the helper
 * returns. Tests then inspect the started intent, the latest toast, the FragmentSignIn keys in the
 * default SharedPreferences, or a second sign-in screen built afterwards to see what was kept.
 */
package com.welnevik.codevo.mailservice;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MailServer server;

    @Before
    public void setUp() {
        server = new MailServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivitySignIn signIn(String login, String password, boolean remember) {
        ActivitySignIn activity = Robolectric.setupActivity(ActivitySignIn.class);
        ((EditText) activity.findViewById(R.id.signin_login)).setText(login);
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.signin_checkBox)).setChecked(remember);
        activity.findViewById(R.id.signin_enter).performClick();
        MailServer.idle();
        return activity;
    }

    @Test
    public void rightPasswordOpensTheApp() throws Exception {
        ActivitySignIn activity = signIn(MailServer.LOGIN, MailServer.PASSWORD, false);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_app.class.getName(), next.getComponent().getClassName());
        // The login is stored even when the remember box is unticked.
        assertEquals(MailServer.LOGIN, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(FragmentSignIn.SIGNIN_LOGIN, null));
        // Not saved, the password is not stored, yet the app signed in with it reads the inbox.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(FragmentSignIn.SIGNIN_PASS, null));
        // One message is delivered. The app started from the sign-in intent must then fetch it
        // into exactly one "mails" row, even though no password was stored.
        server.deliver(1, "Первое", "Текст 1", false);
        Robolectric.buildActivity(Activity_app.class, next).setup();
        MailServer.idle();
        assertEquals(1, MailServer.rows(activity, "mails"));
    }

    @Test
    public void wrongPasswordShowsLoginIssueAndStaysOpen() {
        ActivitySignIn activity = signIn(MailServer.LOGIN, "wrong", false);
        // A refused login shows login_issue and starts no activity. It also leaves the enter
        // button enabled so that the user can try again.
        assertEquals(activity.getString(R.string.login_issue), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.signin_enter).isEnabled());
    }

    @Test
    public void tickedBoxKeepsLoginAndPasswordForTheNextStart() {
        signIn(MailServer.LOGIN, MailServer.PASSWORD, true);
        // A new screen built after a ticked sign-in reads the box state, login and password back
        // from preferences.
        ActivitySignIn again = Robolectric.setupActivity(ActivitySignIn.class);
        assertTrue(((CheckBox) again.findViewById(R.id.signin_checkBox)).isChecked());
        assertEquals(MailServer.LOGIN, ((EditText) again.findViewById(R.id.signin_login)).getText().toString());
        assertEquals(MailServer.PASSWORD, ((EditText) again.findViewById(R.id.signin_password)).getText().toString());

        // Signing in again with the box unticked undoes this: the box starts clear, the password
        // field is empty and SAVE_PASS is removed.
        signIn(MailServer.LOGIN, MailServer.PASSWORD, false);
        again = Robolectric.setupActivity(ActivitySignIn.class);
        assertFalse(((CheckBox) again.findViewById(R.id.signin_checkBox)).isChecked());
        assertEquals("", ((EditText) again.findViewById(R.id.signin_password)).getText().toString());
        assertNull(PreferenceManager.getDefaultSharedPreferences(again).getString(FragmentSignIn.SAVE_PASS, null));
    }
}
