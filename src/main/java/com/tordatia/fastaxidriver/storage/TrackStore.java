/*
 * Records a trip's GPS points in the track table and turns them into GeoJSON through KmlTrack.
 * Each instance keeps one writable database open from the constructor onward. addPoint appends
 * timestamped rows, and getTrackString reads them in insertion order, empties the table and closes
 * that database.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackStore {
	
	private SQLiteDatabase db;
	
	public TrackStore() {
		db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
	}
	
	public void addPoint(double lat, double lng) {
		// Times are stored as text to the second, using the device locale. getTrackString parses
		// them with the same pattern and locale, so a fix taken at 14:05:07.832 comes back as
		// 14:05:07.
		String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", TordaTiaDriver.getAppContext().getResources().getConfiguration().locale).format(new Date()); 
		
		ContentValues args = new ContentValues();
		args.put("latitude", lat);
		args.put("longitude", lng);
		args.put("time", timeStamp);
		db.insert("track", null, args);
	}
	
	private void clearTrack() {
		db.delete("track", null, null);
		db.close();
	}
	
	// Builds the track from all stored points, then clears the table and closes the database
	public String getTrackString() {
		org.osmdroid.bonuspack.kml.KmlTrack track = new org.osmdroid.bonuspack.kml.KmlTrack();
		
		String latitude = "latitude";
		String longitude = "longitude";
		String time = "time";
		String[] columns = new String[] {latitude, longitude, time};
		
		// Rows are sorted by _id, so the points follow their insertion order.
		Cursor cur = db.query("track", columns, null, null, null, null, "_id ASC");
		while (cur.moveToNext()) {
			double lat = cur.getDouble(cur.getColumnIndex(latitude));
			double lng = cur.getDouble(cur.getColumnIndex(longitude));
			String timeString = cur.getString(cur.getColumnIndex(time));
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", TordaTiaDriver.getAppContext().getResources().getConfiguration().locale);
			Date timePoint;
			
			try {
				timePoint = sdf.parse(timeString);
			} catch (ParseException e) {
				e.printStackTrace();
				// A time that fails to parse falls back to the current time, so the point stays in
				// the track.
				timePoint = new Date();
			}
			
			track.add(new org.osmdroid.util.GeoPoint(lat, lng), timePoint);
		}
		cur.close();
		clearTrack();
		
		return track.asGeoJSON().toString();
	}
}
