/*
 * Fills in the battery parts of a widget RemoteViews. It reads the current battery broadcast and
 * draws the level as a progress bar inside an accent-coloured container, which it links to the
 * accent picker. Depending on the shared Cc2Builder state, it also fills the battery circle used
 * in the open states and the turbo text lines used in every turbo state. The accent index is
 * cached in a static field that the first instance in a process loads. Cc2Builder's tooltip code
 * reads the same field, so an instance must be constructed before that code runs, or the tooltip
 * falls back to the aqua default.
 */
package com.motorola.commandcenter;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.widget.RemoteViews;

import com.motorola.commandcenter.Cc2Builder.Cc2WidgetState;

public class Cc2BatteryInitializer {

    private Context mContext;

    /**
     * Accent index from 0 to 7 in the picker's colour order. A value of -1 means it has not been
     * loaded yet, which makes the constructor read it through Utils.
     */
    public static int mAccentColor = -1;

    public Cc2BatteryInitializer(Context context) {
        mContext = context.getApplicationContext();
        // Only the first construction in a process loads the accent; later instances reuse the
        // cached static value.
        if (mAccentColor < 0) {
            Utils.readAfx(mContext);
            mAccentColor = Utils.getAccentColor(mContext);
        }
    }

    /**
     * Intializes and configures the views in cc2_opening_open.xml
     * 
     * @param remoteViews RemoteViews to be configured, must be equivalent to {@link Cc2Builder}
     *            mCurrentState
     */
    public void intialize(RemoteViews remoteViews) {
        setAccent(remoteViews);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast, so the level is sampled once per build.
        Intent batteryUpdateIntent = mContext.registerReceiver(null, filter);
        int level = batteryUpdateIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryUpdateIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugState = batteryUpdateIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any non-zero plug type counts as plugged in, which selects the turbo icon set in
        // getBatteryResource.
        boolean pluggedIn = plugState != 0;
        int rate = batteryUpdateIntent.getIntExtra("charge_rate", -1);
        boolean turboCharging = rate == 3;

        // The level is scaled to a percentage, and the int cast truncates it. For example, level 3
        // with scale 4 gives 0.75, so batteryLevel is 75.
        float percent = ((float)level / (float)scale);

        int batteryLevel = (int)(percent * 100);
        // set progress bar
        remoteViews.setProgressBar(R.id.battery_progress, 100, batteryLevel, false);

        // Set intent to open the accent color picker
        Intent activity = new Intent();
        activity.setComponent(new ComponentName(mContext, AccentSettingsDialogAcitivity.class));
        // With request code 0 and flags 0, repeated builds get back the matching existing
        // PendingIntent rather than a new one.
        PendingIntent pendingActivity = PendingIntent.getActivity(mContext, 0, activity, 0);
        remoteViews.setOnClickPendingIntent(R.id.bat_progress_box, pendingActivity);

        // The battery circle is filled only in the two settled open states; the opening and
        // closing transitions skip it.
        if (Cc2Builder.mCurrentState == Cc2WidgetState.OPEN
                || Cc2Builder.mCurrentState == Cc2WidgetState.OPEN_TURBO) {
            initializeBatteryCircle(remoteViews, batteryLevel, pluggedIn);

        }

        // All four turbo states get the turbo text and icon, the closed ones included.
        if (Cc2Builder.mCurrentState == Cc2WidgetState.OPEN_TURBO
                || Cc2Builder.mCurrentState == Cc2WidgetState.OPENING_TURBO
                || Cc2Builder.mCurrentState == Cc2WidgetState.CLOSING_TURBO
                || Cc2Builder.mCurrentState == Cc2WidgetState.CLOSED_TURBO) {
            // set string line 2
            Resources res = mContext.getResources();
            String connected;
            if (Cc2Builder.mTurboPlugged) {
                connected = res.getString(R.string.connected);
            } else {
                connected = res.getString(R.string.turbo_charged_to);
            }
            // set string line 3
            String batteryPercent = String.format(res.getString(R.string.battery_percent),
                    batteryLevel);
            remoteViews.setTextViewText(R.id.turbo_line_2, connected);
            remoteViews.setTextViewText(R.id.turbo_line_3, batteryPercent);
            // set icon
            remoteViews.setImageViewResource(R.id.turbo_power_icon,getBatteryResource(pluggedIn, batteryLevel));
        }
    }

    /**
     * Replaces the children of bat_progress_box with the progress layout for the cached accent.
     * Clearing first leaves exactly one copy. Index 0, and any value outside 1-7 such as an
     * unloaded -1, falls to the default aqua layout.
     */
    private void setAccent(RemoteViews remoteViews) {

        RemoteViews batteryProgressBar = null;

        switch (mAccentColor) {
            default:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_aqua);
                break;
            case 1:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_champagne);
                break;
            case 2:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_lemonlime);
                break;
            case 3:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_pink);
                break;
            case 4:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_red);
                break;
            case 5:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_royalblue);
                break;
            case 6:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_tangerine);
                break;
            case 7:
                batteryProgressBar = new RemoteViews(mContext.getPackageName(),
                        R.layout.cc2_bat_progress_layout_violet);
                break;
        }
        remoteViews.removeAllViews(R.id.bat_progress_box);
        remoteViews.addView(R.id.bat_progress_box, batteryProgressBar);
    }

    /**
     * Fills the open-state battery circle with the formatted percent text and the level icon, and
     * makes circle_3 fire the battery intent from Utils when tapped.
     */
    private void initializeBatteryCircle(RemoteViews remoteViews, int batteryLevel,
            boolean pluggedIn) {
        // set string line 1
        String battPercent = String.format(mContext.getResources()
                .getString(R.string.battery_percent), batteryLevel);
        remoteViews.setTextViewText(R.id.battery_percent, battPercent);

        // set clickable intent
        remoteViews.setOnClickPendingIntent(R.id.circle_3, Utils.getBatteryIntent(mContext));

        remoteViews.setImageViewResource(R.id.battery_img,
                getBatteryResource(pluggedIn, batteryLevel));
    }

    /**
     * Maps a level to one of eleven icons by tens, taken from the turbo set when plugged in. For
     * example, 75 unplugged first passes the "< 80" test and gives ic_battery_07, 99 gives the _09
     * icon, and only 100 or more gives _10. A negative level lands in _00.
     */
    private int getBatteryResource(boolean pluggedIn, int batteryLevel) {
        int batteryImg;
        if (pluggedIn) {
            if (batteryLevel < 10)
                batteryImg = R.drawable.ic_battery_turbo_00;
            else if (batteryLevel < 20)
                batteryImg = R.drawable.ic_battery_turbo_01;
            else if (batteryLevel < 30)
                batteryImg = R.drawable.ic_battery_turbo_02;
            else if (batteryLevel < 40)
                batteryImg = R.drawable.ic_battery_turbo_03;
            else if (batteryLevel < 50)
                batteryImg = R.drawable.ic_battery_turbo_04;
            else if (batteryLevel < 60)
                batteryImg = R.drawable.ic_battery_turbo_05;
            else if (batteryLevel < 70)
                batteryImg = R.drawable.ic_battery_turbo_06;
            else if (batteryLevel < 80)
                batteryImg = R.drawable.ic_battery_turbo_07;
            else if (batteryLevel < 90)
                batteryImg = R.drawable.ic_battery_turbo_08;
            else if (batteryLevel < 100)
                batteryImg = R.drawable.ic_battery_turbo_09;
            else
                batteryImg = R.drawable.ic_battery_turbo_10;
        } else {
            if (batteryLevel < 10)
                batteryImg = R.drawable.ic_battery_00;
            else if (batteryLevel < 20)
                batteryImg = R.drawable.ic_battery_01;
            else if (batteryLevel < 30)
                batteryImg = R.drawable.ic_battery_02;
            else if (batteryLevel < 40)
                batteryImg = R.drawable.ic_battery_03;
            else if (batteryLevel < 50)
                batteryImg = R.drawable.ic_battery_04;
            else if (batteryLevel < 60)
                batteryImg = R.drawable.ic_battery_05;
            else if (batteryLevel < 70)
                batteryImg = R.drawable.ic_battery_06;
            else if (batteryLevel < 80)
                batteryImg = R.drawable.ic_battery_07;
            else if (batteryLevel < 90)
                batteryImg = R.drawable.ic_battery_08;
            else if (batteryLevel < 100)
                batteryImg = R.drawable.ic_battery_09;
            else
                batteryImg = R.drawable.ic_battery_10;
        }
        return batteryImg;
    }
}
