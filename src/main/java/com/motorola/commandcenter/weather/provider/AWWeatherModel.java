/*
 * A weather snapshot stored as one JSON object whose keys are the names of the Key constants.
 * isValid checks that the required keys are filled before the data is used.
 */
package com.motorola.commandcenter.weather.provider;

import org.json.JSONObject;

public class AWWeatherModel extends JsonBackedModel {
	public enum Key {
        CURRENT_TEMP, WEATHER_TEXT, WEATHER_ICON, MIN_TEMP, MIN_TEMP_UNIT, MAX_TEMP, MAX_TEMP_UNIT, LINK, RADAR_LINK, REALFEEL_TEMP, 
        DAY_PERCENT_PRECIPITATION, NIGHT_PERCENT_PRECIPITATION, ARRAY_DAYS_WEATHER, ARRAY_HOURS_WEATHER, ARRAY_LOCATION, ARRAY_PHOTOS
    }
	
	/**
	 * True only if every key except ARRAY_PHOTOS and ARRAY_LOCATION is present and not JSON null.
	 * The loop stops at the first missing key.
	 */
	public boolean isValid() {
        boolean valid = true;
        for (Key key : Key.values())
            if (!key.name().equals(AWWeatherModel.Key.ARRAY_PHOTOS.name()) 
            	&& !key.name().equals(AWWeatherModel.Key.ARRAY_LOCATION.name())
                    && mObj.isNull(key.name())) {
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
