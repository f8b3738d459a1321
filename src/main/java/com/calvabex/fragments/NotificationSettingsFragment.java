/*
 * Reads the stored push, sound and vibration flags into three switches, then builds one switch per
 * push topic. Every switch gets its checked state before its listener, so drawing the screen
 * writes nothing back. After that, each toggle saves at once. setOptionsEnabled greys out sound,
 * vibration and the topic switches whenever the push switch is off.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;

import java.util.ArrayList;

/**
 * Push notification settings: push on or off, sound, vibration, and a switch for each push topic.
 * Sound, vibration and the topics can be changed only while push is on.
 */
public class NotificationSettingsFragment extends Fragment {

    private View rootView;
    private ArrayList<FCMTopicManager.Topic> topics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notification_settings_fragment, container, false);
        // The lambdas below hold the application context, not the activity.
        final Context context = getActivity().getApplicationContext();
        rootView.findViewById(R.id.back).setOnClickListener(v -> getParentFragmentManager().popBackStack());

        Switch pushSwitch = rootView.findViewById(R.id.pushSwitch);
        Switch soundSwitch = rootView.findViewById(R.id.soundSwitch);
        Switch vibrationSwitch = rootView.findViewById(R.id.vibrationSwitch);
        // Listeners are attached later, so these initial setChecked calls store nothing.
        pushSwitch.setChecked(WhizFCMInterface.isPushEnabled(context));
        soundSwitch.setChecked(WhizFCMInterface.isSoundEnabled(context));
        vibrationSwitch.setChecked(WhizFCMInterface.isVibrationEnabled(context));

        LinearLayout topicList = rootView.findViewById(R.id.topicList);
        topics = FCMTopicManager.getPushTopicList();
        // When there are no topics, the heading is hidden and the topic list stays empty.
        if (topics == null || topics.isEmpty()) {
            rootView.findViewById(R.id.topicsTitle).setVisibility(View.GONE);
        } else {
            for (FCMTopicManager.Topic topic : topics) {
                Switch topicSwitch = new Switch(getActivity());
                topicSwitch.setText(topic.displayName);
                // setTextSize(float) is in scaled pixels, while setPadding is in raw pixels.
                topicSwitch.setTextSize(16);
                topicSwitch.setPadding(0, 16, 0, 16);
                topicSwitch.setChecked(topic.userSelected);
                topicSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The toggle changes the shared Topic object, then saves the whole list, so
                    // every topic's current choice is written.
                    topic.userSelected = isChecked;
                    FCMTopicManager.saveUserPushTopicPrefs(topics);
                });
                topicList.addView(topicSwitch);
            }
        }

        // Turning push off or on also disables or enables the dependent switches at once.
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            FCMTopicManager.enablePush(isChecked);
            setOptionsEnabled(isChecked);
        });
        soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> WhizFCMInterface.setSoundEnabled(context, isChecked));
        vibrationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> WhizFCMInterface.setVibrationEnabled(context, isChecked));
        // Sets the enabled state of the dependent switches to match the stored push flag.
        setOptionsEnabled(pushSwitch.isChecked());
        return rootView;
    }

    private void setOptionsEnabled(boolean enabled) {
        rootView.findViewById(R.id.soundSwitch).setEnabled(enabled);
        rootView.findViewById(R.id.vibrationSwitch).setEnabled(enabled);
        LinearLayout topicList = rootView.findViewById(R.id.topicList);
        // This covers every child of the topic list, including each topic switch added above.
        for (int i = 0; i < topicList.getChildCount(); i++)
            topicList.getChildAt(i).setEnabled(enabled);
    }
}
