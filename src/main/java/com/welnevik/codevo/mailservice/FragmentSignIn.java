/*
 * Tests the entered credentials by opening an IMAPS store in a background task and, on success,
 * records the login and opens Activity_app. The click handler first saves or clears the remembered
 * credentials, copies the field texts into mLogin and mPass, then runs MailThread. The task
 * reports through the shared field signInResult: 1 for success, 2 for rejected credentials and 0
 * for any other mail error. The button is disabled while a task runs.
 */
package com.welnevik.codevo.mailservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class FragmentSignIn extends Fragment {

    EditText login, password;
    GridLayout gridTable;
    Button enter;
    public static final String TAG = "FragmentSignIn";
    ProgressBar mProgressBar;
    /**
     * Starts at 1 and is reset to 1 after each attempt, so the background step only writes it on
     * failure.
     */
    int signInResult = 1;
    CheckBox check;
    /**
     * The SAVE_* keys hold the remembered form values that pre-fill the form next time. The
     * SIGNIN_* keys hold the credentials of the last successful sign-in.
     */
    public static final String SAVE_LOG = "SaveLogin";
    public static final String SAVE_DATA = "SaveData";
    public static final String SAVE_PASS = "SavePassword";
    public static final String SIGNIN_LOGIN = "signin_login";
    public static final String SIGNIN_PASS = "signin_pass";
    String mLogin, mPass;
    /** The signed-in password in memory: its only copy when the user chose not to save it. */
    public static String sSignInPass;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup parent,
                              Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_signin, parent, false);

        // The form is pre-filled only if saving was enabled on the last attempt.
        Boolean save_data = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(SAVE_DATA,false);
        String save_log = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(SAVE_LOG,null);
        String save_pass = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(SAVE_PASS,null);

        login = (EditText)v.findViewById(R.id.signin_login);
        password = (EditText)v.findViewById(R.id.signin_password);
        enter = (Button)v.findViewById(R.id.signin_enter);
        check = (CheckBox)v.findViewById(R.id.signin_checkBox);
        mProgressBar = (ProgressBar)v.findViewById(R.id.signin_progressBar);
        gridTable =(GridLayout)v.findViewById(R.id.signin_table);
        mProgressBar.setVisibility(View.INVISIBLE);

        if(save_data)
        {
            check.setChecked(true);
            login.setText(save_log);
            password.setText(save_pass);
        }

        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG,"IS PRESSED");

                mProgressBar.setVisibility(View.VISIBLE);

                // With the box checked, both login and password are stored. Otherwise the login is
                // still stored, but the saved password is removed.
                if(check.isChecked() && login.getText() != null && password.getText() != null) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SAVE_DATA,true).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(SAVE_LOG,login.getText().toString()).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(SAVE_PASS,password.getText().toString()).commit();
                }
                else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SAVE_DATA,false).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(SAVE_LOG,login.getText().toString()).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(SAVE_PASS).commit();
                }

                // The texts are copied here because doInBackground runs off the UI thread and
                // reads these fields instead of the views.
                mLogin = login.getText().toString();
                mPass = password.getText().toString();

                MailThread mail = new MailThread();
                mail.execute();

            }
        });

        return v;
    }

     public class MailThread extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {

            // Disabling the button keeps a second task from starting while one is running.
            enter.setEnabled(false);

        }

         @Override
         protected Void doInBackground(Void... params) {


             // System.getProperties() returns the process-wide properties, so these entries stay
             // set for the rest of the process.
             Properties props = System.getProperties();
             props.put("mail.smtp.host", "smtp.gmail.com"); //SMTP Host
             props.put("mail.smtp.socketFactory.port", "465"); //SSL Port
             props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory"); //SSL Factory Class
             props.put("mail.smtp.auth", "true"); //Enabling SMTP Authentication
             props.put("mail.smtp.port", "465"); //SMTP Port

             Session session = Session.getDefaultInstance(props, null);

             // AuthenticationFailedException and NoSuchProviderException are subclasses of
             // MessagingException, so they have to be caught before it to get their own codes. A
             // rejected login gives 2; every other mail error gives 0.
             try {

                 // Success means only that the connect and close completed; nothing is read from
                 // the store.
                 Store store = session.getStore("imaps");
                 store.connect("smtp.gmail.com",mLogin,mPass);
                 store.close();

             } catch (NoSuchProviderException e) {
                 e.printStackTrace();
                 signInResult =0;
             } catch (AuthenticationFailedException e) {
                 e.printStackTrace();
                 signInResult = 2;
             } catch (MessagingException e) {
                 e.printStackTrace();
                 signInResult=0;
             }

             return null;
         }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Each failure code shows its own toast and hides the progress bar, leaving the user
            // on this screen.
            if(signInResult==0)
            {
                Toast.makeText(getActivity(), R.string.Network_Error, Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            else if(signInResult == 2)
            {
                Toast.makeText(getActivity(), R.string.login_issue, Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            else if(signInResult == 1)
            {
                mProgressBar.setVisibility(View.INVISIBLE);

                // The values are read from the views again here, not from mLogin and mPass, so
                // edits made while the task ran are what get stored.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(SIGNIN_LOGIN,login.getText().toString()).commit();
                if(check.isChecked())
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(SIGNIN_PASS,password.getText().toString()).commit();
                else
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(SIGNIN_PASS).commit();
                // The password is kept in memory in every case, so it is still available after
                // SIGNIN_PASS has been removed.
                sSignInPass = password.getText().toString();

                Intent i = new Intent(getActivity(),Activity_app.class);
                startActivity(i);
            }

            // Reset so the next attempt again starts from success.
            signInResult = 1;

            enter.setEnabled(true);
        }
    }
}
