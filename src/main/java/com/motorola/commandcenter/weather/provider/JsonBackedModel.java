/*
 * Common base for the weather models: each subclass wraps one JSONObject, and getString reads
 * values back by the name of an enum constant.
 */
package com.motorola.commandcenter.weather.provider;

import android.util.Log;

import com.motorola.commandcenter.weather.Weather;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBackedModel {
    private final static String TAG = JsonBackedModel.class.getSimpleName();

    protected JSONObject mObj = new JSONObject();

    JsonBackedModel() {
    }

    /**
     * Returns null when the key has no mapping, and logs that only when error logging is enabled.
     */
    public String getString(Enum<?> key) {
        String value = null;
        try {
            value = mObj.getString(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find string value for key, " + key);
            }
        }

        return value;
    }
}
