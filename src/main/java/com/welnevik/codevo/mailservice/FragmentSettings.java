/*
 * Shows two settings checkboxes, each set from its stored state when the view is built. The first
 * mirrors whether PollService's alarm is on and toggles that alarm when clicked. The second stores
 * the sound preference under SOUND_IS_ENABLE. Each click writes straight through, so there is no
 * separate save step.
 */
package com.welnevik.codevo.mailservice;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class FragmentSettings extends Fragment {

    private CheckBox service_checkBox , sound_checkBox;
    /**
     * This preference defaults to false when unset, so sound is off until the box is first
     * checked.
     */
    public static final String SOUND_IS_ENABLE = "soundEnable";
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup parent,Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_settings, parent, false);

        service_checkBox = (CheckBox)v.findViewById(R.id.service_settings_CheckBox);
        sound_checkBox = (CheckBox)v.findViewById(R.id.service_sound_CheckBox);

        if (PollService.isServiceAlarmOn(getActivity())) {
            service_checkBox.setChecked(true);
        }
        else {
            service_checkBox.setChecked(false);
        }

        boolean flag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(SOUND_IS_ENABLE,false);

        if(flag)
        {
            sound_checkBox.setChecked(true);

        }
        else {
            sound_checkBox.setChecked(false);
        }

        service_checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm is toggled from its own current state, not from the checkbox. The box
                // stays in step only because both were set from the same state when the view was
                // created.
                boolean shouldStartAlarm = !PollService.isServiceAlarmOn(getActivity());
                PollService.setServiceAlarm(getActivity(), shouldStartAlarm);
            }
        });

        sound_checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's state is read after the click has toggled it, so the stored preference
                // always matches what is shown.
                if(sound_checkBox.isChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SOUND_IS_ENABLE, true).commit();
                }
                else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(SOUND_IS_ENABLE,false).commit();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
