/*
 * Builds the widget's RemoteViews for whichever of eight states is current: open, closed, opening
 * or closing, each with or without turbo charging. The state lives in static fields shared with
 * the battery initializer and the colour picker, and the first build in a process restores it from
 * shared preferences. Each build picks a base layout and sets view visibility for the state. It
 * then runs the middle, battery and weather initializers, wires the open/close button to the
 * service, and finally shows or hides the tooltip. The tooltip arrow reads the accent the battery
 * initializer has just loaded, so that step has to stay after it.
 */
package com.motorola.commandcenter;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

public class Cc2Builder {

    /**
     * Each mode has a turbo twin, and Cc2BatteryInitializer adds the turbo text and icon for all
     * four turbo values.
     */
    public enum Cc2WidgetState {
        OPENING,
        OPENING_TURBO,

        OPEN,
        OPEN_TURBO,

        CLOSING,
        CLOSING_TURBO,

        CLOSED,
        CLOSED_TURBO
    }

    /**
     * False after a process start, which makes buildWidget reload mCurrentState from preferences
     * before the first build.
     */
    public static boolean mStateInitialized = false;

    /**
     * Read by Cc2BatteryInitializer and isWidgetClosed during a build, so it must hold the
     * intended state before buildWidget is called.
     */
    public static Cc2WidgetState mCurrentState = Cc2WidgetState.CLOSED;

    /**
     * Selects the second turbo text line in Cc2BatteryInitializer.
     */
    public static boolean mTurboPlugged = false;

    public static boolean mUnityEvent = true;

    // used by colorpicker activity to see if tooltip is showing and needs to be dismissed.
    public static int mTooltipState = -1;

    public RemoteViews buildWidget(Context context) {
        // Entry point for all ui creation.

        if (!mStateInitialized) {
            // static state is lost with the process, so re-read the stored state here.
            if (Utils.dLogging())
                Utils.dLog("Cc2Builder", "state not initialized yet");
            SharedPreferences prefs = Utils.getSharedPrefs(context.getApplicationContext());

            // A value of -1 marks a missing key. Only 1 restores OPEN. Every other stored value,
            // including 0 and any transition or turbo state, comes back as CLOSED, so a stored 3
            // is restored as CLOSED.
            int storedValue = prefs.getInt("lastWidgetState", -1);
            if (storedValue < 0) {
                if (Utils.dLogging())
                    Utils.dLog("Cc2Builder", "unexpected state: " + storedValue + " set state closed");
                mCurrentState = Cc2WidgetState.CLOSED;
                // Writes 0 so the key exists on later reads and the widget starts closed.
                prefs.edit().putInt("lastWidgetState", 0).apply();
            } else {
                if (storedValue == 1) {
                    if (Utils.dLogging())
                        Utils.dLog("Cc2Builder", "read state as open");
                    mCurrentState = Cc2WidgetState.OPEN;
                } else {
                    if (Utils.dLogging())
                        Utils.dLog("Cc2Builder", "read state as "+storedValue+" set state closed");
                    mCurrentState = Cc2WidgetState.CLOSED;
                }
            }

            mStateInitialized = true;
        }

        return buildVersionTwo(context);
    }

    private RemoteViews buildVersionTwo(Context context) {
        Context appContext = context.getApplicationContext();

        // Initialize state based on user settings
        if (mTooltipState == -1)
            Utils.initializeTooltip(appContext);

        RemoteViews remoteViews = null;

        // The two closed states use cc2_closed. Every other state uses cc2_opening_open and
        // differs only in which transition overlays, background and circles are visible.
        switch (mCurrentState) {
            case OPENING_TURBO:
                // put opening transition layout on top of open&turbo
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_opening_open);
                // show opening transition
                remoteViews.setViewVisibility(R.id.cc2_opening_transition, View.VISIBLE);
                // hide widget background
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.GONE);
                // show turbo main circle instead of the regular one
                remoteViews.setViewVisibility(R.id.main_circle_turbo, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle, View.GONE);
                // hide bat_setting_circle
                remoteViews.setViewVisibility(R.id.bat_progress_box, View.VISIBLE);
                // During the opening transition only the progress box stays shown; circle_2 and
                // circle_3 return once the state reaches OPEN or OPEN_TURBO.
                remoteViews.setViewVisibility(R.id.circle_2, View.GONE);
                remoteViews.setViewVisibility(R.id.circle_3, View.GONE);
                break;
            case CLOSED_TURBO:
                // CHARGING + CLOSED
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_closed);
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle_turbo, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle, View.GONE);
                break;

            case CLOSED:
                // CLOSED(not turbo)
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_closed);
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                remoteViews.setViewVisibility(R.id.main_circle, View.VISIBLE);
                break;

            case CLOSING_TURBO:
                // CHARGING + CLOSING
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_opening_open);
                // is open base layout
                remoteViews.setViewVisibility(R.id.cc2_closing_transition, View.VISIBLE);
                // Closing reuses the open layout, with the closing overlay shown and the opening
                // overlay explicitly hidden.
                remoteViews.setViewVisibility(R.id.cc2_opening_transition, View.GONE);
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.GONE);
                // hide bat_setting_circle
                remoteViews.setViewVisibility(R.id.circle_2, View.GONE);
                remoteViews.setViewVisibility(R.id.circle_3, View.GONE);
                break;

            case OPEN_TURBO:
                // CHARGING + OPEN
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_opening_open);
                // is open base layout
                remoteViews.setViewVisibility(R.id.inflated_opening, View.GONE);
                // In the settled open state the inflated opening overlay is gone, and the
                // background and both side circles are shown again.
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle_turbo, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle, View.GONE);
                remoteViews.setViewVisibility(R.id.circle_2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.circle_3, View.VISIBLE);
                break;

            case OPENING:
                // OPEN + OPENING
                // put opening transition layout on top of open&turbo
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_opening_open);
                // show opening transition
                remoteViews.setViewVisibility(R.id.cc2_opening_transition, View.VISIBLE);
                // hide bgs
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.GONE);
                // hide bat_setting_circle
                remoteViews.setViewVisibility(R.id.bat_progress_box, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.circle_2, View.GONE);
                remoteViews.setViewVisibility(R.id.circle_3, View.GONE);
                break;

            case CLOSING:
                // OPEN(not turbo) + CLOSING, same as CLOSING_TURBO
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_opening_open);
                remoteViews.setViewVisibility(R.id.cc2_closing_transition, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.cc2_opening_transition, View.GONE);
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.GONE);
                // hide bat_setting_circle
                remoteViews.setViewVisibility(R.id.circle_2, View.GONE);
                remoteViews.setViewVisibility(R.id.circle_3, View.GONE);

                break;

            case OPEN:
                // OPEN(not turbo) + FINISHED OPENING
                remoteViews = new RemoteViews(appContext.getPackageName(),
                        R.layout.cc2_opening_open);
                remoteViews.setViewVisibility(R.id.inflated_opening, View.GONE);
                remoteViews.setViewVisibility(R.id.cc2_widget_bg, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                remoteViews.setViewVisibility(R.id.main_circle, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.circle_2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.circle_3, View.VISIBLE);
                break;
        }

        // Order matters here. All three initializers write into the same RemoteViews, and
        // constructing the battery initializer also loads the accent that showTooltip reads below.
        new Cc2MiddleInitializer(appContext).initialize(remoteViews);

        new Cc2BatteryInitializer(appContext).intialize(remoteViews);

        new Cc2WeatherInitializer(appContext).initialize(remoteViews);

        initializeOpenClose(appContext, remoteViews);

        // A tooltip state of 1 shows the tooltip. Any other value hides it, including -1 and the 2
        // sent by a tooltip click.
        if (mTooltipState == 1)
            showTooltip(appContext, remoteViews);
        else
            hideTooltip(remoteViews);

        return remoteViews;
    }

    /**
     * Every tap on the open/close button goes to CmdCenterService as WING_CLICKED. This class only
     * renders mCurrentState and changes it only when restoring it in buildWidget.
     */
    private void initializeOpenClose(Context context, RemoteViews remoteViews) {
        /* everything filtered through onClick */
        Intent openCloseIntent = new Intent();
        openCloseIntent.setAction("com.motorola.commandcenter.action.WING_CLICKED");
        openCloseIntent.setComponent(new ComponentName(context, CmdCenterService.class));
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, openCloseIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.open_close_button, pendingIntent);
    }

    /**
     * The arrow points left while the widget is closed and down in any other state, tinted by the
     * cached accent index. Index 0 and values outside 1-7 use aqua.
     */
    private void showTooltip(Context context, RemoteViews remoteViews) {
        // calculate whether down or left arrow
        // set color by accent
        int arrowImg = R.drawable.ic_tooltip_left_arrow_aqua;

        switch (Cc2BatteryInitializer.mAccentColor) {
            default:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_aqua :
                        R.drawable.ic_tooltip_down_arrow_aqua;
                break;
            case 1:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_champagne :
                        R.drawable.ic_tooltip_down_arrow_champagne;
                break;
            case 2:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_lemon_lime
                        : R.drawable.ic_tooltip_down_arrow_lemon_lime;
                break;
            case 3:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_pink
                        : R.drawable.ic_tooltip_down_arrow_pink;
                break;
            case 4:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_red
                        : R.drawable.ic_tooltip_down_arrow_red;
                break;
            case 5:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_royal_blue
                        : R.drawable.ic_tooltip_down_arrow_royal_blue;
                break;
            case 6:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_tangerine :
                        R.drawable.ic_tooltip_down_arrow_tangerine;
                break;
            case 7:
                arrowImg = isWidgetClosed() ? R.drawable.ic_tooltip_left_arrow_violet
                        : R.drawable.ic_tooltip_down_arrow_violet;
                break;
        }
        remoteViews.setViewVisibility(R.id.tooltip, View.VISIBLE);
        remoteViews.setImageViewResource(R.id.tooltip_img, arrowImg);
        remoteViews.setViewVisibility(R.id.tooltip_img, View.VISIBLE);
        // make tooltip clickable, hide tooltip
        Intent hideTooltipIntent = Utils.getWidgetUpdateIntent();
        hideTooltipIntent.setAction("com.motorola.commandcenter.action.UPDATE_TOOLTIP");
        hideTooltipIntent.putExtra("com.motorola.commandcenter.extra.TOOLTIP_STATE", 2);
        // This shares request code 0 with the open/close PendingIntent, but its different action
        // keeps the two apart.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, hideTooltipIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.tooltip, pendingIntent);
    }

    /**
     * INVISIBLE keeps the tooltip's space in the layout, and clearing the click intent stops the
     * hidden area from reacting to taps.
     */
    private void hideTooltip(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.tooltip, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.tooltip_img, View.INVISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.tooltip, null);
    }

    /**
     * Both closed states count as closed; the open and transition states do not.
     */
    private boolean isWidgetClosed() {
        if (mCurrentState == Cc2WidgetState.CLOSED || mCurrentState == Cc2WidgetState.CLOSED_TURBO)
            return true;
        return false;
    }

}
