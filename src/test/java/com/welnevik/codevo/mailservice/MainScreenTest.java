/*
 * Checks Activity_app's navigation. The inbox is the first screen. Each of the four drawer rows
 * opens its fragment with the matching title from screen_array, and the floating button shows only
 * on the two mail lists. The button opens the send screen, and the home button toggles the drawer.
 * Credentials are stored and a GreenMail server runs, so the first inbox sync has somewhere to
 * connect.
 */
package com.welnevik.codevo.mailservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer row i matches titles[i] and a fixed fragment class; the floating button is checked by its
 * visibility only.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MailServer server;
    private Activity_app activity;
    private String[] titles;

    @Before
    public void setUp() {
        server = new MailServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MailServer.signIn(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(Activity_app.class);
        MailServer.idle();
        // Titles are indexed by drawer row: 0 send, 1 inbox, 2 outbox, 3 settings.
        titles = activity.getResources().getStringArray(R.array.screen_array);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment screen() {
        // The fragment in content_frame is the current screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View fab() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Builder.create() appends the button to the content frame, so it is that frame's last
        // child.
        View last = content.getChildAt(content.getChildCount() - 1);
        assertTrue(last instanceof FloatingActionButton);
        return last;
    }

    private void assertScreen(Class<?> fragment, int title, int fabVisibility) {
        assertEquals(fragment, screen().getClass());
        assertEquals(titles[title], activity.getSupportActionBar().getTitle());
        assertEquals(fabVisibility, fab().getVisibility());
    }

    @Test
    public void inboxIsTheFirstScreen() {
        assertScreen(FragmentLoadMailList.class, 1, View.VISIBLE);
    }

    @Test
    public void drawerRowsAndFloatingButtonOpenTheirScreens() {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        Class<?>[] screens = {FragmentSend.class, FragmentLoadMailList.class,
                FragmentLoadOutBox.class, FragmentSettings.class};
        // Visible only on the inbox and outbox rows.
        int[] fab = {View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int row = 0; row < 4; row++) {
            shadowOf(drawer).performItemClick(row);
            MailServer.idle();
            assertScreen(screens[row], row, fab[row]);
        }

        // From the outbox, a tap on the button opens the send screen with row 0's title.
        shadowOf(drawer).performItemClick(2);
        MailServer.idle();
        fab().performClick();
        MailServer.idle();
        assertScreen(FragmentSend.class, 0, View.INVISIBLE);
    }

    /** The drawer slides as it is drawn: let time pass and draw it. */
    private static void settle(View view) {
        // A 100 by 100 bitmap is enough to draw into; three one-second steps give the slide time
        // and frames to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            view.draw(canvas);
        }
    }

    @Test
    public void homeButtonOpensAndClosesTheDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.left_drawer);
        // android.R.id.home toggles the drawer: first open, then closed.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity.getWindow().getDecorView());
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity.getWindow().getDecorView());
        assertFalse(drawerLayout.isDrawerOpen(drawer));
    }
}
