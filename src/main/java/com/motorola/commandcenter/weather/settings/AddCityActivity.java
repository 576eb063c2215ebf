package com.motorola.commandcenter.weather.settings;

import android.app.Activity;

/**
 * Adds a city by search. (Skeleton: filled in by the settings work.)
 */
public class AddCityActivity extends Activity {
}
