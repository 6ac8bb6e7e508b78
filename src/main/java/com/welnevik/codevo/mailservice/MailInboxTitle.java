/*
 * Copies the account's IMAP inbox into the local "mails" SQLite table and returns the stored send
 * times, newest first. The flag given to a constructor picks the work. With 0, read() adds any
 * messages the table does not yet hold. With 1, it marks message msg_nmb deleted on the server and
 * expunges it. Both paths then list the table's time column. New messages are found by comparing
 * the row count with the server's message count, so rows are expected to line up with message
 * numbers. If anything in the server or sync path throws, the list is rebuilt from the table
 * alone.
 */
package com.welnevik.codevo.mailservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailInboxTitle {
	/**
	 * sContext is static, so each constructor call replaces the context that every instance's
	 * read() uses; the last one constructed wins.
	 */
	private static Context sContext;
	private static final String TAG = "MailInbox";
	/**
	 * times and newestFirst are static, so all instances share them. read() clears both first,
	 * and the list it returns is newestFirst itself.
	 */
	private static ArrayList<String> times = new ArrayList<String>();
	private static ArrayList<String> newestFirst = new ArrayList<String>();
	/**
	 * 0 means sync and 1 means delete; any other value runs neither branch, so read() returns an
	 * empty list.
	 */
	private int flag = 0;
	/**
	 * A 1-based IMAP message number, read only when flag is 1; the two-argument constructor leaves
	 * it at 0.
	 */
	private int msg_nmb = 0;

	
	public MailInboxTitle(Context context, int flag_input) {
		 flag = flag_input;
		 sContext = context;
	}
	public MailInboxTitle(Context context, int flag_input, int message_number) {
		 flag = flag_input;
		 sContext = context;
		 msg_nmb = message_number;
	}
	
	public ArrayList read() throws AddressException, MessagingException {
		int i=1;
		times.clear();
		newestFirst.clear();
		try{
			// These are JVM-wide system properties, and Session.getDefaultInstance returns the
			// session built on its first call, so MailOutbox and later calls share these settings.
			Properties props = System.getProperties();
			props.put("mail.smtp.host", "smtp.gmail.com");
			props.put("mail.smtp.socketFactory.port", "465");
			props.put("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.port", "465");
			Session session = Session.getDefaultInstance(props, null);
			String save_email = PreferenceManager
					.getDefaultSharedPreferences(sContext).getString(
							FragmentSignIn.SIGNIN_LOGIN, null);
			// The password falls back to FragmentSignIn.sSignInPass when none is saved; the login
			// has no fallback and may be null.
			String save_pass = PreferenceManager
					.getDefaultSharedPreferences(sContext).getString(
							FragmentSignIn.SIGNIN_PASS, FragmentSignIn.sSignInPass);

			/* Get the store to read the mail. */
			Store store = session.getStore("imaps");
			store.connect("smtp.gmail.com", save_email, save_pass);
			/* Mention the folder name which you want to read. */
			Folder inbox = store.getFolder("inbox");
			/* Open the inbox using store. */
			inbox.open(Folder.READ_WRITE);
			int messageCount = 0;
			/* Sync the messages of the Inbox into the database */
			if (flag == 0){
			messageCount = inbox.getMessageCount();
			System.out.println("Total Messages:- " + messageCount);
			DBHelper dbhelper = new DBHelper(sContext);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor c;
			c = db.query("mails", null, null, null, null, null, null);
			System.out.println("Rows in DB:  "+c.getCount());			
			// The table is empty, so messages 1..messageCount are inserted in server order and row
			// k matches message k.
			if  (c.getCount() == 0) {
				// One ContentValues is reused, but each iteration puts all five keys again, so
				// nothing carries over from the previous message.
				ContentValues cv = new ContentValues();
				for(i=1;i<=messageCount;i++){
					Message msg = inbox.getMessage(i);

					Object msgcon = msg.getContent();

				    Address[] froms = msg.getFrom();
				    // Only the first From address is kept; a message with no From header gets a
				    // null address.
				    String adr = (froms == null) ? null: ( (InternetAddress) froms[0] ).getAddress();

				    // Every message gets a row, so rows keep matching message numbers: content
				    // that is neither text nor multipart is stored empty. For multipart, only the
				    // first body part becomes "contents".
				    if(!(msgcon instanceof Multipart)) {
				        String body = (msgcon instanceof java.lang.String) ? (String)msgcon : "";
					cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
					cv.put("contents", body);
					// Every synced inbox row starts with status "0".
					cv.put("status", "0");
					cv.put("time", msg.getSentDate().toString());
					cv.put("address", adr);
					db.insert("mails", null, cv);
				    }
				    else
				    	if(msgcon instanceof Multipart) {

				        Multipart multi = (Multipart) msgcon;

				        BodyPart bp = multi.getBodyPart(0);
				        cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
						cv.put("contents", bp.getContent().toString());
						cv.put("status", "0");
						cv.put("time", msg.getSentDate().toString());
						cv.put("address", adr);
						db.insert("mails", null, cv);
				        	        
				    }
				    
				}
			}
			// c.getCount() still holds the count read before any inserts, so this branch is
			// skipped right after the empty-table fill. Example: 10 rows and 13 messages run i =
			// 10, 11, 12, which fetch messages 11, 12 and 13.
			if (( c.getCount() > 0 ) && ( messageCount > c.getCount())) {
				ContentValues cv = new ContentValues();
				for(i=c.getCount();i<messageCount;i++){
					Message msg = inbox.getMessage(i+1);

					Object msgcon = msg.getContent();

				    Address[] froms = msg.getFrom();
				    String adr = (froms == null) ? null: ( (InternetAddress) froms[0] ).getAddress();

				    if(!(msgcon instanceof Multipart)) {
				        String body = (msgcon instanceof java.lang.String) ? (String)msgcon : "";
					cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
					cv.put("contents", body);
					cv.put("status", "0");
					cv.put("time", msg.getSentDate().toString());
					cv.put("address", adr);
					db.insert("mails", null, cv);
				    }
				    else
				    	if(msgcon instanceof Multipart) {

				        Multipart multi = (Multipart) msgcon;

				        BodyPart bp = multi.getBodyPart(0);
				        cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
						cv.put("contents", bp.getContent().toString());
						cv.put("status", "0");
						cv.put("time", msg.getSentDate().toString());
						cv.put("address", adr);
						db.insert("mails", null, cv);
				        	        
				    }
				    
				}
				
				
			}
			
			
			times.clear();
			c.close();
			// The table is queried again so the cursor sees the rows just inserted.
			c = db.query("mails", null, null, null, null, null, null);
			if (c.moveToFirst()) {	
					int timeColIndex = c.getColumnIndex("time");
					do {  
					 times.add(c.getString(timeColIndex));
					} while (c.moveToNext());
					}
			c.close();
			dbhelper.close();
			// close(true) expunges any messages flagged deleted before the store disconnects.
			inbox.close(true);
			store.close();
			}
			
			if (flag == 1){
				// Удалить.
				Message msg = inbox.getMessage(msg_nmb);
		        Log.i(TAG,"Номер сообщения: "+msg_nmb+"Тема сообщения "+msg.getSubject());
				msg.setFlag(Flags.Flag.DELETED, true);
				// Setting the flag only marks the message; the expunge done by close(true) removes
				// it from the server. The local table is only read afterwards.
				inbox.close(true);
				store.close();
							DBHelper dbhelper = new DBHelper(sContext);
							SQLiteDatabase db = dbhelper.getWritableDatabase();
							Cursor c;
							c = db.query("mails", null, null, null, null, null, null);
				times.clear();
				if (c.moveToFirst()) {	
						int timeColIndex = c.getColumnIndex("time");
						int themeColIndex = c.getColumnIndex("theme");
						do {  
						 times.add(c.getString(timeColIndex));
						 System.out.println("DATA BASE:- " + c.getString(themeColIndex));
						} while (c.moveToNext());
						}
				c.close();
				dbhelper.close();
			}


			
			
			
		}
		catch (Exception e){
			// Any failure, such as no network or a rejected login, falls back to the times already
			// stored, so callers still get the cached list.
			e.printStackTrace();
			DBHelper dbhelper = new DBHelper(sContext);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor c;
			c = db.query("mails", null, null, null, null, null, null);			
			times.clear();
			if (c.moveToFirst()) {	
					int timeColIndex = c.getColumnIndex("time");
					int themeColIndex = c.getColumnIndex("theme");
					do {  
					 times.add(c.getString(timeColIndex));
					 System.out.println("DATA BASE:- " + c.getString(themeColIndex));
					} while (c.moveToNext());
					}
			c.close();
			dbhelper.close();

		}
		
		// Hack для сортировки в правильном порядке
		for(i=times.size()-1;i>=0;i--) newestFirst.add(times.get(i));

		
		// Reversing the row order puts the newest first: [t1, t2, t3] becomes [t3, t2, t1]. The
		// returned list is the shared static one, so the next read() clears it under any caller
		// still holding it.
		return newestFirst;

	}
	
}
