/*
 * Keeps an orders count and a reminded flag in the "rank" table, and each method opens and closes
 * its own connection. The count lives in memory as TordaTiaDriver's selected index and is written
 * out on each increment. The readers scan all rows and keep the last one. Writes use update with
 * no where clause, so they change every existing row and create none.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;

public class RankStore {
    
	/**
	 * Takes the count from memory rather than the table, pre-increments it and writes the new
	 * value both to memory and to every row; for example 4 becomes 5 in both places.
	 */
	public static void incrementOrdersCount() {
		int ordersCount = TordaTiaDriver.getSelectedIndex();
		TordaTiaDriver.setSelectedIndex(++ordersCount);
		
		final SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("orders_count",ordersCount);
        db.update("rank", values, null, null);
        db.close();
	}
	
	public static int getOrdersCount(){
		final SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();

        final Cursor query =
                db.query("rank", new String[] {"orders_count"}, null, null, null, null, null);
        
        // An empty table reads as zero orders.
        int ordersCount = 0;
        
        while (query.moveToNext()) {
        	ordersCount = query.getInt(query.getColumnIndex("orders_count"));
        }
        
        query.close();
        db.close();
        
        return ordersCount;
	}
	
	public static boolean isReminded(){
		final SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();

        final Cursor query =
                db.query("rank", new String[] {"reminded"}, null, null, null, null, null);
        
        // an empty table counts as reminded
        boolean isReminded = true;
        
        while (query.moveToNext()) {
        	isReminded = query.getInt(query.getColumnIndex("reminded")) == 1;
        }
        
        query.close();
        db.close();
        
        return isReminded;
	}
	
	/**
	 * Sets the flag only on rows that exist; with an empty table isReminded returns true
	 * regardless.
	 */
	public static void markReminded() {
		final SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("reminded",1);
        db.update("rank", values, null, null);
        db.close();
	}
}
