/*
 * Sets the activity_fragment layout and, on a first start only, adds the fragment from
 * createFragment() to its fragmentContainer.
 */
package com.welnevik.codevo.mailservice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that shows the one fragment that createFragment() makes. On recreation the fragment
 * that the manager restored stays.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Called only when the container is empty.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager has already put the saved fragment back in the container;
        // adding another one would stack two.
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
