/*
 * Inflates the settings list, sets the host activity's title and wires two rows, one starting
 * SettingsOnlineActivity and the other SettingsPinActivity. The fragment keeps no state; each tap
 * launches a new activity from getActivity().
 */
package com.application.vfeed.section.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.application.vfeed.R;

/**
 * The settings section of MainActivity ("fragment_settings"): each row opens a settings screen.
 */
public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // Set each time the view is created, so coming back to this section restores the title.
        getActivity().setTitle("Настройки");
        view.findViewById(R.id.settings_online).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SettingsOnlineActivity.class)));
        view.findViewById(R.id.settings_pin).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SettingsPinActivity.class)));
        return view;
    }
}
