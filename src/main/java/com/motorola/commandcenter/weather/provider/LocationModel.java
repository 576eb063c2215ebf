/*
 * A location held as JSON keyed by Location_Key names, with a check that all seven text fields are
 * present.
 */
package com.motorola.commandcenter.weather.provider;

import org.json.JSONObject;

public class LocationModel extends JsonBackedModel {
	public enum Location_Key {
        TEXT_CITY, TEXT_STATE, TEXT_STATE_ID, TEXT_LOCATION_CODE, TEXT_POSTAL_CODE, TEXT_COUNTRY, TEXT_COUNTRY_ID
    }
	
	/**
	 * Any key that is absent or JSON null makes the location invalid; the loop breaks on the first
	 * one found.
	 */
	public boolean isValid() {
        boolean valid = true;
        for (Location_Key key : Location_Key.values())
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
