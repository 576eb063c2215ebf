/*
 * Checks the weather content provider directly through a ContentResolver, with no service or
 * widget involved. The first test inserts, queries, updates and deletes forecast and widget rows
 * by table URI and by row URI, and records each URI that a registered observer is told about. The
 * second writes a version 1 database file by hand with plain SQLiteDatabase calls before the
 * provider first opens it, then checks that the old rows survive the upgrade, that the added
 * columns get values and that the file ends at version 3.
 */
package com.motorola.commandcenter.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Holds only the columns the forecast row needs; location_code is the column that the
     * duplicate insert below collides on.
     */
    private static ContentValues city(String code, String city) {
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", city);
        v.put("forecast_json", "{}");
        v.put("last_update", 1L);
        v.put("last_partial_update", 1L);
        return v;
    }

    /** The cities of the rows a URI gives, in row order. */
    private String cities(Uri uri) {
        // Sorting by _id gives insertion order, and each city ends with ';', so no rows yield ""
        // and one row yields "Austin;".
        Cursor c = cr.query(uri, new String[] { "city" }, null, null, "_id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(c.getString(0)).append(';');
        c.close();
        return s.toString();
    }

    @Test
    public void rowsAreKeptByTableAndByRowUriAndObserversHearOfEachChange() {
        List<Uri> heard = new ArrayList<>();
        // Observing the authority with descendants set to true catches notifications for both
        // tables and for their row URIs.
        cr.registerContentObserver(Uri.parse("content://" + Weather.AUTHORITY), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        heard.add(uri);
                    }
                });
        Uri table = Weather.Forecast.CONTENT_URI;
        Uri chicago = cr.insert(table, city("348308", "Chicago"));
        Uri austin = cr.insert(table, city("351193", "Austin"));
        // A second insert with an existing location_code returns null instead of a row URI, and
        // the table still lists only two rows.
        assertNull(cr.insert(table, city("351193", "Again")));
        assertEquals("Chicago;Austin;", cities(table));
        // A row URI limits the query to that one row.
        assertEquals("Austin;", cities(austin));

        ContentValues rename = new ContentValues();
        rename.put("city", "Windy City");
        assertEquals(1, cr.update(chicago, rename, null, null));
        assertEquals("Windy City;Austin;", cities(table));
        rename.put("city", "ATX");
        // On the table URI the selection alone picks Austin; on Austin's row URI the row id and a
        // selection naming Chicago match nothing, so 0 rows change.
        assertEquals(1, cr.update(table, rename, "location_code = ?", new String[] { "351193" }));
        assertEquals(0, cr.update(austin, rename, "location_code = ?", new String[] { "348308" }));
        assertEquals("Windy City;ATX;", cities(table));

        // Deleting by row URI removes only Chicago.
        assertEquals(1, cr.delete(chicago, null, null));
        assertEquals("ATX;", cities(table));
        Uri widget = cr.insert(Weather.Widget.CONTENT_URI, widgetRow());
        assertEquals("Boston;", cities(widget));
        assertEquals(1, cr.delete(Weather.Widget.CONTENT_URI, null, null));
        assertEquals("", cities(Weather.Widget.CONTENT_URI));

        // Traced: the two inserts notify chicago and austin, the row update chicago, the table
        // update table, the delete chicago, the widget insert its row and the widget delete its
        // table; the refused duplicate and the zero-row update add nothing.
        assertEquals(List.of(chicago, austin, chicago, table, chicago, widget, Weather.Widget.CONTENT_URI),
                heard);
    }

    /**
     * The city column here is absent from the version 1 widget table, so the upgrade test removes
     * it before its raw insert.
     */
    private static ContentValues widgetRow() {
        ContentValues v = new ContentValues();
        v.put("city", "Boston");
        v.put("current_temp", 30);
        v.put("icon", 22);
        v.put("last_update", 1L);
        v.put("max_temp", 36);
        v.put("min_temp", 25);
        return v;
    }

    @Test
    public void aVersion1DatabaseUpgradesTo3AndKeepsItsRows() {
        // These preferences are committed before the provider opens the file; the assertions below
        // expect is_current and temp_unit both to read 1 in the upgraded widget row.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("current_location_checkbox", true)
                .putString("unit_list_preference", "Celsius").commit();
        // The file sits at the app's path for the database named weather, so the provider opens
        // this file instead of creating a new one.
        File file = app.getDatabasePath("weather");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("create table forecast(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL UNIQUE, "
                + "city TEXT, state TEXT, forecast_json TEXT NOT NULL, last_update INTEGER NOT NULL, "
                + "last_partial_update INTEGER NOT NULL, is_current_location INTEGER DEFAULT 0, "
                + "display_order INTEGER, current_top INTEGER DEFAULT 0, error INTEGER DEFAULT 0)");
        v1.execSQL("create table widget(_id INTEGER PRIMARY KEY AUTOINCREMENT, current_temp INTEGER NOT NULL, "
                + "phrase TEXT, icon INTEGER NOT NULL, min_cast TEXT, last_update INTEGER NOT NULL, "
                + "max_temp INTEGER NOT NULL, min_temp INTEGER NOT NULL)");
        v1.insert("forecast", null, city("348735", "Boston"));
        ContentValues widget = widgetRow();
        widget.remove("city");
        v1.insert("widget", null, widget);
        // Setting version 1 and closing the file makes the provider see an older version when it
        // next opens it.
        v1.setVersion(1);
        v1.close();

        // This first query opens the database through the provider, which runs the upgrade before
        // the old Boston row is read.
        assertEquals("Boston;", cities(Weather.Forecast.CONTENT_URI));
        Cursor c = cr.query(Weather.Widget.CONTENT_URI,
                new String[] { "current_temp", "is_current", "temp_unit", "city" }, null, null, null);
        c.moveToFirst();
        assertEquals(30, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals(1, c.getInt(2));
        // city is a column the version 1 widget table lacked, so the old row reads null there.
        assertNull(c.getString(3));
        c.close();
        ContentValues minCast = new ContentValues();
        minCast.put("min_cast", "Snow soon");
        // An update of min_cast on the forecast table succeeds on the one Boston row, so the
        // upgrade added that column to the forecast table as well.
        assertEquals(1, cr.update(Weather.Forecast.CONTENT_URI, minCast, null, null));
        // A separate read-only open confirms the version stored in the file.
        SQLiteDatabase v3 = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, v3.getVersion());
        v3.close();
    }
}
