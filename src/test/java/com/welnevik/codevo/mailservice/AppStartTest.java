/*
 * Starts ActivitySignIn with Robolectric through resume and checks its sign-in form before
 * anything is typed: two EditTexts, a CheckBox and a visible, enabled enter button.
 */
package com.welnevik.codevo.mailservice;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start: the launcher, ActivitySignIn, with the mail stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private MailServer server;

    /**
     * A fresh GreenMail server for each test, stopped afterwards so its fixed ports are free again
     * for the next test.
     */
    @Before
    public void setUp() {
        server = new MailServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInScreenComesUp() {
        // setupActivity runs create, start and resume, and makes the activity visible.
        ActivitySignIn activity = Robolectric.setupActivity(ActivitySignIn.class);
        assertTrue(activity.findViewById(R.id.signin_login) instanceof EditText);
        assertTrue(activity.findViewById(R.id.signin_password) instanceof EditText);
        assertTrue(activity.findViewById(R.id.signin_checkBox) instanceof CheckBox);
        Button enter = (Button) activity.findViewById(R.id.signin_enter);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertTrue(enter.isEnabled());
    }
}
