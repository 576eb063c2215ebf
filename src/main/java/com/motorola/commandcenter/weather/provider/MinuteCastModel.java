/*
 * Holds JSON keyed by Minute_Cast_Key names. Unlike its sibling models it defines no isValid
 * check, and obj() hands out the live object for callers to fill or read.
 */
package com.motorola.commandcenter.weather.provider;

import org.json.JSONObject;

public class MinuteCastModel extends JsonBackedModel {
	public enum Minute_Cast_Key {
        PHRASE, TYPE, TYPE_ID, START_MINUTE, END_MINUTE, COUNT_MINUTE, MINUTE_TEXT, CURRENT_TYPE, CURRENT_TYPE_ID,TEXT_LINK, TEXT_MOBILE_LINK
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
