/*
 * One day's forecast held as JSON keyed by Day_Key names, with a check that all twelve keys are
 * present.
 */
package com.motorola.commandcenter.weather.provider;

import org.json.JSONObject;

public class DayWeatherModel extends JsonBackedModel {
	public enum Day_Key {
        DATE, DAY, MONTH, HIGH_TEMP, LOW_TEMP, HIGH_TEMP_UNIT, LOW_TEMP_UNIT, DAY_ICON, DAY_PHRASE, NIGHT_ICON, NIGHT_PHRASE, LINK
    }
	
	/**
	 * False as soon as any key is absent or holds JSON null, so a partly filled day is rejected.
	 */
	public boolean isValid() {
        boolean valid = true;
        for (Day_Key key : Day_Key.values())
            if (mObj.isNull(key.name())) {
                valid = false;
                break;
            }
        return valid;
    }
	
	public JSONObject obj() {
        return mObj;
    }

    /**
     * Pretty-prints with a two-space indent; any exception while formatting yields an empty string
     * rather than propagating.
     */
    public String toString() {
        String ret = "";
        try {
            ret = mObj.toString(2);
        } catch (Exception e) {
        }
        return ret;
    }
}
