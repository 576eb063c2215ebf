/*
 * One hour's forecast held as JSON keyed by Hour_Key names.
 */
package com.motorola.commandcenter.weather.provider;

import org.json.JSONObject;

public class HourWeatherModel extends JsonBackedModel {
	public enum Hour_Key { HOUR, AM_PM, TEMP, ICON, PHRASE, LINK }
	
	/**
	 * Fails at the first of the six keys that is missing or holds JSON null, so a partly filled
	 * hour is rejected.
	 */
	public boolean isValid() {
        boolean valid = true;
        for (Hour_Key key : Hour_Key.values())
            if (mObj.isNull(key.name())) {
                valid = false;
                break;
            }
        return valid;
    }
	
	public JSONObject obj() {
        return mObj;
    }

    public String toString() {
        String ret = "";
        try {
            ret = mObj.toString(2);
        } catch (Exception e) {
        }
        return ret;
    }
}
