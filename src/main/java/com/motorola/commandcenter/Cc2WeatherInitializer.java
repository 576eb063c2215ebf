/*
 * Fills the weather area of a widget's RemoteViews from the first row of the weather cursor
 * returned by Utils.getWeatherInfo. initialize reads the temperatures, icon code, city, unit flag
 * and minute-cast string, and converts to Celsius when flagged. It then sets views by
 * Cc2Builder.mCurrentState: an Add City prompt when no temperature was read, otherwise the
 * temperature with an animation or a still icon. In the open states it also fills the city and
 * either a minute-cast line or a high/low pair. The icon code is kept in mWeatherIcon, which
 * initialize sets before the style helpers map it to resources.
 */
package com.motorola.commandcenter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter.weather.Weather;

public class Cc2WeatherInitializer {
	/**
	 * Holds the application context, so this object never keeps the caller's own context.
	 */
	private Context mContext;
	/**
	 * Icon code from the last cursor read; getWeatherStyle switches on it.
	 */
	private int mWeatherIcon;
	private final char DEGREES = '\u00B0';

	public Cc2WeatherInitializer(Context context){
		// Only the application context is kept; it is used for the cursor, resources, package name
		// and click intents.
		mContext = context.getApplicationContext();
	}

	public void initialize(RemoteViews root) {

		// No weather updates while closed in turbo mode.
		if (Cc2Builder.mCurrentState != Cc2Builder.Cc2WidgetState.CLOSED_TURBO) {
			// set the weather box

			// get weather
			Cursor cur = Utils.getWeatherInfo(mContext);

			// Every value starts at a "no data" default; INVALID_TEMP in currentTempInt later
			// selects the Add City layout.
			int currentTempInt = Constants.INVALID_TEMP;
			int lowTempInt   = Constants.INVALID_TEMP;
			int highTempInt  = Constants.INVALID_TEMP;
			// Resetting the field means a failed read never reuses the icon from an earlier call.
			mWeatherIcon  = Constants.INVALID_TEMP;
			String city = "";
			boolean celsius = false;
			boolean isCurrent = false;
			String minuteCast = null;
			String minuteCastTime = "";
			int minuteCastWeather = 0;

			/// if result found use it otherwise set default
			if (cur != null && cur.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException for a missing column;
				// values read before that column keep their new values and the rest stay at their
				// defaults.
				try {
					currentTempInt =        cur.getInt(cur.getColumnIndexOrThrow("current_temp"));
					lowTempInt    =         cur.getInt(cur.getColumnIndexOrThrow("min_temp"));
					highTempInt =              cur.getInt(cur.getColumnIndexOrThrow("max_temp"));
					mWeatherIcon = cur.getInt(cur.getColumnIndexOrThrow("icon"));
					city = cur.getString(cur.getColumnIndexOrThrow("city"));

					// A temp_unit of 1 selects Celsius; any other value leaves Fahrenheit.
					if (cur.getInt(cur.getColumnIndexOrThrow("temp_unit"))==1){
						celsius = true;
					} else {
						celsius = false;
					}

					if (cur.getInt(cur.getColumnIndexOrThrow("is_current"))==1){
						isCurrent = true;
					} else {
						isCurrent = false;
					}

					minuteCast = cur.getString(cur.getColumnIndexOrThrow("min_cast"));

				} catch (IllegalArgumentException e) {
					if (Utils.dLogging())
						Utils.dLog("Cc2WeatherInitializer", "cursor column Index invalid:" + e);
				}
			} // end of cursor if

			// The cursor is closed whether or not a row was read, once all values are copied out.
			if (cur != null) {
				cur.close();
			}


			// convert to celsius if needed
			if (celsius && currentTempInt!=Constants.INVALID_TEMP) {
				// Only converted when a current temperature was read; the low and high are
				// converted along with it.
				currentTempInt = Weather.toCelsius(currentTempInt);
				lowTempInt  = Weather.toCelsius(lowTempInt);
				highTempInt = Weather.toCelsius(highTempInt);
			}

			// split the minute cast into its time part and its weather condition
			if (minuteCast != null) {
				// False until the first comma; characters before it build the time text and
				// characters after it the condition.
				boolean separator = false;

				for (int i = 0; i < minuteCast.length(); i++) {
					if (!separator) {
						if ((minuteCast.charAt(i)+"").equals(",")) {
							separator = true;
						} else {
							minuteCastTime += minuteCast.charAt(i);
						}
					} else {
						// Each character after the comma is parsed as one digit and overwrites the
						// last, so "12,5" gives time "12" and condition 5.
						minuteCastWeather = Integer.valueOf(minuteCast.charAt(i)+"");
					}
				}
			}

			/*
			 * if no data found show "Add City" button
			 * if data was found hide the button and display temp
			 */
			if (currentTempInt==Constants.INVALID_TEMP) {
				// No temperature: the Add City button replaces the temperature, icon and
				// animation.
				root.setViewVisibility(R.id.add_city, View.VISIBLE);
				root.setViewVisibility(R.id.weather, View.GONE);
				root.setViewVisibility(R.id.weather_icon, View.GONE);
				root.removeAllViews(R.id.weather_anim_container);
				root.setViewVisibility(R.id.weather_anim_container, View.GONE);
			} else {
				// The temperature is shown with a degree sign, e.g. 72 becomes "72°".
				root.setTextViewText(R.id.weather, "" + currentTempInt + DEGREES);
				root.setViewVisibility(R.id.weather, View.VISIBLE);
				root.setViewVisibility(R.id.add_city, View.GONE);

				// Only the OPEN and CLOSED states get the animated layout; any other state shows
				// the still frame of the same style.
				if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN || Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSED) {
					// hide the weather icon and show weather animation
					root.setViewVisibility(R.id.weather_icon, View.GONE);
					// The container is emptied before adding, so repeated updates never stack
					// animation layouts.
					root.removeAllViews(R.id.weather_anim_container);
					root.addView(R.id.weather_anim_container, new RemoteViews(mContext.getPackageName(), getWeatherAnim()));
					root.setViewVisibility(R.id.weather_anim_container, View.VISIBLE);
				} else {
					root.removeAllViews(R.id.weather_anim_container);
					root.setViewVisibility(R.id.weather_anim_container, View.GONE);
					root.setViewVisibility(R.id.weather_icon, View.VISIBLE);
					root.setImageViewResource(R.id.weather_icon, getWeatherIcon());
				}
			}

			// The weather box click intent is set on every update, with or without data.
			root.setOnClickPendingIntent(R.id.weather_box, Utils.getWeatherIntent(mContext));

			/*
			 * if the widget is open initialize the runtime views as well
			 */
			if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN || Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN_TURBO) {

				// no data found, hide views
				if (currentTempInt == Constants.INVALID_TEMP) {
					// INVISIBLE rather than GONE keeps the city text's space in the layout.
					root.setViewVisibility(R.id.city_text, View.INVISIBLE);

					setHiLowVisibility(root, View.GONE);
					setMinCastVisibility(root, View.GONE);
					setEmptyVisibility(root, View.VISIBLE);
				} else {

					root.setViewVisibility(R.id.city_text, View.VISIBLE);

					root.setTextViewText(R.id.city_text, city);

					// are we displaying minutecast or high/low ?
					if (minuteCastWeather != 0 && minuteCast != null && isCurrent) {
						// Minute cast needs a nonzero condition, a minute-cast string and an
						// is_current flag of 1; otherwise the high/low pair is shown.
						initializeMC(root, minuteCastTime, minuteCastWeather);
					} else {
						initializeHighLow(root, highTempInt, lowTempInt);
					}
				}

				// get the updated intent for this
				root.setOnClickPendingIntent(R.id.circle_2, Utils.getWeatherIntent(mContext));
			}
		}
	}

	private void initializeHighLow(RemoteViews root, int high, int low) {
		setHiLowVisibility(root, View.VISIBLE);
		setMinCastVisibility(root, View.GONE);
		setEmptyVisibility(root, View.GONE);

		// The larger value always goes in the high slot, e.g. high 50 and low 60 are shown as high
		// 60°, low 50°.
		if (high < low) {
			root.setTextViewText(R.id.high_text, "" + low + DEGREES);
			root.setTextViewText(R.id.low_text,  "" + high + DEGREES);
		} else {
			root.setTextViewText(R.id.high_text, "" + high + DEGREES);
			root.setTextViewText(R.id.low_text,  "" + low + DEGREES);
		}

	}

	// minuteCastWeather == 1 rain now, 2 snow now, 3 ice now, 4 mix now, 5 rain soon, 6 snow soon, 7 ice soon, 8 mix soon
	private void initializeMC(RemoteViews root, String minutes, int condition) {

		if (Utils.dLogging())
			Utils.dLog("Cc2WeatherInitializer", "minutecast initialization. minutes: "+ minutes + " condition: " + condition);

		// set visibility
		setHiLowVisibility(root, View.GONE);
		// This runs before setMinCastAnim because setMinCastVisibility empties mc_anim_container;
		// reversing the order would remove the new animation.
		setMinCastVisibility(root, View.VISIBLE);
		setEmptyVisibility(root, View.GONE);

		// set proper animation
		if (condition == 1 || condition == 5) {
			// Conditions 1–4 and 5–8 share layouts in pairs; a condition outside 1–8 adds no
			// animation and sets no text.
			setMinCastAnim(root, R.layout.weather_anim_layout_mc_rain, getWeatherIcon());
		} else if (condition == 2 || condition == 6) {
			setMinCastAnim(root, R.layout.weather_anim_layout_mc_snow, getWeatherIcon());
		} else if (condition == 3 || condition == 7) {
			setMinCastAnim(root, R.layout.weather_anim_layout_mc_ice, getWeatherIcon());
		} else if (condition == 4 || condition == 8) {
			setMinCastAnim(root, R.layout.weather_anim_layout_mc_mix, getWeatherIcon());
		}

		// set text - in x minutes or x minutes for precip
		Resources res = mContext.getResources();

		// Conditions 1–4 use the "for" string and 5–8 the "in" string, each formatted with the
		// minutes text.
		if (condition >= 1 && condition <= 4) {
			String mincast = String.format(res.getString(R.string.cc2_minute_cast_for), minutes);
			root.setTextViewText(R.id.minute_cast_text, mincast);
		} else if (condition >= 5 && condition <= 8) {
			if (Utils.dLogging()) {
				Utils.dLog("Cc2WeatherInitializer", "setting minutecast text");
			}
			String mincast = String.format(res.getString(R.string.cc2_minute_cast_in), minutes);

			Utils.dLog("Cc2WeatherInitializer", "minutecast string: " + String.format(res.getString(R.string.cc2_minute_cast_in), minutes));
			root.setTextViewText(R.id.minute_cast_text, mincast);
		}
	}

	/**
	 * Replaces the minute-cast animation, hides the main weather animation and shows the still
	 * icon beside it.
	 */
	private void setMinCastAnim(RemoteViews root, int layout, int icon) {
		root.removeAllViews(R.id.mc_anim_container);
		root.addView(R.id.mc_anim_container, new RemoteViews(mContext.getPackageName(), layout));
		root.setViewVisibility(R.id.mc_anim_container, View.VISIBLE);
		root.setViewVisibility(R.id.weather_anim_container, View.GONE);
		root.setViewVisibility(R.id.weather_icon, View.VISIBLE);
		root.setImageViewResource(R.id.weather_icon, icon);
	}

	private void setHiLowVisibility(RemoteViews root, int visibility) {
		root.setViewVisibility(R.id.high_text, visibility);
		root.setViewVisibility(R.id.low_text, visibility);
	}

	private void setMinCastVisibility(RemoteViews root, int visibility) {
		root.setViewVisibility(R.id.minute_cast_text, visibility);
		root.setViewVisibility(R.id.minute_cast_img, visibility);
		// Emptying the container on each call means showing it leaves it empty until
		// setMinCastAnim adds a layout.
		root.removeAllViews(R.id.mc_anim_container);
		root.setViewVisibility(R.id.mc_anim_container, visibility);
	}

	private void setEmptyVisibility(RemoteViews root, int visibility) {
		root.setViewVisibility(R.id.empty_view, visibility);
	}

	private int getWeatherAnim() {
		// Both this and getWeatherIcon read the same style entry, so the animation and still frame
		// always match.
		return getWeatherStyle().animation_resource_id;
	}

	private int getWeatherIcon() {
		return getWeatherStyle().still_frame_resource_id;
	}

	private Constants.WidgetWeatherStyle getWeatherStyle() {

		if (Utils.dLogging()) {
			Utils.dLog("Cc2WeatherInitializer", "weather icon from db: " + mWeatherIcon);
		}

		/*
		 * weather icon:
		 * use accuweather icons to figure out what weather should be shown
		 */

		Constants.WidgetWeatherStyle weatherStyle;
		// Groups icon codes into style categories and indexes CC2_WEATHER_STYLES_ARRAY with the
		// category constant.
		switch (mWeatherIcon) {
		// thunderstorms
		case 15:
		case 42:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.THUNDERSTORMS];
			break;
			// t'storms w/ sun and partly cloudy w/ thunder
		case 16:
		case 17:
		case 41:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.TSTORMS_WITH_SUN];
			break;
			// raining
		case 12:
		case 18:
		case 39:
		case 40:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.RAIN];
			break;
			// showers, partly sunny w/ showers
		case 13:
		case 14:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_SUNNY_W_RAIN];
			break;
			// snow flurries, icy with flurries
		case 19:
		case 20:
		case 21:
		case 43:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SNOW_FLURRIES];
			break;
			// snow, cold
		case 22:
		case 23:
		case 44:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SNOW];
			break;
			// ice, freezing rain, sleet/wintry mix
		case 24:
		case 25:
		case 26:
		case 29:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SLEET];
			break;
			// wind
		case 32:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.WINDY];
			break;
			// fog
		case 11:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.FOG];
			break;
			// sunny, mostly sunny, hot
		case 1:
		case 2:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SUNNY];
			break;
			// partly sunny, intermittent clouds, thin clouds
		case 3:
		case 4:
		case 5:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_CLOUDY];
			break;
			// cloudy
		case 6:
		case 7:
		case 8:
		case 38:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.CLOUDY];
			break;
			// clear, few stars
		case 33:
		case 34:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.CLEAR_NIGHT];
			break;
			// mostly clear night, cloudy w/ thin clouds, hazy moon
		case 35:
		case 36:
		case 37:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_CLOUDY_NIGHT];
			break;
		// Any unlisted code, including the reset value from a failed read, falls back to the sunny
		// style.
		default:
			weatherStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SUNNY];
			break;
		}
		return weatherStyle;
	}
}
