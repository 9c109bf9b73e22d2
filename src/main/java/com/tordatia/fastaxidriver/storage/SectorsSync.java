/*
 * Keeps the map sectors current. fetchSectors starts a BackgroundTask, and ZoneParser reports each
 * sector to the static sectorsListener. On completion the list is published with
 * TordaTiaDriver.setOrders, cached in the sectors table and broadcast. The table keeps each
 * sector's raw geometry string but not its points, so when onFailure reloads the cache,
 * loadSectors rebuilds the coordinates with parseGeometry. Every fetch shares the listener and its
 * list, and onStart empties the list before a new parse.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.MapOverlayListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.LookupEntry;
import com.tordatia.fastaxidriver.parser.ZoneParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Fetches the map sectors, publishes them with TordaTiaDriver.setOrders, caches them in the
 * sectors table and broadcasts "sectors". When the fetch fails, the cached sectors are used
 * instead.
 */
public class SectorsSync {

    /**
     * Uses the thread pool from API 12 up and execute below. A rejected task is only logged, and
     * the published sectors stay as they were.
     */
    public static void fetchSectors() {
        try {
            if (Build.VERSION.SDK_INT > 11) new FetchSectorsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else new FetchSectorsTask().execute();
        } catch(RejectedExecutionException e) {
            Log.e("Sectors", e.toString());
        }
    }

    private static class FetchSectorsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            if(!TordaTiaDriver.isNetworkAvailable()) return null;
            return TordaTiaDriver.getProfile().requestSectors();
        }
        @Override
        protected void onPostExecute(final String response) {
            // ZoneParser receives null when doInBackground found no network.
            ZoneParser.parse(response, sectorsListener);
        }
    }

    /**
     * The "ACTIONS" extra "sectors" marks this update for receivers.
     */
    private static void broadcastSectorsUpdate() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12) intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "sectors");
        Context context = TordaTiaDriver.getAppContext().getApplicationContext();
        context.sendBroadcast(intent);
    }

    private static final MapOverlayListener sectorsListener = new MapOverlayListener() {

        private ArrayList<LookupEntry> sectors = new ArrayList<>();

        @Override
        public void onStart() {
            // Without the clear, sectors of an earlier parse would be published again with the new
            // ones.
            sectors.clear();
        }

        @Override
        public void onSector(int id, String name, String color, double price_add, int type_id, int priority, String geometry, ArrayList<GeoPoint> coordinates) {
            // Parsed sectors arrive with both the geometry string and its points; only the string
            // is cached later.
            sectors.add(new LookupEntry(id, name, color, price_add, type_id, priority, geometry, coordinates));
        }

        @Override
        public void onComplete() {
            // The list is published before it is cached and broadcast, so receivers read the new
            // sectors from TordaTiaDriver.
            TordaTiaDriver.setOrders(sectors);
            saveSectors(sectors);
            broadcastSectorsUpdate();
        }

        @Override
        public void onFailure() {
            // fall back to the sectors cached in the database
            sectors = loadSectors();
            TordaTiaDriver.setOrders(sectors);
            broadcastSectorsUpdate();
        }
    };

    /**
     * Deletes every sectors row, then inserts one row per entry. The coordinates list is not
     * written, only geometry, from which loadSectors rebuilds it.
     */
    private static void saveSectors(ArrayList<LookupEntry> sectors) {
        Context c = TordaTiaDriver.getAppContext();
        DatabaseHelper mDb = new DatabaseHelper(c);
        SQLiteDatabase db = mDb.getWritableDatabase();
        db.delete("sectors", null, null);
        for (int i=0; i<sectors.size(); i++) {
            LookupEntry entry = sectors.get(i);
            ContentValues cv = new ContentValues();
            cv.put("id", entry.getId());
            cv.put("name", entry.getName());
            cv.put("color", entry.getColor());
            cv.put("price_add", entry.getPriceAdd());
            cv.put("type_id", entry.getTypeId());
            cv.put("priority", entry.getPriority());
            cv.put("geometry", entry.getGeometry());
            db.insert("sectors", null, cv);
        }
        db.close();
    }

    private static ArrayList<LookupEntry> loadSectors() {
        ArrayList<LookupEntry> items = new ArrayList<>();
        Context c = TordaTiaDriver.getAppContext();
        DatabaseHelper mDb = new DatabaseHelper(c);
        SQLiteDatabase db = mDb.getReadableDatabase();
        String[] columns = {"id", "name", "color", "price_add", "type_id", "priority", "geometry"};
        // The whole table is read, with no filter or ordering.
        Cursor cursor = db.query("sectors", columns, null, null, null, null, null);
        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String color = cursor.getString(cursor.getColumnIndex("color"));
            double price_add = cursor.getDouble(cursor.getColumnIndex("price_add"));
            int type_id = cursor.getInt(cursor.getColumnIndex("type_id"));
            int priority = cursor.getInt(cursor.getColumnIndex("priority"));
            String geometry = cursor.getString(cursor.getColumnIndex("geometry"));
            // Each sector's points are rebuilt from its stored geometry. A string that
            // parseGeometry cannot read gives that sector an empty point list, but the sector is
            // still added.
            ArrayList<GeoPoint>  coordinates = parseGeometry(geometry);
            LookupEntry item = new LookupEntry(id, name, color, price_add, type_id, priority, geometry, coordinates);
            items.add(item);
        }
        cursor.close();
        db.close();
        return items;
    }

    /**
     * Turns the "coordinates" of a geometry string into points. For example,
     * {"coordinates":[[[30.5,50.4],[30.6,50.5]]]} loses its outer brackets to give
     * "30.5,50.4],[30.6,50.5". Splitting on "],[" then gives "30.5,50.4" and "30.6,50.5", and the
     * first becomes GeoPoint(50.4, 30.5). A pair lacking two numbers gives an empty list.
     */
    private static ArrayList<GeoPoint> parseGeometry(String geometry) {
        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
        try {
            JSONObject jObj = new JSONObject(geometry);
            // getString returns the JSON text of the nested array, such as
            // [[[30.5,50.4],[30.6,50.5]]], so the points can be cut out with string operations.
            String coord = jObj.getString("coordinates");
            // Only a single ring nested three deep is expected. A multi-ring value leaves stray
            // brackets in some pairs, which makes parseDouble throw and empties the result.
            coord = coord.replace("[[[", "").replace("]]]", "");
            // The brackets are escaped because split takes a regular expression.
            String arr[] = coord.split("\\],\\[");
            for(String str : arr) {
                // each pair holds the second value first
                String pnt[] = str.split(",");
                double lat = Double.parseDouble(pnt[1]);
                double lon = Double.parseDouble(pnt[0]);
                GeoPoint point = new GeoPoint(lat, lon);
                geoPoints.add(point);
            }
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // Points parsed before the error are dropped, so a sector never gets a partial
            // outline.
            geoPoints.clear();
        }
        return geoPoints;
    }
}
