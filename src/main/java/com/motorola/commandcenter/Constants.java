/*
 * Shared lookup data for the widget, with no logic of its own. It holds accent colour indices
 * keyed by physical colour names, the UNITY_URI content location and its column projection,
 * integer weather condition codes with an invalid-temperature sentinel, and a table of weather
 * styles. Each style pairs a condition with an animation layout and a still drawable.
 * CmdCenterService observes UNITY_URI, and its CHANGE_COLOR handling clamps to the same 0..7 range
 * these accent indices use.
 */
package com.motorola.commandcenter;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Constants {

	// COLORS for accent
	public static final Map<String, Integer> PHYSICAL_ACCENT_COLOR_MAP = new HashMap<String, Integer>() { {
		put("METALLIC ROYAL BLUE", 5);
		put("METALLIC CHAMPAGNE", 1);
		put("METALLIC ORANGE", 6);
		put("METALLIC RED", 4);
		put("METALLIC PINK", 3);
		put("METALLIC VIOLET", 7);
		put("METALLIC LEMON LIME", 2);
		put("METALLIC DARK GRAY", 0);
		put("METALLIC SILVER", 0);
		put("METALLIC BLACK", 0);
	} };

	// UNITY query
	public static final Uri UNITY_URI = Uri.withAppendedPath(Uri.parse("content://com.motorola.unity.publicprovider"), "familystatus");
	/**
	 * Column names requested from UNITY_URI.
	 */
	public static final String[] UNITY_PROJECTION = {
									"display_name",
									"event_type",
									"relation",
									"s_timestamp"};

	// Weather constants
    public static int CLOUDY = 0;
    public static int FOG = 1;
    public static int PARTLY_CLOUDY = 2;
    public static int PARTLY_SUNNY_W_RAIN = 3;
    public static int RAIN = 4;
    public static int SLEET = 5;
    public static int SNOW = 6;
    public static int SNOW_FLURRIES = 7;
    public static int SUNNY = 8;
    public static int THUNDERSTORMS = 9;
    public static int TSTORMS_WITH_SUN = 10;
    public static int WINDY = 11;
    //night constants
    public static int CLEAR_NIGHT = 12;
    public static int PARTLY_CLOUDY_NIGHT = 13;
    // invalid temp
    public static int INVALID_TEMP = -999;

	/**
	 * Array position equals the zero-based weather code above, and each entry's index field is one
	 * higher. For example, RAIN = 4 is the entry at position 4, whose index is 5. The snow and
	 * snow_flurries entries reuse the same layout and drawable.
	 */
	public static final WidgetWeatherStyle [] CC2_WEATHER_STYLES_ARRAY = {
		new WidgetWeatherStyle(1, "cloudy", R.layout.weather_anim_layout_cloudy, R.drawable.ic_weather_cloudy_17),
		new WidgetWeatherStyle(2, "fog", R.layout.weather_anim_layout_fog, R.drawable.ic_weather_fog_20),
		new WidgetWeatherStyle(3, "partly_cloudy", R.layout.weather_anim_layout_partly_sunny, R.drawable.ic_weather_partly_sunny_17),
		new WidgetWeatherStyle(4, "partly_sunny_w_rain", R.layout.weather_anim_layout_partly_sunny_rain, R.drawable.ic_weather_partly_sunny_rain_13),
		new WidgetWeatherStyle(5, "rain", R.layout.weather_anim_layout_rain, R.drawable.ic_weather_rain_10),
		new WidgetWeatherStyle(6, "sleet", R.layout.weather_anim_layout_sleet, R.drawable.ic_weather_sleet_17),
		new WidgetWeatherStyle(7, "snow", R.layout.weather_anim_layout_snow_flurries, R.drawable.ic_weather_snow_flurries_14),
		new WidgetWeatherStyle(8, "snow_flurries", R.layout.weather_anim_layout_snow_flurries, R.drawable.ic_weather_snow_flurries_14),
		new WidgetWeatherStyle(9, "sunny", R.layout.weather_anim_layout_sunny, R.drawable.ic_weather_sunny_20),
		new WidgetWeatherStyle(10, "thunderstorms", R.layout.weather_anim_layout_thunderstorms, R.drawable.ic_weather_thunderstorms_15),
		new WidgetWeatherStyle(11, "tstorms_with_sun", R.layout.weather_anim_layout_partly_sunny_thunderstorms, R.drawable.ic_weather_partly_sunny_thunderstorms_13),
		new WidgetWeatherStyle(12, "windy", R.layout.weather_anim_layout_windy, R.drawable.ic_weather_windy_20),
		new WidgetWeatherStyle(13, "night_clear", R.layout.weather_anim_layout_clear_night, R.drawable.ic_weather_clear_night_20),
		new WidgetWeatherStyle(14, "night_partly_cloudy", R.layout.weather_anim_layout_cloudy_night, R.drawable.ic_weather_cloudy_night_13)
	};

	/**
	 * Plain holder for one weather style; its fields are package-private and have no accessors.
	 */
	public static class WidgetWeatherStyle {
		/**
		 * One-based style number, one more than the matching weather code.
		 */
		int index;
		String text_name;
		int animation_resource_id;
		int still_frame_resource_id;

		WidgetWeatherStyle (int idx, String name, int anim_id, int still_id) {
			index = idx;
			text_name = name;
			animation_resource_id = anim_id;
			still_frame_resource_id = still_id;
		}
	};
}
