/*
 * Runs the main mail screen: a toolbar with a navigation drawer whose rows swap fragments into the
 * content frame, plus a floating button that opens the send screen. selectItem maps a drawer index
 * to a fragment, a toolbar title and the button's visibility, and records that index in
 * mFragmentNum. The index survives recreation through the saved state and decides whether a search
 * intent goes to the inbox list or the outbox list. While the activity is in the foreground, a
 * flag in shared preferences is kept true.
 */
package com.welnevik.codevo.mailservice;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Activity_app extends AppCompatActivity {

    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private String[] mScreenTitles;

    /**
     * Index of the screen in the content frame, 0 to 3 in selectItem's order; it is saved in
     * onSaveInstanceState and read by onNewIntent to route searches.
     */
    private int mFragmentNum;

    /**
     * Must be set before DrawerAdapter is constructed, because the adapter's constructor passes it
     * to ArrayAdapter.
     */
    private Context context;
    private ArrayAdapter<String> mAdapter = null;
    private ArrayList<String> lst = new ArrayList<String>();

    private FloatingActionButton fabButton;

    /**
     * Preference key of a flag that is true from onResume to onPause; it is public so other
     * classes can read whether this activity is showing.
     */
    public static final String STILL_ALIVE = "appActivity_alive";

    @Override
    public void onResume() {
        super.onResume();
        // commit writes synchronously, so the flag is already stored when onResume returns.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean(STILL_ALIVE, true)
                .commit();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The same synchronous commit clears the flag, so any read after onPause sees false.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean(STILL_ALIVE, false)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        // The button must exist before selectItem(1) runs at the end of onCreate, because that
        // call sets its visibility.
        fabButton = new FloatingActionButton.Builder(this).withDrawable(getResources().getDrawable(R.drawable.float_button)).withButtonColor(getResources().getColor(R.color.float_button_background)).withGravity(Gravity.RIGHT|Gravity.BOTTOM).withMargins(0, 0, 16, 16).withButtonSize(72).create();
        // Assigned before the DrawerAdapter constructor below reads it.
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mScreenTitles = getResources().getStringArray(R.array.screen_array);
        mAdapter = new DrawerAdapter(lst);
        mDrawerList.setAdapter(mAdapter);

        // The titles are added after setAdapter into the same list the adapter was built on, so
        // the drawer gets one row per screen_array entry.
        for(int i = 0; i < mScreenTitles.length; i++){
            lst.add(mScreenTitles[i]);
        }

        mDrawerTitle = getTitle();

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The toggle ties the toolbar's home icon to the drawer; on each open or close it rebuilds
        // the options menu and resyncs the indicator.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        ){
            public void onDrawerClosed(View view){
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                syncState();
            }

            public void onDrawerOpened(View view){
                super.onDrawerOpened(view);
                invalidateOptionsMenu();
                syncState();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Opens the send screen the way drawer row 0 does, with title mScreenTitles[0], index 0
        // and the button hidden, but it does not close the drawer.
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new FragmentSend();

                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(mScreenTitles[0]);
                mFragmentNum = 0;
                fabButton.setVisibility(View.INVISIBLE);

                if (fragment != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
                else
                    Log.e(getClass().getName(), "Error. Fragment is not created");
            }
        });
        // setSupportActionBar has to come first so that getSupportActionBar returns this toolbar's
        // action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The inbox is chosen only on first creation. On recreation, the fragment the manager
        // restored stays in the content frame, and its index comes back from the saved state.
        if(savedInstanceState == null) {
            selectItem(1);
            mFragmentNum = 1;
        }
        else
            mFragmentNum = savedInstanceState.getInt("fragmentNum");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key when the activity is recreated.
        outState.putInt("fragmentNum", mFragmentNum);
    }


    /**
     * The row position goes straight to selectItem, so the drawer row order must match its cases.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Built with resource id 0, so each row view comes from getView, which inflates
     * drawer_list_item itself.
     */
    private class DrawerAdapter extends ArrayAdapter<String> {
        public DrawerAdapter(ArrayList<String> lst){
            super(context, 0, lst);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if(convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.drawer_list_item, null);

            // Rows 0 to 3 each set both the icon and the text, so a recycled convertView never
            // keeps another row's content; fixed texts are shown here instead of the titles in
            // lst.
            if(position == 0){
                ImageView img = (ImageView) convertView.findViewById(R.id.drawer_imageView);
                img.setImageResource(R.drawable.ic_send);
                TextView title = (TextView) convertView.findViewById(R.id.drawer_textview);
                title.setText("Отправить сообщение");
            }

            if(position == 1){
                ImageView img = (ImageView) convertView.findViewById(R.id.drawer_imageView);
                img.setImageResource(R.drawable.ic_in);
                TextView title = (TextView) convertView.findViewById(R.id.drawer_textview);
                title.setText("Принятые сообщения");
            }

            if(position == 2){
                ImageView img = (ImageView) convertView.findViewById(R.id.drawer_imageView);
                img.setImageResource(R.drawable.ic_out);
                TextView title = (TextView) convertView.findViewById(R.id.drawer_textview);
                title.setText("Отправленные сообщения");
            }

            if(position == 3){
                ImageView img = (ImageView) convertView.findViewById(R.id.drawer_imageView);
                img.setImageResource(R.drawable.ic_settings);
                TextView title = (TextView) convertView.findViewById(R.id.drawer_textview);
                title.setText("Настройки приложения");
            }
            return convertView;
        }
    }

    /**
     * Maps a drawer index to its screen: 0 send, 1 inbox list, 2 outbox list, 3 settings, with the
     * button visible only on the two lists. For example, selectItem(2) puts a FragmentLoadOutBox
     * in the content frame, sets the title to mScreenTitles[2] and sets mFragmentNum to 2.
     */
    private void selectItem(int position){
        Fragment fragment = null;
        switch (position){
            case 0:
                fragment = new FragmentSend();
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(mScreenTitles[0]);
                fabButton.setVisibility(View.INVISIBLE);
                mFragmentNum = 0;
                break;

            case 1:
                fragment = new FragmentLoadMailList();
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(mScreenTitles[1]);
                fabButton.setVisibility(View.VISIBLE);
                mFragmentNum = 1;
                break;

            case 2:
                fragment = new FragmentLoadOutBox();
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(mScreenTitles[2]);
                fabButton.setVisibility(View.VISIBLE);
                mFragmentNum = 2;
                break;

            case 3:
                fragment = new FragmentSettings();
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(mScreenTitles[3]);
                fabButton.setVisibility(View.INVISIBLE);
                mFragmentNum = 3;
                break;

            // Any other index leaves fragment null, so nothing is replaced, the drawer stays open
            // and an error is logged.
            default: break;
        }
        if(fragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes whatever fragment the frame held, so only one screen is shown at a
            // time.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            mDrawerLayout.closeDrawer(mDrawerList);
        }
        else
            Log.e(getClass().getName(), "Error. Fragment is not created");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Runs after the state is restored, so the toggle icon matches whether the drawer came
        // back open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            // The home button opens or closes the drawer instead of navigating up, and the event
            // is consumed.
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Search intents are handled only when the inbox list (1) or the outbox list (2) is
        // current; on any other screen the query is ignored.
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if(mFragmentNum == 1) {
                // The query is committed under the fragment's own key before search() is called on
                // the fragment in the content frame, which is cast to the list type that matches
                // the index.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(FragmentMailList.SEARCH_QUERY, query).commit();
                FragmentMailList fragment = (FragmentMailList) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                fragment.search();
            } else
            if(mFragmentNum == 2) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(FragmentOutBox.SEARCH_QUERY, query).commit();
                FragmentOutBox fragment = (FragmentOutBox) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                fragment.search();
            }
        }
    }
}
