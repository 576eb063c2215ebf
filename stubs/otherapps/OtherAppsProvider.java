package otherapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the other apps' content providers that Utils queries, one in-memory SQLite
 * database per registered authority. A run registers it once per authority it needs, e.g.
 * {@code Robolectric.buildContentProvider(OtherAppsProvider.class).create(info)} with
 * {@code info.authority} set, and puts rows in by insert on {@code content://AUTHORITY/TABLE}:
 * <ul>
 * <li>com.motorola.unity.publicprovider: familystatus (display_name, event_type, relation,
 * s_timestamp in ms)
 * <li>com.android.calendar: instances (event_id, begin, end, allDay, selfAttendeeStatus), read
 * through instances/when/BEGIN/END: the instances that overlap that span, with the caller's
 * selection and order
 * <li>com.motorola.digitalpersonalization.dpprovider: personalizedinfo (is_personalized),
 * physicalpropertiesinfo (accent_color)
 * </ul>
 */
public class OtherAppsProvider extends ContentProvider {

    private static final String[] TABLES = {
            "familystatus (display_name TEXT, event_type INTEGER, relation INTEGER, s_timestamp INTEGER)",
            "instances (event_id INTEGER, begin INTEGER, end INTEGER, allDay INTEGER, selfAttendeeStatus INTEGER)",
            "personalizedinfo (is_personalized INTEGER)",
            "physicalpropertiesinfo (accent_color TEXT)" };

    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String t : TABLES)
                    d.execSQL("CREATE TABLE " + t);
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        if (path.size() == 4 && "instances".equals(table) && "when".equals(path.get(1))) {
            String span = "begin <= ? AND end >= ?";
            selection = selection == null ? span : span + " AND (" + selection + ")";
            List<String> args = new ArrayList<>(List.of(path.get(3), path.get(2)));
            if (selectionArgs != null)
                args.addAll(List.of(selectionArgs));
            selectionArgs = args.toArray(new String[0]);
        }
        return db.getReadableDatabase().query(table, projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
