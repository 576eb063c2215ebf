/*
 * Drives the widget end to end under Robolectric through WidgetHost, which places widgets, taps
 * click targets, sends broadcasts and reads the drawn views back. Before each test, setUp resets
 * the widget's static state as a new process would and posts a sticky battery broadcast at level
 * 57, so every placed widget starts from a known battery reading. The tests cover opening and
 * closing with their animation and vibration, the battery and turbo display, the accent picker,
 * the tooltip and screen off and on; several also check the counters the widget writes to shared
 * preferences.
 */
package com.motorola.commandcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;


@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private WidgetHost w;

    @Before
    public void setUp() {
        // The widget keeps state in static fields, which survive from one test to the next in the
        // same JVM, so they are reset before the host is built.
        WidgetHost.freshProcess();
        w = new WidgetHost();
        // Level 57 with no plug and no charge rate is the baseline that the placement test and the
        // screen-off test compare against later.
        w.battery(57, 0, 0);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void placingDrawsTheClosedWidgetOnEveryIdAndStartsTheWeather() {
        // Two widgets prove the closed layout is drawn on each id; w.ids is narrowed to one id per
        // pass because WidgetHost.find always reads ids[0].
        int[] ids = w.place(2);
        for (int id : ids) {
            w.ids = new int[] { id };
            assertEquals("h:mm", ((TextClock) w.find(R.id.clock)).getFormat12Hour().toString());
            assertEquals("HH:mm", ((TextClock) w.find(R.id.clock)).getFormat24Hour().toString());
            assertEquals("EEE, d. MMM", ((TextClock) w.find(R.id.date)).getFormat12Hour().toString());
            assertEquals(57, ((ProgressBar) w.find(R.id.battery_progress)).getProgress());
            assertTrue(w.shown(R.id.main_circle));
            assertFalse(w.shown(R.id.circle_2));
        }
        // anyMatch is used because the start-weather action only has to appear somewhere among all
        // the broadcasts the application recorded.
        assertTrue(shadowOf(w.phone.app()).getBroadcastIntents().stream().anyMatch(i ->
                "com.motorola.commandcenter.weather.action.START_WEATHER_SERVICE".equals(i.getAction())));
    }

    /** Taps open_close_button and runs the service and the first (animation) update only. */
    private void tapAndAnimate() {
        // The click is followed by two single steps instead of a settle, so the transition view
        // can be seen while it still shows; a settle would run on to the final state.
        w.find(R.id.open_close_button).performClick();
        w.phone.step();
        w.phone.step();
    }

    @Test
    public void tapsOpenAndCloseThroughTheAnimationVibratingAndCountingTransits() {
        w.place(1);
        ShadowVibrator vibrator = shadowOf((Vibrator) w.phone.app().getSystemService(Context.VIBRATOR_SERVICE));

        tapAndAnimate();
        assertTrue(w.shown(R.id.cc2_opening_transition));
        assertArrayEquals(new long[] { 0, 0, 110 }, vibrator.getPattern());
        w.phone.settle();
        assertTrue(w.shown(R.id.circle_2));
        assertFalse(w.shown(R.id.cc2_opening_transition));

        // Clearing the shadow vibrator here means the pattern checked after the second tap must
        // come from the close.
        ShadowVibrator.reset();
        tapAndAnimate();
        assertTrue(w.shown(R.id.cc2_closing_transition));
        assertArrayEquals(new long[] { 0, 0, 110 }, vibrator.getPattern());
        w.phone.settle();
        assertFalse(w.shown(R.id.circle_2));
        assertTrue(w.shown(R.id.main_circle));

        // One open plus one close gives two transits.
        assertEquals(2, w.prefs().getInt("widgetTransits", 0));
        long open = w.prefs().getLong("openDuration", 0);
        // openDuration comes from wall-clock time, so a range is asserted rather than an exact
        // value.
        assertTrue(open >= 900 && open < 60000); // the closing animation counts as open
    }

    @Test
    public void batteryLevelFillsBarAndCircleAndTurboComesAndGoes() throws Exception {
        w.place(1);
        // The widget is opened before any battery change, so the readings below come from the open
        // layout.
        w.tap(R.id.open_close_button);
        // Plugged value 2 is BatteryManager's USB source; with charge rate 0 the test expects the
        // turbo-named battery icon yet no turbo circle.
        w.battery(83, 2, 0);
        assertEquals(83, ((ProgressBar) w.find(R.id.battery_progress)).getProgress());
        assertEquals("83%", w.text(R.id.battery_percent));
        assertEquals(R.drawable.ic_battery_turbo_08, w.image(R.id.battery_img));
        assertFalse(w.shown(R.id.main_circle_turbo));

        // A nonzero charge rate while plugged swaps the main circle for the turbo circle and its
        // text lines, which show the new level of 84%.
        w.battery(84, 2, 3);
        assertTrue(w.shown(R.id.main_circle_turbo));
        assertFalse(w.shown(R.id.main_circle));
        assertEquals("Turbo charging", w.text(R.id.turbo_line_2));
        assertEquals("84%", w.text(R.id.turbo_line_3));

        AlarmManager am = (AlarmManager) w.phone.app().getSystemService(Context.ALARM_SERVICE);
        // Sending the next scheduled alarm's PendingIntent ends the turbo display: the main circle
        // returns and still shows the same 84%.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        w.phone.settle();
        assertFalse(w.shown(R.id.main_circle_turbo));
        assertTrue(w.shown(R.id.main_circle));
        assertEquals("84%", w.text(R.id.battery_percent));
    }

    /** Opens the accent picker from a tap on the battery bar. */
    private AlertDialog openPicker() {
        // The bar's click target starts the picker activity; the test builds that activity from
        // the recorded intent, since Robolectric does not launch started activities on its own.
        w.find(R.id.bat_progress_box).performClick();
        Intent picker = shadowOf(w.phone.app()).getNextStartedActivity();
        Robolectric.buildActivity(AccentSettingsDialogAcitivity.class, picker).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pickingAnAccentStoresItAndRedrawsTheBarAndCancelStoresNothing() {
        w.place(1);
        assertEquals(Color.parseColor("#00eaff"), w.barColour());

        GridView grid = openPicker().findViewById(R.id.gridView1);
        // Asking for position 1 with the child of position 0 as the recycled view checks that the
        // adapter sets the background for the new position instead of keeping the old one.
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals(R.drawable.circle_champagne,
                shadowOf(recycled.findViewById(R.id.color_item).getBackground()).getCreatedFromResId());
        // Clicking position 5 stores index 5 as the accent, recolours the bar and raises the
        // change counter from 0 to 1.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        w.phone.settle();
        assertEquals(Color.parseColor("#0d71ea"), w.barColour());
        assertEquals(5, w.prefs().getInt("accentColor", -1));
        assertEquals(1, w.prefs().getInt("accentColorChanges", 0));

        // Cancelling starts no service and leaves both the stored accent and the counter as they
        // were.
        openPicker().cancel();
        w.phone.settle();
        assertNull(shadowOf(w.phone.app()).peekNextStartedService());
        assertEquals(5, w.prefs().getInt("accentColor", -1));
        assertEquals(1, w.prefs().getInt("accentColorChanges", 0));
    }

    @Test
    public void tooltipPointsInTheAccentAndItsTapHidesIt() {
        // The preferences are committed before placing, so the widget already reads them when it
        // is first drawn.
        w.prefs().edit().putBoolean("afxRead", true).putInt("accentColor", 3).commit();
        w.place(1);
        assertFalse(w.shown(R.id.tooltip));

        // Placing alone leaves the tooltip hidden; it appears only once the tooltip action arrives
        // with state 1.
        w.send("UPDATE_TOOLTIP", "TOOLTIP_STATE", 1);
        assertTrue(w.shown(R.id.tooltip));
        assertEquals(R.drawable.ic_tooltip_left_arrow_pink, w.image(R.id.tooltip_img));
        // Opening the widget turns the arrow from left to down, so the arrow image follows the
        // open state.
        w.tap(R.id.open_close_button);
        assertEquals(R.drawable.ic_tooltip_down_arrow_pink, w.image(R.id.tooltip_img));

        // Tapping the tooltip hides it and stores tooltipState 2.
        w.tap(R.id.tooltip);
        assertFalse(w.shown(R.id.tooltip));
        assertEquals(2, w.prefs().getInt("tooltipState", 0));
    }

    @Test
    public void screenOffStopsTheTriggersAndScreenOnRedraws() {
        w.place(1);
        w.phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        w.phone.settle();
        // While the screen is off, the change to level 20 does not reach the widget, which keeps
        // showing 57.
        w.battery(20, 0, 0);
        assertEquals(57, ((ProgressBar) w.find(R.id.battery_progress)).getProgress());

        // Screen on redraws from the sticky battery state, so 20 appears without a new battery
        // broadcast.
        w.phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        w.phone.settle();
        assertEquals(20, ((ProgressBar) w.find(R.id.battery_progress)).getProgress());
    }
}
