/*
 * Supplies a FragmentGetOutbox as the fragment this SingleFragmentActivity hosts.
 */
package com.welnevik.codevo.mailservice;

import android.support.v4.app.Fragment;

public class ActivityGetOutbox extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment(){
        return new FragmentGetOutbox();
    }
}
