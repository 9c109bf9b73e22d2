/*
 * Keeps the list of free order interval ids in sync between the server, the free_order_intervals
 * table and TordaTiaDriver. refresh starts a FreeIntervalsLoader, whose text goes to IdsParser
 * together with freeIntervalsListener. The listener gathers ids through clearIntervals and
 * addInterval; commitIntervals then publishes the list, replaces the table and broadcasts
 * "free_intervals". reloadIntervals instead rebuilds the list from the table and republishes it.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.ConnectionListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.parser.IdsParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Интервалы свободных заказов: загрузка с сервера и хранение в локальной базе
 */
public class FreeIntervalsSync {
    /**
     * Collects ids from IdsParser between clearIntervals and commitIntervals. The same list object
     * is handed to setFreeIntervals.
     */
    private static final ConnectionListener freeIntervalsListener = new ConnectionListener() {
        // The list is reused across loader runs; clearIntervals empties it before a new batch of
        // ids is added.
        private ArrayList<Integer> intervals = new ArrayList<>();

        @Override
        public void clearIntervals() {
            intervals.clear();
        }

        @Override
        public void addInterval(int id) {
            intervals.add(id);
        }

        @Override
        public void commitIntervals() {
            // The list is published first, then the stored rows are replaced, and the broadcast is
            // sent last, after both steps have finished.
            TordaTiaDriver.setFreeIntervals(intervals);
            saveIntervals(intervals);
            notifyIntervalsChanged();
        }

        @Override
        public void reloadIntervals() {
            // The field is replaced by a new list read from the table, so ids added afterwards go
            // into that new list rather than the old one.
            intervals = loadIntervals();
            TordaTiaDriver.setFreeIntervals(intervals);
            notifyIntervalsChanged();
        }
    };

    private static class FreeIntervalsLoader extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // When offline, no request is made and null is passed on to IdsParser.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            return TordaTiaDriver.getProfile().requestFreeOrderIntervals();
        }

        @Override
        protected void onPostExecute(String result) {
            IdsParser.parse(result, freeIntervalsListener);
        }
    }

    public static void refresh() {
        try {
            // API 12 and above use the executor path; API 11 or lower falls back to execute().
            if (Build.VERSION.SDK_INT > 11) {
                new FreeIntervalsLoader().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new FreeIntervalsLoader().execute();
            }
        } catch (RejectedExecutionException e) {
            // A rejected task is logged and dropped, and no listener method is called.
            Log.e("FreeOrderIntervals", e.toString());
        }
    }

    private static void notifyIntervalsChanged() {
        Intent intent = new Intent();
        if(Build.VERSION.SDK_INT >= 12){
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "free_intervals");
        TordaTiaDriver.getAppContext().getApplicationContext().sendBroadcast(intent);
    }

    private static void saveIntervals(ArrayList<Integer> intervals) {
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        // All old rows are deleted before inserting, so the table mirrors the list exactly. An
        // empty list leaves the table empty, and a duplicate id is inserted as its own row.
        db.delete("free_order_intervals", null, null);
        for (int i = 0; i < intervals.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("value", intervals.get(i));
            db.insert("free_order_intervals", null, values);
        }
        db.close();
    }

    private static ArrayList<Integer> loadIntervals() {
        ArrayList<Integer> intervals = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();
        // No ORDER BY is given, so the list is built in whatever row order the query returns.
        Cursor c = db.query("free_order_intervals", new String[]{"value"}, null, null, null, null, null);
        while (c.moveToNext()) {
            intervals.add(c.getInt(c.getColumnIndex("value")));
        }
        c.close();
        db.close();
        return intervals;
    }
}
