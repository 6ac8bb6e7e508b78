/*
 * Runs as a background service that polls for new inbox mail each time its repeating alarm fires.
 * When a network is available, it counts the rows in "mails", then syncs through MailInboxTitle.
 * If more times come back than rows existed before, it plays an optional sound and builds a
 * notification. The notification is handed on through an ordered broadcast limited to the private
 * permission. Static helpers start or cancel the alarm and report whether its PendingIntent still
 * exists.
 */
package com.welnevik.codevo.mailservice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

import javax.mail.MessagingException;

public class PollService extends IntentService {

    /**
     * The preference key written by setServiceAlarm; isServiceAlarmOn checks the PendingIntent,
     * not this value.
     */
    public static final String PREF_IS_ALARM_ON = "isAlarmOn";

    public static final String ACTION_SHOW_NOTIFICATION = "com.welnevik.codevo.mailservice.fragmentmaillist.SHOW_NOTIFICATION";
    /**
     * This holds the same string as Manifest.permission.PRIVATE; receivers of the notification
     * broadcast must hold it.
     */
    public static final String PERM_PRIVATE = "com.welnevik.codevo.mailservice.fragmentmaillist.PRIVATE";
	
  
    /**
     * Pairs a sync with a notify step: doInBackground decides whether new mail arrived, and
     * onPostExecute acts on that decision.
     */
    public class MailThread extends AsyncTask <Void, Void, Void> {
		
    	
		private int flag;
    	private ArrayList<String> mails = new ArrayList<String>();
    	/**
    	 * Created with the flag passed in; PollService passes 0, so read() syncs.
    	 */
    	MailInboxTitle mail; 

		
    	public MailThread(Context context, int flag_input) {
    		mail = new MailInboxTitle(context, flag_input);
		}

		
		@Override
		protected Void doInBackground(Void... arg0) 
        {
			// Reset here so each run decides afresh; 1 means new mail was found.
			flag = 0;
			DBHelper dbhelper = new DBHelper(getApplicationContext());
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor c;
			// Rows are counted before the sync, giving the baseline to compare with.
			c = db.query("mails", null, null, null, null, null, null);
			System.out.println("Rows in DB:  "+c.getCount());
			int count = c.getCount();
			c.close();
			dbhelper.close();
			try {
				// read() with flag 0 returns one time per row after syncing, or the stored rows if
				// it failed.
				mails.addAll(mail.read());
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "Mails: "+mails.size());
			Log.i(TAG, "DB count: "+count);
			// Example: 10 rows before and 12 times after sets flag to 1. A failed sync returns the
			// same 10 rows and leaves it at 0.
			if (mails.size() > count) flag = 1;
			return null;
			
		}
		@Override
		protected void onPostExecute(Void result) {
            
			super.onPostExecute(result);
			if (flag == 1){
			Intent intent = new Intent(getApplication(), Activity_app.class);
			// Sound plays only when the setting is on; it defaults to off.
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(FragmentSettings.SOUND_IS_ENABLE, false)) { 	  
				try {
				    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				    r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			final Resources res = getResources();

			// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent;
			// FLAG_ONE_SHOT lets it fire once.
			PendingIntent pendingIntent
			  = PendingIntent.getActivity(getApplicationContext(),
			      0,
			      intent,
			      PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notific = new NotificationCompat.Builder(getApplicationContext())
			  .setTicker(res.getString(R.string.new_mail_title))
			  .setSmallIcon(android.R.drawable.ic_menu_report_image)
			  .setContentTitle(res.getString(R.string.new_mail_title))
			  .setContentText(res.getString(R.string.new_mail_text))
			  .setContentIntent(pendingIntent)
			  .setAutoCancel(true)
			  .build();

			// Request code 0 is sent with every new-mail notification.
			showBackgroundNotification(0, notific);
			
			mails.clear();

			}

			
        } 

    }
   

    /**
     * Repeat period in milliseconds for the alarm set in setServiceAlarm.
     */
    private static final int POLL_INTERVAL = 25000; // 25 с
    public static final String TAG = "PollService";
    
    public PollService() {
		  super("PollService");
		}

    @Override
    protected void onHandleIntent(Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // Polls only if background data is allowed and some network is active; otherwise the
        // intent is dropped.
        boolean isNetworkAvailable = cm.getBackgroundDataSetting() && cm.getActiveNetworkInfo() != null;
        if (isNetworkAvailable) {
        	Log.i(TAG, "Received an intent: " + intent);
				// The mail work runs here on the service's worker thread, so it is done before
				// onHandleIntent returns and the service stops.
				final MailThread mailThread = new MailThread(getApplicationContext(), 0);
				mailThread.onPostExecute(mailThread.doInBackground());

        }
    }
    
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, PollService.class);
        // Flags 0 returns the existing PendingIntent for an equal intent, so turning off cancels
        // the same one that turning on scheduled.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            // RTC alarms start now, repeat every POLL_INTERVAL and do not wake a sleeping device.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    POLL_INTERVAL, pi);
        } else {
            alarmManager.cancel(pi);
            // The PendingIntent itself is also cancelled so that isServiceAlarmOn's FLAG_NO_CREATE
            // lookup then returns null.
            pi.cancel();
        }
        
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(PollService.PREF_IS_ALARM_ON, isOn).commit();
        
    }
    
    public static boolean isServiceAlarmOn(Context context) {
        Intent i = new Intent(context, PollService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        // A live PendingIntent for this service counts as the alarm being on.
        return pi != null;
    }
    
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        // As an ordered broadcast, receivers run one at a time and can change the result that
        // starts as RESULT_OK. No final receiver is given.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }
    
}
