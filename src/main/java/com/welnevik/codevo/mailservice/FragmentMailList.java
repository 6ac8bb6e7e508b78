/*
 * Shows the locally stored mails as a list keyed by each row's time string, backed by the "mails"
 * SQLite table opened through DBHelper. The list lst is the adapter's data: onResume, search_clear
 * and showSearchResults rebuild it from the table, and MailThread replaces it with what
 * MailInboxTitle.read returns after a swipe refresh. Tapping an entry marks its row read and opens
 * ActivityGetInbox with the mail's fields, while the context menu deletes a row and passes its
 * position to FragmentDeleteMailList through shared preferences. Search takes two steps: search()
 * sets a preference flag, and the next onResume filters the list by the stored query and clears
 * the flag.
 */
package com.welnevik.codevo.mailservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import javax.mail.MessagingException;

public class FragmentMailList extends VisibleFragment {

    /**
     * Preference key for a boolean flag; when true, the next onResume shows search results instead
     * of the full list and sets the flag back to false.
     */
    public static final String SEARCHABLE = "queryInBox";
    /**
     * Preference key for the query that showSearchResults looks for in each row's theme.
     */
    public static final String SEARCH_QUERY = "searchQueryInBox";

    /**
     * Preference key under which onContextItemSelected stores the 1-based table position of the
     * deleted row before switching to FragmentDeleteMailList.
     */
    public static final String DELETE_MESSEGE = "deleteMessegeMailList";

    /**
     * Kept so onDestroy can cancel the task if it is still running.
     */
    private MailThread mail_swipe;
    private MailThread mail_delete;

    /**
     * Time strings of the listed mails, one per entry; the adapter is built over this same list,
     * so every change here shows only after notifyDataSetChanged.
     */
    private ArrayList<String> lst = new ArrayList<String>();

    private View mProgressContainer;
    private ProgressBar mProgressBar;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter = null;

    private Toolbar mActionBarToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps lst and the task references across configuration changes
        // instead of building a new fragment; setHasOptionsMenu is needed for onCreateOptionsMenu
        // to be called.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mail_list, parent, false);
        // Any exception while wiring the views is printed and swallowed, and the view is returned
        // even if only partly set up.
        try {
        System.out.println("I AM WORKING FML1");

            mSwipeRefreshLayout = (SwipeRefreshLayout) view
                    .findViewById(R.id.activity_main_swipe_refresh_layout);
            mListView = (ListView) view.findViewById(R.id.Mail_listview);

            mProgressContainer = view.findViewById(R.id.Mail_progressContainer);
            mProgressBar = (ProgressBar) view.findViewById(R.id.Mail_progressBar);
            // Hidden at start; a MailThread with flag 1 hides it again when it finishes.
            mProgressBar.setVisibility(View.INVISIBLE);

        System.out.println("I AM WORKING FML2");
            mAdapter =  new MailAdapter(lst);
            mListView.setAdapter(mAdapter);

        System.out.println("I AM WORKING FML3");
            registerForContextMenu(mListView);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Each entry is a time string, which serves as the row key in the queries
                    // below.
                    String time = (String) parent.getItemAtPosition(position);

                    DBHelper dbHelper = new DBHelper(getActivity());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    ContentValues cv = new ContentValues();
                    cv.put("status", "1");
                    // Status "1" marks the mail read, so getView draws it with the read icon the
                    // next time the entry is shown.
                    db.update("mails", cv, "time = ?", new String[]{time});

                    String selection = "time = ?";
                    String[] selectionArgs = {time};
                    Cursor cursor = db.query("mails", null, selection, selectionArgs, null, null, null);
                    System.out.println("Cursor = " + cursor);

                    String contents = null, theme = null, address = null;
                    // If no row has this time, contents, theme and address stay null and the
                    // activity receives null extras.
                    if (cursor != null && cursor.moveToFirst()) {
                        int contentsColIndex = cursor.getColumnIndex("contents");
                        contents = cursor.getString(contentsColIndex);

                        int themeColIndex = cursor.getColumnIndex("theme");
                        theme = cursor.getString(themeColIndex);

                        int addressColIndex = cursor.getColumnIndex("address");
                        address = cursor.getString(addressColIndex);
                    }
                    // Dump the matched rows to stdout
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String str = "";
                                for (String cn : cursor.getColumnNames()) {
                                    str = str.concat(cn + " = "
                                            + cursor.getString(cursor
                                            .getColumnIndex(cn)) + "; ");
                                }
                                System.out.println(str);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    Intent intent = new Intent(getActivity(), ActivityGetInbox.class);
                    intent.putExtra("contents", contents);
                    intent.putExtra("theme", theme);
                    intent.putExtra("address", address);
                    startActivity(intent);
                    System.out.println("Contents " + contents);
                    dbHelper.close();
                }
            });
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    mSwipeRefreshLayout.setRefreshing(true);
                    if(isNetworkAvailable()){
                        // Flag 0 makes onPostExecute stop the refresh spinner once the new list is
                        // in place.
                        mail_swipe = new MailThread(getActivity(), 0);
                        mail_swipe.execute();
                    }
                    else {
                        // Without a network no task starts, so the spinner must be stopped here or
                        // it would keep turning.
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), R.string.Network_Error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
            System.out.println("Error");
        }
		return view;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Group 0, item id 1; this single entry is the delete action, and onContextItemSelected
        // does not check the id.
        menu.add(0, 1, 0, getResources().getString(R.string.delete_mail));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the index of the long-pressed entry in lst.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int index = 0;
        // Without a network the row is left in place and only a toast is shown.
        if(isNetworkAvailable())
        {
            DBHelper dbHelper = new DBHelper(getActivity());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("mails", null, null, null, null, null, null);
            String buff;
            // Counts rows in table order up to and including the one whose time matches the
            // pressed entry, so index is 1-based: a match on the third row gives 3. With no match
            // index ends as the row count, and with an empty table it stays 0.
            if (cursor.moveToFirst()) {
                int timeColIndex = cursor.getColumnIndex("time");
                do {
                    buff =  cursor.getString(timeColIndex);
                    if(buff.equals(lst.get(info.position))) {
                        index++;
                        break;
                    }
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Removes every row with that time, so rows sharing a time are deleted together.
            db.delete("mails", "time = ?", new String[] {lst.get(info.position)});
            dbHelper.close();
            // If the fragment is detached by now, the preference write and the fragment switch are
            // skipped.
            if (getActivity() == null) return super.onContextItemSelected(item);
            // commit() writes synchronously, so the index is stored before the replacing fragment
            // starts.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit().putInt(DELETE_MESSEGE, index).commit();

            FragmentDeleteMailList fragment = new FragmentDeleteMailList();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
        else {
            Toast.makeText(getActivity(), R.string.Network_Error, Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A network that is still connecting counts as available; the fragment must be attached, since
     * getActivity() is dereferenced.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so no list update reaches a destroyed fragment.
        if(mail_swipe!=null && mail_swipe.getStatus() == AsyncTask.Status.RUNNING)
            mail_swipe.cancel(true);
        if(mail_delete!=null && mail_delete.getStatus() == AsyncTask.Status.RUNNING)
            mail_delete.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the full list from the table on every resume, which also drops any list a
        // MailThread left earlier.
        lst.clear();
        ArrayList<String> buff = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query("mails", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            int timeColIndex = cursor.getColumnIndex("time");
            do {
                buff.add( cursor.getString(timeColIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
        // Reversed so the last row in query order comes first: rows A, B, C are listed as C, B, A.
        for(int i = buff.size()-1;i>=0;i--){
            lst.add(buff.get(i));
        }
        mAdapter.notifyDataSetChanged();
        // The search flag is read only here, so search results appear on the resume after search()
        // was called.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean(SEARCHABLE, false)){
            showSearchResults();
            // Cleared so later resumes show the full list again.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean(SEARCHABLE, false)
                    .commit();
        }
    }

    /**
     * Draws each entry from the table: an icon from the row's status, a date text from the time
     * string and a subject from its theme.
     */
    private class MailAdapter extends ArrayAdapter<String>
    {
        public static final String TAG = "ImageMail";
        String status;

        public MailAdapter(ArrayList<String> lst)
        {
            // Resource id 0 is never inflated, because getView inflates list_item itself.
            super(getActivity(), 0, lst);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.mail_imageView);

            DBHelper dbHelper = new DBHelper(getActivity());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("mails", null, null, null, null, null, null);

            // Reset on each call so a status found for an earlier entry cannot carry over; if no
            // row matches, it stays null.
            status = null;
            if (cursor.moveToFirst()) {
                int statusColIndex = cursor.getColumnIndex("status");
                int i = 0;
                do {
                    Log.i(TAG, "i: " + i);
                    Log.i(TAG, "position: " + position);
                    // The row with this entry's time, wherever a search or refresh put the entry.
                    if (cursor.getString(cursor.getColumnIndex("time")).equals(getItem(position))) {
                        status = cursor.getString(statusColIndex);
                        break;
                    }
                    i++;
                } while (cursor.moveToNext());
            }

            // Only "0" and "1" set an icon; a null or other status leaves whatever image the
            // recycled view already had.
            if("0".equals(status)){
                image.setImageResource(R.drawable.mail_unread);
            }
            else if("1".equals(status)){
                image.setImageResource(R.drawable.mail_read);
            }
            cursor.close();

            // A 34-character time is cut to the 16 characters at indexes 3 to 18: delete(19, 34)
            // first removes the tail, then delete(0, 3) the head. Cutting the tail first keeps the
            // head's offsets unchanged. Times of any other length are shown whole.
            if(getItem(position).length()==34){
                StringBuffer buff = new StringBuffer();
                if(getItem(position)!=null){
                    buff.append(getItem(position));
                    buff.delete(19, 34);
                    buff.delete(0, 3);
                    TextView textView = (TextView) convertView.findViewById(R.id.mail_DateView);
                    textView.setText(buff);
                }
            }
            else{
                TextView textView = (TextView) convertView.findViewById(R.id.mail_DateView);
                textView.setText(getItem(position));
            }

            String theme = null;

            String selection = "time = ?";
            String[] selectionArgs = {getItem(position)};
            // Looks the row up again by time for its subject; the first match's theme is shown, or
            // null if none matches.
            Cursor cursor1 = db.query("mails", null, selection, selectionArgs, null, null, null);
            System.out.println("Cursor = " + cursor1);

            if (cursor1 != null && cursor1.moveToFirst()) {
                int contentsColIndex = cursor1.getColumnIndex("theme");
                theme = cursor1.getString(contentsColIndex);
            }
            cursor1.close();
            dbHelper.close();

            TextView tView = (TextView) convertView.findViewById(R.id.mail_textView);
            tView.setText(theme);
            return convertView;
        }

    }

    /**
     * Fetches the mail list off the UI thread, then replaces lst with it on the UI thread; the
     * flag decides which progress indicator is cleared afterwards.
     */
    public class MailThread extends AsyncTask<Void, Void, Void> {

        private int flag;
        MailInboxTitle mail;
        private ArrayList<String> mails = new ArrayList<String>();

        public MailThread(Context context, int flagInput) {
            super();
            mail = new MailInboxTitle(context, flagInput);
            flag = flagInput;
        }

        /**
         * Passes a message number on to MailInboxTitle; the flag is used the same way as in the
         * other constructor.
         */
        public MailThread(Context context, int flagInput, int messageNumber) {
            super();
            mail = new MailInboxTitle(context, flagInput, messageNumber);
            flag = flagInput;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // If read() throws, lst is left empty. lst itself changes only on the UI thread.
                mails.addAll(mail.read());

            } catch (MessagingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            lst.clear();
            lst.addAll(mails);
            // Only flags 0 and 1 notify the adapter; with any other flag lst changes without the
            // view being told.
            if(flag == 0) {
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            else if(flag == 1){
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mail_fragment, menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items and defers any other item to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_search:
                // Starts the activity's search; the query is stored elsewhere under SEARCH_QUERY
                // and later read by showSearchResults.
                getActivity().onSearchRequested();
                break;
            case R.id.menu_item_service:
                // Restores the full, unfiltered list.
                search_clear();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reloads every row's time in reversed table order, the same way onResume does, without
     * checking the search flag.
     */
    public void search_clear(){
        lst.clear();
        ArrayList<String> buff = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query("mails", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            int timeColIndex = cursor.getColumnIndex("time");
            do {
                buff.add( cursor.getString(timeColIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
        for(int i = buff.size()-1;i>=0;i--){
            lst.add(buff.get(i));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only sets the flag; the filtering happens in showSearchResults, called from the next
     * onResume.
     */
    public void search(){
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit().putBoolean(SEARCHABLE, true)
                .commit();
    }

    public void showSearchResults(){
        // With no stored query nothing changes and the current list stays.
        String query = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(SEARCH_QUERY, null);

        if(query!=null){
            lst.clear();
            // The adapter was built over lst, so both calls empty the same list;
            // ArrayAdapter.clear also notifies the view.
            mAdapter.clear();
            DBHelper dbHelper = new DBHelper(getActivity());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("mails", null, null, null, null, null, null);
            String time = null, buff;
            if (cursor.moveToFirst()) {
                int themeColIndex = cursor.getColumnIndex("theme");
                do {
                    buff = cursor.getString(themeColIndex);
                    // Looks up the time by the matching row's id, so rows with equal themes each
                    // add their own.
                    if(buff.contains(query)){
                        String selection = "id = ?";
                        String[] selectionArgs = {cursor.getString(cursor.getColumnIndex("id"))};
                        Cursor cursor1 = db.query("mails", null, selection, selectionArgs, null, null, null);
                        System.out.println("Cursor = " + cursor1);

                        if (cursor1 != null && cursor1.moveToFirst()) {
                            int timeColIndex = cursor1.getColumnIndex("time");
                            time = cursor1.getString(timeColIndex);
                        }
                        cursor1.close();
                        lst.add(time);
                    }
                } while (cursor.moveToNext());
                // Runs only when the table has rows; with an empty table the earlier
                // mAdapter.clear() has already updated the view.
                mAdapter.notifyDataSetChanged();
            }
            cursor.close();
            dbHelper.close();
        }
    }
}
