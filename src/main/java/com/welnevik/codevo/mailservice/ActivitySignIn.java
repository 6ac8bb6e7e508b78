/*
 * Supplies a FragmentSignIn as the fragment this SingleFragmentActivity hosts.
 */
package com.welnevik.codevo.mailservice;

import android.support.v4.app.Fragment;

public class ActivitySignIn extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment(){
        return new FragmentSignIn();
    }

}
