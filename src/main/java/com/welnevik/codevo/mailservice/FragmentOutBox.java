/*
 * Lists the rows of the local outbox table, using each row's time string as the list item and
 * lookup key. The list lst backs mAdapter and is refilled in place by onResume, search_clear,
 * showSearchResults and MailThread; the click and delete handlers index into it by position.
 * Tapping a row re-reads that row by its time and opens ActivityGetOutbox. The context menu
 * deletes a row and switches to FragmentDeleteOutBox. Search goes through shared preferences:
 * search() sets a flag, and the next onResume filters by SEARCH_QUERY and then clears the flag.
 */
package com.welnevik.codevo.mailservice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

public class FragmentOutBox extends Fragment {

    private ListView mListView;
    /**
     * This same object is handed to MailAdapter, so every reload clears and refills it and then
     * calls notifyDataSetChanged; assigning a new list here would leave the adapter showing the
     * old one.
     */
    private ArrayList<String> lst = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter = null;
    private ProgressBar mProgressBar;
    public static final String TAG = "FragmentOutBox";
    /**
     * Preference keys. SEARCHABLE is a one-shot flag read in onResume, SEARCH_QUERY holds the text
     * matched against themes, and DELETE_MESSEGE receives the 1-based cursor position of a deleted
     * row.
     */
    public static final String SEARCHABLE = "queryOutBox";
    public static final String SEARCH_QUERY = "searchQueryOutBox";
    public static final String DELETE_MESSEGE = "deleteMessegeOutBox";

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup parent,
                              Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_outbox, parent, false);

        mListView = (ListView)v.findViewById(R.id.Outbox_listview);
        mProgressBar = (ProgressBar)v.findViewById(R.id.OutBox_progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mAdapter = new MailAdapter(lst);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                String  contents, time, address, theme;

                // The adapter's items are the time strings, so the clicked position gives the key
                // used to find the row.
                time = (String)parent.getItemAtPosition(position);

                DBHelper dbHelper = new DBHelper(getActivity());

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                String selection = "time = ?";

                String[] selectionArgs = {time};

                // This matches on time alone; if several rows share a time, only the first row's
                // fields are passed on.
                Cursor c = db.query("outbox",null,selection , selectionArgs, null, null, null);

                System.out.println("Cursor = "+c);

                contents = null;
                address = null;
                theme = null;

                if (c != null && c.moveToFirst()) {

                    int contentsColIndex = c.getColumnIndex("contents");

                    contents = c.getString(contentsColIndex);

                    int themeColIndex = c.getColumnIndex("theme");

                    theme = c.getString(themeColIndex);

                    int addressColIndex = c.getColumnIndex("address");

                    address = c.getString(addressColIndex);
                }
                // Every matching row's columns are printed to standard output before the cursor is
                // closed; the values passed on were already read above.
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String row = "";
                            for (String cn : c.getColumnNames()) {
                                row = row.concat(cn + " = " + c.getString(c.getColumnIndex(cn)) + "; ");
                            }
                            System.out.println(row);
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                // If no row matched, contents, theme and address are sent as null extras.
                Intent i = new Intent(getActivity(),ActivityGetOutbox.class);

                i.putExtra("contents", contents);
                i.putExtra("theme", theme);
                i.putExtra("address", address);
                startActivity(i);

                System.out.println("Contents " + contents);
                dbHelper.close();
            }
        });

        registerForContextMenu(mListView);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is rebuilt on every resume, so rows added or deleted elsewhere show up.
        lst.clear();
        ArrayList<String> buff = new ArrayList<String>();

        DBHelper dbHelper = new DBHelper(getActivity());

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c1 = db.query("outbox", null, null, null, null, null, null);

        if (c1.moveToFirst()) {
            int timeColIndex = c1.getColumnIndex("time");
            do {

                buff.add(c1.getString(timeColIndex));

            } while (c1.moveToNext());
        }
        c1.close();
        dbHelper.close();

        // Rows are copied in reverse cursor order: cursor rows A, B, C appear as C, B, A.
        for (int i = buff.size() - 1; i >= 0; i--) {
            lst.add(buff.get(i));
        }

        mAdapter.notifyDataSetChanged();


        // The flag is checked only after the full list has loaded, so a pending search replaces
        // that list with filtered results. The flag is then reset, so later resumes show every row
        // again.
        boolean flag_search = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(SEARCHABLE,false);
        if(flag_search)
        {
            showSearchResults();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SEARCHABLE,false).commit();

        }

    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mail_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()) {

            case R.id.menu_item_service:
                // The service menu item restores the unfiltered list.
                search_clear();
                return true;
            case R.id.menu_item_search:
                getActivity().onSearchRequested();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, 1, 0, getResources().getString(R.string.delete_mail));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.position indexes lst, which is in reverse cursor order; the scan below maps it back
        // to a cursor position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int i = 0;

        // Nothing is deleted while offline; a toast is shown instead.
        if(isNetworkAvailable()) {

            DBHelper dbHelper = new DBHelper(getActivity());

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor c1 = db.query("outbox", null, null, null, null, null, null);

            // i counts cursor rows up to and including the first row whose time equals the
            // selected item, giving a 1-based position. For example, a match on the third row
            // leaves i at 3. With no match, i ends equal to the row count.
            if (c1.moveToFirst()) {
                int timeColIndex = c1.getColumnIndex("time");
                do {

                    String buff = c1.getString(timeColIndex);

                    if(buff.equals(lst.get(info.position)))
                    {
                        i = i+1;
                        break;
                    }
                        i = i+1;

                } while (c1.moveToNext());
            }
            c1.close();

            // Every row with the selected time is deleted, not only the row that was counted.
            db.delete("outbox", "time = ?",new String[] {lst.get(info.position)});

            dbHelper.close();

            // The counted position is stored for FragmentDeleteOutBox, which is then swapped into
            // content_frame. Both steps are skipped if the fragment is no longer attached to an
            // activity.
            if(getActivity()!= null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(DELETE_MESSEGE, i).commit();

                FragmentDeleteOutBox fragment = new FragmentDeleteOutBox();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }

        }
        else {
            Toast.makeText(getActivity(), R.string.Network_Error, Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        return super.onContextItemSelected(item);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as available, as does one that is connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * This is the same reload as onResume without the search step, so the list again shows every
     * row in reverse cursor order.
     */
    public void search_clear() {


        lst.clear();
        ArrayList<String> buff = new ArrayList<String>();

        DBHelper dbHelper = new DBHelper(getActivity());

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c1 = db.query("outbox", null, null, null, null, null, null);

        if (c1.moveToFirst()) {
            int timeColIndex = c1.getColumnIndex("time");
            do {

                buff.add(c1.getString(timeColIndex));

            } while (c1.moveToNext());
        }
        c1.close();
        dbHelper.close();

        for (int i = buff.size() - 1; i >= 0; i--) {
            lst.add(buff.get(i));
        }

        mAdapter.notifyDataSetChanged();


    }

    public void search(){


        // This only sets the flag; the filtering runs in the next onResume.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SEARCHABLE,true).commit();

    }

    public void showSearchResults() {

        String time = null;
        // A null query leaves the list as it was.
        String query = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(SEARCH_QUERY, null);
        Log.i(TAG, "Received an searchquery: " + query);

        if(query != null) {

            String theme;

            lst.clear();
            mAdapter.clear();

            DBHelper dbHelper = new DBHelper(getActivity());

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor c1 = db.query("outbox", null, null, null, null, null, null);

            if (c1.moveToFirst()) {
                int themeColIndex = c1.getColumnIndex("theme");
                do {
                    theme = c1.getString(themeColIndex);


                    // This is a case-sensitive substring match: query "Re" matches the theme "Re:
                    // plan" but not "re: plan". Matches are added in cursor order, unlike the
                    // reversed full reload.
                    if(theme.contains(query) )
                    {
                        // The matching row is re-read by id to get its time, because the adapter
                        // and the click handler work with times.
                        String selection = "id = ?";

                        String[] selectionArgs = {c1.getString(c1.getColumnIndex("id"))};

                        Cursor c = db.query("outbox",null,selection , selectionArgs, null, null, null);

                        System.out.println("Cursor = "+c);

                        if (c != null && c.moveToFirst()) {

                            int timeColIndex = c.getColumnIndex("time");

                            time = c.getString(timeColIndex);

                        }
                        c.close();

                        lst.add(time);
                    }
                } while (c1.moveToNext());

                mAdapter.notifyDataSetChanged();
            }
            c1.close();
            dbHelper.close();
        }



    }


    /**
     * Each item's time string is shown as a date line, and the row's theme is looked up as the
     * title, which costs one query per row displayed.
     */
    private class MailAdapter extends ArrayAdapter<String> {

        public MailAdapter(ArrayList<String> lst) {
            super(getActivity(), 0, lst);

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; list_item is inflated only for new rows.
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item, null);

            }


            ImageView imageView = (ImageView)convertView.findViewById(R.id.mail_imageView);
            imageView.setImageResource(R.drawable.mail_unread);

            // A 34-character key is trimmed. Deleting indices 19–33 and then 0–2 leaves the 16
            // characters at original indices 3–18. Keys of any other length are shown unchanged.
            if(getItem(position).length() == 34) {

                StringBuffer buff = new StringBuffer();

                if(getItem(position) != null){
                    buff.append(getItem(position));

                    buff.delete(19,34);

                    buff.delete(0,3);



                    TextView dateTextView = (TextView)convertView.findViewById(R.id.mail_DateView);
                    dateTextView.setText(buff);
                }

            }
            else {
                TextView dateTextView = (TextView)convertView.findViewById(R.id.mail_DateView);
                dateTextView.setText(getItem(position));
            }

            String theme;


            // The theme is fetched by time on every getView call; if no row matches, the title is
            // set to null.
            DBHelper dbHelper = new DBHelper(getActivity());

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String selection = "time = ?";

            String[] selectionArgs = {getItem(position)};

            Cursor c = db.query("outbox",null,selection , selectionArgs, null, null, null);

            System.out.println("Cursor = "+c);

            theme = null;

            if (c != null && c.moveToFirst()) {

                int contentsColIndex = c.getColumnIndex("theme");

                theme = c.getString(contentsColIndex);
            }

            c.close();
            dbHelper.close();

            TextView titleTextView = (TextView)convertView.findViewById(R.id.mail_textView);

            titleTextView.setText(theme);


            return convertView;
        }
    }


    /**
     * Reads messages through MailOutbox on a background thread, then replaces the list with them
     * on the UI thread. A MessagingException is only logged; mails then stays empty, so the list
     * ends up cleared.
     */
    public class MailThread extends AsyncTask<Void, Void, Void> {

        MailOutbox mail;
        private ArrayList<String> mails = new ArrayList<String>();

        public MailThread(Context context, int flag_input, int message_number) {

            this.mail = new MailOutbox(context, flag_input, message_number);

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                mails.addAll(mail.read());

            } catch (MessagingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // lst, the adapter's list, changes only here on the UI thread.
            lst.clear();
            lst.addAll(mails);
            mAdapter.notifyDataSetChanged();

            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

}
