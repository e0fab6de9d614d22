/*
 * Shows the app's general settings in a preference fragment placed over the activity's content
 * area, with the toolbar Up arrow closing the screen. The activity records the "startedBy" extra,
 * or "main" when absent, in a static field before adding the fragment. The fragment loads the
 * preference definitions and keeps the default player entry's summary matched to its stored value,
 * both at start and after each change.
 */
package com.smart.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity
{

    /**
     * Static, so it outlives the instance and is overwritten each time the activity is created.
     */
    private static String startedBy;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        startedBy = intent.getStringExtra("startedBy");
        if (startedBy == null) {
            startedBy = "main";
        }
        // replace rather than add, so the previous fragment in the content view is swapped out
        // instead of being stacked under the new one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
        private int mode = Context.MODE_PRIVATE;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {

            super.onCreate(savedInstanceState);


            addPreferencesFromResource(R.xml.pref_general);
            bindPreferenceSummary(findPreference(getString(R.string.key_default_player)));
        }


        /**
         * For a list preference the summary becomes the visible entry label of the matching value:
         * a value at index 2 shows getEntries()[2], and an unknown value clears the summary.
         * Returning true lets the new value be saved.
         */
        Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String stringValue = newValue.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    int prefIndex = listPreference.findIndexOfValue(stringValue);
                    CharSequence summary = null;
                    if (prefIndex >= 0) {
                        summary = listPreference.getEntries()[prefIndex];
                    }
                    preference.setSummary(summary);
                } else {
                    // For all other preferences, set the summary to the value's
                    // simple string representation.

                    preference.setSummary(stringValue);
                }
                return true;
            }
        };


        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.
         *
         * @see #summaryListener
         */
        private void bindPreferenceSummary(Preference preference)
        {

            // The listener is attached first so later changes keep updating the summary.
            preference.setOnPreferenceChangeListener(summaryListener);


            // The current value is pushed through the listener once so the summary is right on
            // first display; checkboxes read a boolean (default false), the rest a string (default
            // "").
            if (preference instanceof CheckBoxPreference) {
                summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
            } else {
                summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
            }

        }

    }






}
