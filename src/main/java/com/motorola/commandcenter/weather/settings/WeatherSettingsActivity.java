package com.motorola.commandcenter.weather.settings;

import android.preference.PreferenceActivity;

/**
 * The weather settings screen. (Skeleton: filled in by the settings work.)
 */
public class WeatherSettingsActivity extends PreferenceActivity {
}
