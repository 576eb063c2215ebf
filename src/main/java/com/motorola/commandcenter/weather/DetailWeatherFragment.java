/*
 * Shows the stored forecast for the top location as a detail page: city, current and real-feel
 * temperature, condition, an animated icon, the age of the data, up to five hourly rows and up to
 * four daily rows. onCreateView inflates the layout, paints a background from the wallpaper, wires
 * the tap handlers and starts GetWeather. GetWeather queries the forecast provider on a worker
 * thread, copies one row's columns, and posts a UI runnable that parses the JSON and fills the
 * views. Taps record a metric key on a side thread and open a browser on link fields that the load
 * overwrites.
 */
package com.motorola.commandcenter.weather;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.commandcenter.R;
import com.motorola.commandcenter.weather.provider.AWWeatherModel;
import com.motorola.commandcenter.weather.provider.DayWeatherModel;
import com.motorola.commandcenter.weather.provider.HourWeatherModel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views that GetWeather's UI runnable fills and the link fields that the tap handlers
 * read; both run on the UI thread, so the link fields are only written and read there.
 */
public class DetailWeatherFragment extends Fragment {

    LinearLayout mDailyWeatherList, mHourlyWeatherList;
    TextView mCityName, mCurrTemp, mLastUpdate, mRealFeelTemp, mPhrase, mHighTemp, mLowTemp;
    ImageView mIcon;
    TextView mMinuteCast;
    /**
     * Default for hourly-container taps until the first hourly entry's LINK replaces it.
     */
    String mHourlyWeatherLink = "http://www.accuweather.com";
    /**
     * Replaced by the forecast's top-level LINK value; taps on the current temperature open it.
     */
    String mCurrentWeatherLink = "http://www.accuweather.com";
    /**
     * Replaced by the forecast's RADAR_LINK value; the radar label opens it.
     */
    String mRadarLink = "http://www.accuweather.com";
    /**
     * Replaced by the row's min_cast_link column, which may be null, in which case taps on
     * mMinuteCast do nothing.
     */
    String mMinuteCastLink = "http://www.accuweather.com";
    /**
     * Read once in onCreate, and every temperature on the page is converted with it, so a unit
     * change shows only after the fragment is created again.
     */
    String mUnits;
    private Context mContext;
    /**
     * Created in onCreate and shared by every GetWeather run; it is dismissed both on completion
     * and in onDestroyView.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Assigned in each onCreateView before the view is returned, so onDestroyView always finds a
     * task to cancel.
     */
    private GetWeather mGetWeather;
    private TextView radar;
    private Resources mRes;
    /**
     * Root container whose background comes from the wallpaper or a plain color.
     */
    RelativeLayout mDetailLayout;

    /**
     * Sets the context, resources, dialog and unit before onCreateView runs, which needs mRes to
     * wrap the blurred background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mRes = mContext.getResources();
        mProgressDialog = new ProgressDialog(mContext);
        mUnits = getTemperatureUnit();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Finds every view first and starts the load last, so the views the UI runnable writes to are
     * already set. Each call starts a new GetWeather, so a recreated view is filled again from the
     * provider.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.weather_page_layout, container, false);
        mDailyWeatherList = (LinearLayout) rootView.findViewById(R.id.day_weather_list);
        mHourlyWeatherList = (LinearLayout) rootView.findViewById(R.id.hour_weather_list);
        mCityName = (TextView) rootView.findViewById(R.id.city_name);
        mCurrTemp = (TextView) rootView.findViewById(R.id.current_temp);
        mIcon = (ImageView) rootView.findViewById(R.id.weather_icon);
        mLastUpdate = (TextView) rootView.findViewById(R.id.last_update);
        mRealFeelTemp = (TextView) rootView.findViewById(R.id.real_feel_temp);
        mHighTemp = (TextView) rootView.findViewById(R.id.high_temp);
        mLowTemp = (TextView) rootView.findViewById(R.id.low_temp);
        mPhrase = (TextView) rootView.findViewById(R.id.phrase);
        mMinuteCast = (TextView) rootView.findViewById(R.id.minute_cast);
        mMinuteCast.setClickable(true);
        mDetailLayout = (RelativeLayout) rootView.findViewById(R.id.detail_layout);
        radar = (TextView) rootView.findViewById(R.id.radar);
        radar.setClickable(true);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        // Static wallpaper: use a blurred copy as background; live wallpaper: plain color
        if (wallpaperManager.getWallpaperInfo() == null) {
            // Assumes a static wallpaper drawable is a BitmapDrawable; its bitmap is laid onto a
            // screen-sized portrait canvas, then shrunk and blurred.
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            Bitmap blurWallpaperBitmap = blurRenderScript(drawWallpaper(((BitmapDrawable)wallpaperDrawable).getBitmap()));
            mDetailLayout.setBackground(new BitmapDrawable(mRes, blurWallpaperBitmap));
        } else {
            mDetailLayout.setBackground(new ColorDrawable(Color.parseColor("#00587d")));
        }

        // Each tap handler records a metric key on its own thread and then starts ACTION_VIEW, so
        // the preference write does not run on the UI thread.
        radar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread() {
					@Override
					public void run() {
						Preferences.writeMetricPref(getActivity().getApplicationContext(),
								"radar");
					}
				}.start();
				// mRadarLink is read at tap time: a tap after the load opens the forecast's radar
				// link, and a tap before it opens the default.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mRadarLink));
				startActivity(browserIntent);
			}
        });

        mLastUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread() {
					@Override
					public void run() {
						Preferences.writeMetricPref(getActivity().getApplicationContext(),
								"accu");
					}
				}.start();
				// Opens a fixed address instead of a field, so the load never changes where this
				// tap leads.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"http://m.accuweather.com?partner=motorolawidget"));
				startActivity(browserIntent);
			}
        });

        mCurrTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread() {
					@Override
					public void run() {
						Preferences.writeMetricPref(getActivity().getApplicationContext(),
								"cur");
					}
				}.start();
				// Opens the LINK value stored by the load, or the default if the load has not
				// filled it yet.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mCurrentWeatherLink));
				startActivity(browserIntent);
			}
		});

        // The listener sits on the whole container, so a tap on any hourly row opens the first
        // entry's link.
        mHourlyWeatherList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHourlyWeatherLink));
                new Thread() {
                    @Override
                    public void run() {
                        Preferences.writeMetricPref(getActivity().getApplicationContext(),
                                "hour");
                    }
                }.start();
                startActivity(browserIntent);
            }
        });

        mMinuteCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMinuteCastLink != null) { // open the MinuteCast link only if one is known
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMinuteCastLink));
                    new Thread() {
                        @Override
                        public void run() {
                            Preferences.writeMetricPref(getActivity().getApplicationContext(),
                                    "min");
                        }
                    }.start();
                    startActivity(browserIntent);
                }
            }
        });
        // A new task each time the view is built, because an AsyncTask instance can be executed
        // only once.
        mGetWeather = new GetWeather();
        mGetWeather.execute();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A load still running ends with the view, and its dialog goes with it.
        mGetWeather.cancel(false);
        // Needed because a cancelled task calls onCancelled instead of onPostExecute, so the
        // dialog would otherwise stay up.
        mProgressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Reads the unit preference through mContext, so mContext must be set first, as onCreate does.
     */
    private String getTemperatureUnit() {
        String temperatureUnit = Preferences.getTemperatureUnit(mContext);
        return temperatureUnit;
    }

    /**
     * Raw AsyncTask with no parameter, progress or result types: onPreExecute shows the dialog,
     * doInBackground reads the row and posts the UI work, and onPostExecute dismisses the dialog.
     * doInBackground returns null on every path, so the result is ignored.
     */
    private class GetWeather extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Show progress dialog while the forecast is loaded
            mProgressDialog.setMessage(getText(R.string.processing));
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so the back key cannot dismiss the dialog while the load runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Runs on the UI thread after doInBackground returns, and only if the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            mProgressDialog.dismiss();
        }

        /**
         * Reads the row on the worker thread and leaves every view change to the UI thread, where
         * views must be touched. A failure before the runnable is posted is printed and swallowed,
         * leaving the views as inflated.
         */
        @Override
        protected Object doInBackground(Object... arg0) {
            Cursor cursor = null;
            try {
                // Matches rows whose current_top column is "1"; the argument has no wildcard, so
                // LIKE works as an equality test.
                String selectionClause = "current_top LIKE ? ";
                String[] selectionArgs = {"1"};
                ContentResolver mCr = mContext.getContentResolver();
                cursor = mCr.query(Weather.Forecast.CONTENT_URI, null,
                        selectionClause, selectionArgs, null);
                if (cursor == null || cursor != null && cursor.getCount() < 1) {
                    // cursor exist with empty result or cursor iteration fail
                    return null;
                }
                // Only the first matching row is read; any further rows are ignored.
                if (cursor != null && cursor.moveToFirst()) {
                    // get DB items from cursor index
                    final String cityName = cursor.getString(cursor
                            .getColumnIndexOrThrow("city"));
                    final String state = cursor.getString(cursor
                            .getColumnIndexOrThrow("state"));
                    final String json = cursor.getString(cursor
                            .getColumnIndexOrThrow("forecast_json"));
                    // Update time in milliseconds, compared later with System.currentTimeMillis()
                    // to show the data's age.
                    long lastUpdate = cursor.getLong(cursor
                            .getColumnIndexOrThrow("last_update"));
                    String minuteCastSummary = cursor.getString(cursor
                            .getColumnIndexOrThrow("min_cast"));
                    // May be null; it becomes mMinuteCastLink, and a null there makes taps on
                    // mMinuteCast do nothing.
                    String minuteCastLink = cursor.getString(cursor
                            .getColumnIndexOrThrow("min_cast_link"));

                    // Only the value 1 shows "city, state"; any other value hides the city label.
                    final int isCurrent = cursor.getInt(cursor
                            .getColumnIndexOrThrow("is_current_location"));
                    // Parsed on the worker thread; a malformed string throws JSONException, which
                    // the outer Exception handler catches, so nothing is posted to the UI.
                    JSONObject weather = new JSONObject(json);
                    // Read here as a local that the runnable below captures; a missing key fails
                    // at this point, before any view changes.
                    int currentTemp = weather
                            .getInt(AWWeatherModel.Key.CURRENT_TEMP.name());
                    Activity weatherActivity = getActivity(); // the fragment may
                                                              // already be
                                                              // detached from
                                                              // its activity
                    if (weatherActivity == null) {
                        return null;
                    }
                    weatherActivity.runOnUiThread(new Runnable() { // To display
                                                                   // weather
                                                                   // content
                                                                   // into
                                                                   // detail
                        // panel from DB parsing JSON
                                @Override
                                public void run() {
                                    // Catches only JSONException: views filled before a missing
                                    // key keep their new values, and the rest stay as inflated.
                                    try {
                                        if (isCurrent == 1) {
                                            mCityName.setText(cityName + ", " + state);
                                        } else {
                                            // INVISIBLE rather than GONE keeps the label's space
                                            // in the layout.
                                            mCityName.setVisibility(View.INVISIBLE);
                                        }
                                        mCurrTemp.setText(TemperatureUnit.convertTemp(currentTemp, mUnits)
                                                + "\u00B0");
                                        int realFeelTemp = weather
                                                .getInt(AWWeatherModel.Key.REALFEEL_TEMP
                                                        .name());
                                        mRealFeelTemp.setText(mRes
                                                .getString(R.string.realfeelstring)
                                                + " "
                                                + TemperatureUnit.convertTemp(realFeelTemp, mUnits)
                                                + "\u00B0");
                                        mPhrase.setText(weather
                                                .getString(AWWeatherModel.Key.WEATHER_TEXT
                                                        .name()));
                                        // Icon codes start at 1, so code 1 picks element 0 of the
                                        // animation array. The chosen resource must be an
                                        // AnimationDrawable for the cast below to succeed.
                                        mIcon.setBackgroundResource(Weather.WEATHER_NEW_ANIM_ARRAY[weather.getInt(AWWeatherModel.Key.WEATHER_ICON
                                                .name()) - 1]);
                                        AnimationDrawable frameAnimation = (AnimationDrawable) mIcon
                                                .getBackground();
                                        frameAnimation.start();
                                        // Builds the age text as the update label, a space, and
                                        // then one of four suffixes chosen below.
                                        mLastUpdate.setText(mRes.getString(R.string.update)
                                                + " ");
                                        long milliDiff = System.currentTimeMillis()
                                                - lastUpdate;

                                        // Converts with truncation: 119,999 ms gives 1 minute and
                                        // 150,000 ms gives 2.
                                        long diff = TimeUnit.MINUTES.convert(milliDiff,
                                                TimeUnit.MILLISECONDS);

                                        // An age of 0 gives the "now" text, 1 the singular minute
                                        // text, 2 to 59 a count such as "45 " followed by the
                                        // plural text; 60 or more, and any negative age, fall to
                                        // the hour text.
                                        if (diff == 0) {
                                            mLastUpdate.append(mRes.getString(R.string.now));
                                        } else if (diff == 1) {
                                            mLastUpdate.append(mRes.getString(R.string.minute));
                                        } else if (diff > 1 && diff <= 59) {
                                            mLastUpdate.append(String.format(Locale.getDefault(), "%d ",
                                                    diff) + mRes.getString(R.string.minutes));
                                        } else {
                                            mLastUpdate.append(mRes.getString(R.string.hour));
                                        }

                                        // High and low come from the top-level MAX_TEMP and
                                        // MIN_TEMP keys and are converted like the current
                                        // temperature.
                                        mHighTemp.setText(TemperatureUnit.convertTemp(weather.getInt(AWWeatherModel.Key.MAX_TEMP
                                                .name()), mUnits) + "\u00B0");
                                        mLowTemp.setText(" | "
                                                + TemperatureUnit.convertTemp(weather.getInt(AWWeatherModel.Key.MIN_TEMP.name()), mUnits)
                                                + "\u00B0");
                                        // Replaced here on the UI thread, so later taps on the
                                        // current temperature and the radar label open the loaded
                                        // links.
                                        mCurrentWeatherLink = weather
                                                .getString(AWWeatherModel.Key.LINK.name());
                                        mRadarLink = weather
                                                .getString(AWWeatherModel.Key.RADAR_LINK.name());
                                        mMinuteCastLink = minuteCastLink;

                                        // A null summary leaves the layout's own text in place.
                                        if (minuteCastSummary != null) {
                                            mMinuteCast.setText(minuteCastSummary);
                                        }
                                        JSONArray hourlyWeatherlist = weather
                                                .getJSONArray(AWWeatherModel.Key.ARRAY_HOURS_WEATHER.name());

                                        // Fills the first five hourly entries, or as many as
                                        // the forecast holds; entry i takes background color i.
                                        for (int i = 0; i < 5 && i < hourlyWeatherlist.length(); i++) {
                                            JSONObject obj = hourlyWeatherlist
                                                    .optJSONObject(i);
                                            // Inflated without a parent, so the item layout's root
                                            // layout parameters are not applied, and addView gives
                                            // the row the list's defaults.
                                            final View hourItem = ((Activity) mContext)
                                                    .getLayoutInflater().inflate(
                                                            R.layout.hourly_weather_item_layout,
                                                            null);
                                            hourItem.setBackground((new ColorDrawable(
                                                    Color.parseColor(Weather.WEATHER_BACKGROUND_COLOR_ARRAY[i]))));
                                            TextView hour = (TextView) hourItem
                                                    .findViewById(R.id.time);
                                            // The label is the hour number, a space and the AM_PM
                                            // string: 3 and "PM" give "3 PM".
                                            hour.setText(obj
                                                    .getInt(HourWeatherModel.Hour_Key.HOUR
                                                            .name())
                                                    + " "
                                                    + obj.getString(HourWeatherModel.Hour_Key.AM_PM
                                                    .name()));
                                            ImageView icon = (ImageView) hourItem
                                                    .findViewById(R.id.icon);
                                            // Uses the same 1-based icon code as the current icon,
                                            // but indexes the static icon array.
                                            icon.setBackgroundResource(Weather.WEATHER_NEW_ICON_ARRAY[obj.getInt(HourWeatherModel.Hour_Key.ICON
                                                    .name()) - 1]);
                                            TextView temp = (TextView) hourItem
                                                    .findViewById(R.id.temp);
                                            temp.setText(TemperatureUnit.convertTemp(obj
                                                    .getInt(HourWeatherModel.Hour_Key.TEMP
                                                            .name()), mUnits) + "\u00B0");
                                            mHourlyWeatherList.addView(hourItem);
                                            // Only the first hourly entry sets the link that the
                                            // hourly container opens.
                                            if (i == 0) {
                                                mHourlyWeatherLink = obj
                                                        .getString(HourWeatherModel.Hour_Key.LINK
                                                                .name());
                                            }
                                        }
                                        // The daily array is read from a second parse of the same
                                        // JSON string.
                                        JSONObject extendedForecastObj = new JSONObject(
                                                json);
                                        JSONArray extendedForecastList = extendedForecastObj
                                                .getJSONArray(AWWeatherModel.Key.ARRAY_DAYS_WEATHER
                                                        .name());
                                        // Starts at 1 and skips entry 0, showing entries 1 to 4,
                                        // or as many as the forecast holds. Colors use i - 1, so
                                        // the daily rows take the same first colors as the hourly rows.
                                        for (int i = 1; i < 5 && i < extendedForecastList.length(); i++) {
                                            JSONObject extendedForecast = extendedForecastList
                                                    .optJSONObject(i);
                                            final View dayItem = ((Activity) mContext)
                                                    .getLayoutInflater().inflate(
                                                            R.layout.daily_weather_item_layout,
                                                            null);
                                            dayItem.setBackground((new ColorDrawable(
                                                    Color.parseColor(Weather.WEATHER_BACKGROUND_COLOR_ARRAY[i - 1]))));
                                            TextView day = (TextView) dayItem
                                                    .findViewById(R.id.day);
                                            TextView condition = (TextView) dayItem
                                                    .findViewById(R.id.condition);
                                            TextView highTemp = (TextView) dayItem
                                                    .findViewById(R.id.highTemp);
                                            TextView lowTemp = (TextView) dayItem
                                                    .findViewById(R.id.lowTemp);
                                            ImageView icon = (ImageView) dayItem
                                                    .findViewById(R.id.icon);
                                            day.setText(extendedForecast
                                                    .getString(DayWeatherModel.Day_Key.DAY
                                                            .name()));
                                            highTemp.setText(TemperatureUnit.convertTemp(extendedForecast
                                                    .getInt(DayWeatherModel.Day_Key.HIGH_TEMP
                                                            .name()), mUnits) + "\u00B0");
                                            lowTemp.setText(TemperatureUnit.convertTemp(extendedForecast
                                                    .getInt(DayWeatherModel.Day_Key.LOW_TEMP
                                                            .name()), mUnits) + "\u00B0");
                                            condition.setText(extendedForecast
                                                    .getString(DayWeatherModel.Day_Key.DAY_PHRASE
                                                            .name()));
                                            icon.setBackgroundResource(Weather.WEATHER_NEW_ICON_ARRAY[extendedForecast.getInt(DayWeatherModel.Day_Key.DAY_ICON
                                                    .name()) - 1]);
                                            // Each daily row captures its own link, so, unlike the
                                            // hourly rows, each day opens its own page.
                                            final String link = extendedForecast
                                                    .getString(DayWeatherModel.Day_Key.LINK
                                                            .name());
                                            dayItem.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent browserIntent = new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse(link));
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            Preferences.writeMetricPref(getActivity().getApplicationContext(),
                                                                    "day");
                                                        }
                                                    }.start();
                                                    startActivity(browserIntent);
                                                }
                                            });
                                            mDailyWeatherList.addView(dayItem);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            } catch (IllegalArgumentException e) {
                // getColumnIndexOrThrow throws this when a column is missing; it is printed like
                // any other failure.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor can be closed here while the UI runnable may still be pending,
                // because every value was copied out before posting and the runnable never touches
                // the cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

    };

    /**
     * Shrinks the bitmap to 40% on each side, so 1080x1920 becomes 432x768, then blurs it with the
     * blur intrinsic at radius 15.5. Because the blurred image is later stretched to fill the
     * background, that radius covers about 39 pixels at full size. The result is written into a
     * new bitmap through the output allocation.
     */
    private Bitmap blurRenderScript(Bitmap smallBitmap) {
        final float BITMAP_SCAL = 0.4f;
        int width = Math.round(smallBitmap.getWidth() * BITMAP_SCAL);
        int height = Math.round(smallBitmap.getHeight() * BITMAP_SCAL);
        // filter false selects unfiltered scaling.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(smallBitmap, width, height, false);
        // Starts from the scaled image; copyTo below overwrites its pixels with the blurred
        // result.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript rs = RenderScript.create(mContext);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(15.5f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // The RenderScript context is released only after the result has been copied back into the
        // bitmap.
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Draws the wallpaper bitmap, unscaled, at the top-left of a new transparent bitmap the size
     * of the screen in portrait orientation. Parts of the canvas the wallpaper does not reach stay
     * transparent, and wallpaper beyond the canvas is cut off.
     */
    private Bitmap drawWallpaper(Bitmap wallpaperBitmap){
        // Master canvas
        DisplayMetrics outMetrics = new DisplayMetrics();
        int screenW, screenH;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getRealMetrics measures the full display, including areas covered by system bars.
        display.getRealMetrics(outMetrics);
        screenW = outMetrics.widthPixels;
        screenH = outMetrics.heightPixels;
        // Swaps the sides so the width is the smaller one: a 1920x1080 landscape reading becomes
        // 1080x1920, giving the same canvas in either orientation.
        if (screenW > screenH) {
            int temp = screenW;
            screenW = screenH;
            screenH = temp;
        }
        Bitmap bitmap = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);
        // Draw wallpaper on the canvas
        mCanvas.drawBitmap(wallpaperBitmap, 0, 0, null);
        return bitmap;
    }
}
