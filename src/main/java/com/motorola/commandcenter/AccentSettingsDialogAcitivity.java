/*
 * Shows the accent colour picker as a dialog over an otherwise empty activity. It offers a grid of
 * eight colour swatches. Tapping one sends its grid position to the widget update service as the
 * new accent index, stores it through Utils, and closes both the dialog and the activity.
 * Cancelling the dialog or pausing the activity also closes everything, so the activity only lives
 * while the dialog is up. If the widget's tooltip is showing when the picker opens, the activity
 * also asks the widget to hide it.
 */
package com.motorola.commandcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class AccentSettingsDialogAcitivity extends Activity {

    AlertDialog dialog;
    /**
     * Swatch drawables in grid order. The index of each entry is the accent value sent on tap, so
     * this order has to match STR_COLOR, hexColor and the accent index switches in
     * Cc2BatteryInitializer and Cc2Builder, which run from 0 aqua through 7 violet.
     */
    int[] colorList = new int[] { R.drawable.circle_aqua, R.drawable.circle_champagne,
            R.drawable.circle_lemon_lime, R.drawable.circle_pink, R.drawable.circle_red,
            R.drawable.circle_royal_blue, R.drawable.circle_tangerine, R.drawable.circle_violet };

    public static String[] STR_COLOR = new String[] { "aqua", "champagne", "lemon_lime", "pink",
            "red", "royal_blue", "tangerine", "violet" };
    String[] hexColor = new String[] { "#00eaff", "#eddcac", "#dded02", "#ff6192", "#f7073e",
            "#0d71ea", "#ff8700", "#de1cce" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_color);

        View v = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.accent_grid, null);
        GridView gView = (GridView)v.findViewById(R.id.gridView1);
        gView.setClickable(true);

        ListAdapter adapter = new GridViewAdapter(this, colorList);
        gView.setAdapter(adapter);

        builder.setView(v);

        // The clicked position is used directly as the accent index. For example, tapping the
        // fourth swatch gives position 3, which the widget switches map to the pink layouts.
        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.dLogging())
                    Utils.dLog("AccentSettingsDialogAcitivity", "position: " + position + ", id: "
                            + id);
                Intent updateAccent = Utils.getWidgetUpdateIntent();
                updateAccent.setAction("com.motorola.commandcenter.action.CHANGE_COLOR");
                updateAccent.putExtra("com.motorola.commandcenter.extra.ACCENT_COLOR", position);
                startService(updateAccent);
                Utils.setAccentColor(getApplicationContext(), position);
                dialog.dismiss();
                finish();
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        // Cancelling dismisses the dialog handed to the listener, which is the one held in the
        // field, and finishes the activity so no blank activity is left behind.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

        // tooltip showing: tell the widget to hide it
        if (Cc2Builder.mTooltipState == 1) {
            Intent hideTooltip = Utils.getWidgetUpdateIntent();
            hideTooltip.setAction("com.motorola.commandcenter.action.UPDATE_TOOLTIP");
            hideTooltip.putExtra("com.motorola.commandcenter.extra.TOOLTIP_STATE", 2);
            startService(hideTooltip);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing ends the picker outright, so returning to the app does not bring the dialog
        // back; the user has to tap the widget's battery progress box again.
        if (dialog != null)
            dialog.dismiss();
        finish();
        // Kill activity transition
        overridePendingTransition(0, 0);
    }
}
