/*
 * Shows the settings screen from R.xml.preferences and copies each change into the TimesPrefs file
 * that BootReceiver and AlarmReceiver read. The Confirmation, Persistent and Toast checkboxes each
 * write their new checked state on click. The reboot-method list updates its own title and summary
 * and stores the chosen string. The Last Reboot entry shows the value BootReceiver recorded, read
 * once when the screen is created.
 */
package com.torletra.reboot.scheduler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

    public Preferences activity = this;

    public static final String PREF_TIMES = "TimesPrefs";


    public static final Integer reqCode_settings = 2;

    private String RebootMethod;

    private String LastReboot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
        // Read once here; the defaults are AlarmReceiver's own Legacy Reboot default and a
        // placeholder for when BootReceiver has not run yet.
        RebootMethod = Savetimes.getString("RebootMethod", "Legacy Reboot");
        LastReboot = Savetimes.getString("Last Reboot", "Not recorded yet");

        // CheckBoxPreference keeps its value in the preference manager's own shared preferences,
        // and these listeners copy it into TimesPrefs under the same key. Preference toggles the
        // box before calling the click listener, so isChecked already holds the new state.
        final CheckBoxPreference conf = (CheckBoxPreference) findPreference("Confirmation");
        conf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (conf.isChecked()) {
                    SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = Savetimes.edit();
                    prefEditor.putBoolean("Confirmation", true);
                    prefEditor.commit();
                } else {
                    SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = Savetimes.edit();
                    prefEditor.putBoolean("Confirmation", false);
                    prefEditor.commit();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        // In BootReceiver, Persistent decides whether the ongoing notification is shown or
        // cancelled.
        final CheckBoxPreference pers = (CheckBoxPreference) findPreference("Persistent");
        pers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (pers.isChecked()) {
                    SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = Savetimes.edit();
                    prefEditor.putBoolean("Persistent", true);
                    prefEditor.commit();
                } else {
                    SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = Savetimes.edit();
                    prefEditor.putBoolean("Persistent", false);
                    prefEditor.commit();
                }
                return true;
            }
        });

        // In BootReceiver, Toast decides whether the scheduled time is shown after the alarm is
        // set.
        final CheckBoxPreference tost = (CheckBoxPreference) findPreference("Toast");
        tost.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (tost.isChecked()) {
                    SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = Savetimes.edit();
                    prefEditor.putBoolean("Toast", true);
                    prefEditor.commit();
                } else {
                    SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = Savetimes.edit();
                    prefEditor.putBoolean("Toast", false);
                    prefEditor.commit();
                }
                return true;
            }
        });



        // The title shows the stored method name, and the summary has three cases; any value other
        // than the first two gets the system-reboot text.
        final Preference listPreference = getPreferenceManager().findPreference("RebootMethod");
        listPreference.setTitle(RebootMethod );
        if (RebootMethod.equals("Legacy Reboot")) {
            listPreference.setSummary("Original reboot method");
        } else if (RebootMethod.equals("HTC 10 Reboot")) {
            listPreference.setSummary("Reboot tested successfully on HTC 10");
        } else {
            listPreference.setSummary("Use system provided reboot (if applicable)");
        }
        // Returning true also lets the list keep the new value in its own store. The string
        // written to TimesPrefs is what AlarmReceiver compares with Legacy Reboot and System
        // Reboot.
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String userSelectedValue = (String) newValue;
                listPreference.setTitle(userSelectedValue);
                if (userSelectedValue.equals("Legacy Reboot")) {
                    listPreference.setSummary("Original reboot method");
                } else if (userSelectedValue.equals("HTC 10 Reboot")) {
                    listPreference.setSummary("Reboot tested successfully on HTC 10");
                } else {
                    listPreference.setSummary("Use system provided reboot (if applicable)");
                }

                SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = Savetimes.edit();
                prefEditor.putString("RebootMethod", userSelectedValue);
                prefEditor.commit();
                return true;
            }
        });

        // The summary is set once from the value read above, so it does not change while the
        // screen stays open.
        final Preference lstReboot = getPreferenceManager().findPreference("Last Reboot");
        lstReboot.setSummary(LastReboot);
    }
}
