package com.motorola.commandcenter;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAppWidgetManager;

/** The launcher for the tests: places the widget, taps it and reads what it shows. */
final class WidgetHost {

    final Phone phone = new Phone();
    final ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(phone.app()));
    int[] ids;

    /** Resets what the widget keeps in static fields, as a new process would. */
    static void freshProcess() {
        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
        Cc2Builder.mStateInitialized = false;
        Cc2Builder.mTooltipState = -1;
        Cc2Builder.mTurboPlugged = false;
        Cc2BatteryInitializer.mAccentColor = -1;
        Cc2MiddleInitializer.mShowSettings = false;
    }

    /** Places n widgets as the launcher does: the first one enables the provider. */
    int[] place(int n) {
        new CmdCenterProvider().onReceive(phone.app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ids = awm.createWidgets(CmdCenterProvider.class, R.layout.cc2_closed, n);
        phone.settle();
        return ids;
    }

    View view() {
        return awm.getViewFor(ids[0]);
    }

    View find(int id) {
        return view().findViewById(id);
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** Whether the view and all its parents are visible. */
    boolean shown(int id) {
        for (View v = find(id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE)
                return false;
        return true;
    }

    /** The drawable resource an ImageView of the widget shows. */
    int image(int id) {
        return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
    }

    /** The colour of the battery bar. */
    int barColour() {
        return ((ProgressBar) find(R.id.battery_progress)).getProgressTintList().getDefaultColor();
    }

    SharedPreferences prefs() {
        return Utils.getSharedPrefs(phone.app());
    }

    /** Sends what the app sends the widget service, as Android delivers it. */
    void send(String action, String extra, int value) {
        phone.app().startService(Utils.getWidgetUpdateIntent()
                .setAction("com.motorola.commandcenter.action." + action)
                .putExtra("com.motorola.commandcenter.extra." + extra, value));
        phone.settle();
    }

    /** A tap on a click target of the widget; Android runs what its PendingIntent starts. */
    void tap(int id) {
        find(id).performClick();
        phone.settle();
    }

    /** The phone's sticky battery state. */
    void battery(int level, int plugged, int chargeRate) {
        Intent b = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra("charge_rate", chargeRate);
        phone.app().sendStickyBroadcast(b);
        phone.settle();
    }
}
