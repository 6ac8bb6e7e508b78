/*
 * Does for the account's Gmail sent-mail folder what MailInboxTitle does for the inbox, storing
 * rows in the "outbox" table and returning their send times newest first. The constructor flag
 * picks between syncing new messages (0) and deleting message msg_nmb on the server (1). Either
 * way, the table's time column is then collected. New messages are detected by the gap between the
 * row count and the folder's message count. On any exception, only the stored rows are listed.
 */
package com.welnevik.codevo.mailservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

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

public class MailOutbox {
	/**
	 * This context is shared by all instances and set by whichever constructor ran last.
	 */
	private static Context sContext;
	/**
	 * Static lists shared by every instance; read() clears both before use and returns newestFirst.
	 */
	private static ArrayList<String> times = new ArrayList<String>();
	private static ArrayList<String> newestFirst = new ArrayList<String>();
	/**
	 * This chooses the branch in read(); values other than 0 or 1 skip both branches and give an
	 * empty list.
	 */
	private int flag = 0;
	private int msg_nmb = 0;

	
	public MailOutbox(Context context, int flag_input) {
		 flag = flag_input;
		 sContext = context;
	}
	public MailOutbox(Context context, int flag_input, int message_number) {
		 flag = flag_input;
		 sContext = context;
		 msg_nmb = message_number;
	}
	public ArrayList read() throws AddressException, MessagingException {
		int i=0;
		times.clear();
		newestFirst.clear();
		try{
			// These system properties and the default session are process-wide and shared with
			// MailInboxTitle.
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
			// The same saved login as the inbox reader is used, and the password has the same
			// fallback.
			String save_pass = PreferenceManager
					.getDefaultSharedPreferences(sContext).getString(
							FragmentSignIn.SIGNIN_PASS, FragmentSignIn.sSignInPass);

			/* Get the store to read the mail. */
			Store store = session.getStore("imaps");
			// This uses Gmail's IMAP host, unlike the inbox reader's connect call.
			store.connect("imap.gmail.com", save_email, save_pass);
			/* Mention the folder name which you want to read. */
			Folder outbox = store.getFolder("[Gmail]/Отправленные");
			/* Open the folder using store. */
			outbox.open(Folder.READ_WRITE);
			int messageCount = 0;
			/* Sync the sent messages into the database */
			if (flag == 0){
			messageCount = outbox.getMessageCount();
			System.out.println("Total Messages:- " + messageCount);  
			DBHelper dbhelper = new DBHelper(sContext);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor c;
			c = db.query("outbox", null, null, null, null, null, null);
			System.out.println("Rows in DB:  "+c.getCount());
			// When the table is empty, the whole folder is copied in server order so that row
			// positions match message numbers.
			if  (c.getCount() == 0){
				// This one ContentValues is refilled with the same four keys for every message.
				ContentValues cv = new ContentValues();
				for(i=1;i<=messageCount;i++){
					Message msg = outbox.getMessage(i);
					
					Object msgcon = msg.getContent();

				    Address[] froms = msg.getFrom();
				    // Only the first From address is stored; it is null when the header is absent.
				    String adr = (froms == null) ? null: ( (InternetAddress) froms[0] ).getAddress();
				    

				    // Every message gets a row, so rows keep matching message numbers: content
				    // that is neither text nor multipart is stored empty. A multipart message
				    // contributes just its first body part.
				    if(!(msgcon instanceof Multipart)) {
				        String body = (msgcon instanceof java.lang.String) ? (String)msgcon : "";
					cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
					cv.put("contents", body);
					// Outbox rows have no status value, unlike inbox rows.
					cv.put("time", msg.getSentDate().toString());
					cv.put("address", adr);
					db.insert("outbox", null, cv);
				    }
				    else
				    	if(msgcon instanceof Multipart) {

				        Multipart multi = (Multipart) msgcon;

				        BodyPart bp = multi.getBodyPart(0);
				        cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
						cv.put("contents", bp.getContent().toString());
						cv.put("time", msg.getSentDate().toString());
						cv.put("address", adr);
						db.insert("outbox", null, cv);
				        	        
				    }
				}
			}
			// This branch uses the row count captured before inserting, so it does not run right
			// after an initial fill. Example: 4 rows and 6 messages run i = 4, 5, which fetch
			// messages 5 and 6.
			if (( c.getCount() > 0 ) && ( messageCount > c.getCount())) {
				ContentValues cv = new ContentValues();
				for(i=c.getCount();i<messageCount;i++){
					Message msg = outbox.getMessage(i+1);

					Object msgcon = msg.getContent();

				    Address[] froms = msg.getFrom();
				    

				    String adr = (froms == null) ? null: ( (InternetAddress) froms[0] ).getAddress();
				    

				    if(!(msgcon instanceof Multipart)) {
				        String body = (msgcon instanceof java.lang.String) ? (String)msgcon : "";
					cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
					cv.put("contents", body);
					cv.put("time", msg.getSentDate().toString());
					cv.put("address", adr);
					db.insert("outbox", null, cv);
				    }
				    else
				    	if(msgcon instanceof Multipart) {

				        Multipart multi = (Multipart) msgcon;

				        BodyPart bp = multi.getBodyPart(0);
				        cv.put("theme", msg.getSubject() == null ? "" : msg.getSubject());
						cv.put("contents", bp.getContent().toString());
						cv.put("time", msg.getSentDate().toString());
						cv.put("address", adr);
						db.insert("outbox", null, cv);
				        	        
				    }
				    
				}
				
				
			}
			
			
			times.clear();
			c.close();
			// A fresh query picks up the rows inserted above.
			c = db.query("outbox", null, null, null, null, null, null);
			if (c.moveToFirst()) {	
					int timeColIndex = c.getColumnIndex("time");
					do {  
					 times.add(c.getString(timeColIndex));
					 System.out.println("DATA BASE:- " + c.getString(timeColIndex));
					} while (c.moveToNext());
					}
			c.close();
			dbhelper.close();
			// close(true) expunges flagged messages before the store is closed.
			outbox.close(true);
			store.close();
			}
			
			if (flag == 1){
				// Удалить.
				Message msg = outbox.getMessage(msg_nmb);
				msg.setFlag(Flags.Flag.DELETED, true);
				// This close(true) expunges the flagged message; the table below is only read.
				outbox.close(true);
				store.close();
	
				DBHelper dbhelper = new DBHelper(sContext);
				SQLiteDatabase db = dbhelper.getWritableDatabase();
				Cursor c;
				c = db.query("outbox", null, null, null, null, null, null);
	
				times.clear();
				if (c.moveToFirst()) {	
						int timeColIndex = c.getColumnIndex("time");
						do {  
						 times.add(c.getString(timeColIndex));
						 System.out.println("DATA BASE:- " + c.getString(timeColIndex));
						} while (c.moveToNext());
						}
				c.close();
				dbhelper.close();
			}


			
			
			
		}
		catch (Exception e){
			// If the server work fails, the times already stored are listed instead.
			e.printStackTrace();
			DBHelper dbhelper = new DBHelper(sContext);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor c;
			c = db.query("outbox", null, null, null, null, null, null);			
			times.clear();
			if (c.moveToFirst()) {	
						int timeColIndex = c.getColumnIndex("time");

						do {  
						 times.add(c.getString(timeColIndex));
						 System.out.println("DATA BASE:- " + c.getString(timeColIndex));
						} while (c.moveToNext());
					}
			c.close();
			dbhelper.close();

		}
		

		// This turns row order into newest first; [a, b, c] becomes [c, b, a].
		for(i=times.size()-1;i>=0;i--) newestFirst.add(times.get(i));

		
		
		// The shared static list is returned, so another read() call empties and refills it.
		return newestFirst;

	}
	

	
}
