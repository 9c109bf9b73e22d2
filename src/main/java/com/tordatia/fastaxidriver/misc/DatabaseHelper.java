/*
 * Builds and resets the app's local SQLite database through SQLiteOpenHelper. When the file is
 * absent, the framework calls onCreate, which creates fifteen tables and seeds exactly one row of
 * defaults into eight of them: general, rank, filter, profile, driver_settings, additional_prices,
 * preferences and taximeter. When the stored schema version differs from DATABASE_VERSION in
 * either direction, onUpgrade or onDowngrade drops all fifteen tables and reruns onCreate, so no
 * stored row survives a version change. The helper chooses which of these hooks to run when a
 * database is first opened, for example through getWritableDatabase.
 */
package com.tordatia.fastaxidriver.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name passed to SQLiteOpenHelper. Because it is public, other code can refer to the same
	 * file by name.
	 */
	public static final String DATABASE_NAME = "TordaTiaDriver.db";
	/**
	 * Compared with the version stored in the database file. Any change to this value, up or down,
	 * makes onUpgrade or onDowngrade wipe every table, so change it only together with the schema
	 * in onCreate.
	 */
	private static final int DATABASE_VERSION = 16;

	/**
	 * Passes a null cursor factory, so queries return the framework's default cursors. No database
	 * is opened here; opening happens on the first getReadableDatabase or getWritableDatabase
	 * call.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once per new database file, inside a transaction the framework opens. If any statement
	 * throws, creation fails and the file is left without a version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Flag-like values here and in later tables are INTEGER columns holding 0 or 1, because
		// SQLite has no boolean type.
		db.execSQL("CREATE TABLE general (" +
				"id INTEGER," +
				"call INTEGER," +
				"token TEXT," +
				"password TEXT," +
				"ip1 TEXT," +
				"ip2 TEXT," +
				"port1 TEXT," +
				"port2 TEXT," +
				"download_sound INTEGER)");

		// Seeds the single row, with download_sound at 1 and every other number at 0. A query on
		// this table therefore returns one row from the first launch.
		db.execSQL("INSERT INTO general (" +
				"id,call,token,password,ip1,ip2,port1,port2,download_sound) VALUES (" +
				"0, 0, '', '', '', '', '', '', 1)");

		// Seeded with one row of zeros for both columns.
		db.execSQL("CREATE TABLE rank (" +
				"orders_count INTEGER," +
				"reminded INTEGER)");

		db.execSQL("INSERT INTO rank (" +
				"orders_count,reminded) VALUES (" +
				"0, 0)");


		// None of the tables except track has a primary key, so nothing in the schema stops
		// duplicate rows.
		db.execSQL("CREATE TABLE filter (" +
				"is_radius_enable INTEGER," +
				"radius REAL," +
				"is_payment_type_enable INTEGER," +
				"payment_cash INTEGER," +
				"payment_credit_card INTEGER," +
				"payment_bonus INTEGER," +
				"payment_non_cash INTEGER," +
				"price_enable INTEGER," +
				"price_min_in REAL," +
				"min_km_in REAL," +
				"price_per_km_in REAL," +
				"price_per_km_out REAL)");

		// The twelve listed columns match the twelve zeros one-to-one, so every filter starts
		// switched off with zero limits.
		db.execSQL("INSERT INTO filter (" +
				"is_radius_enable,radius," +
				"is_payment_type_enable,payment_cash,payment_credit_card,payment_bonus,payment_non_cash," +
				"price_enable,price_min_in,min_km_in,price_per_km_in,price_per_km_out) VALUES (" +
				"0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");

		// Holds one row of driver and car details, including two BLOB image columns.
		db.execSQL("CREATE TABLE profile (" +
				"name TEXT," +
				"work_phone TEXT," +
				"mobile_phone TEXT," +
				"car_id INTEGER," +
				"car_model TEXT," +
				"color_id INTEGER," +
				"car_number TEXT," +
				"checker TEXT," +
				"driver_photo BLOB," +
				"car_photo BLOB," +
				"rating REAL," +
				"rating_count INTEGER," +
				"license_period_left INTEGER," +
				"is_empty_trunk INTEGER," +
				"is_low_landing INTEGER," +
				"is_tinted INTEGER," +
				"is_receipt INTEGER," +
				"is_conditioner INTEGER," +
				"is_terminal INTEGER," +
				"is_animals INTEGER," +
				"is_child_seat INTEGER," +
				"search_distance INTEGER)");

		// Both photo columns start with the same short blob literal rather than NULL. The other
		// text columns start empty and the numbers start at 0.
		db.execSQL("INSERT INTO profile (" +
				"name,work_phone,mobile_phone,car_id,car_model,color_id,car_number,checker," +
				"driver_photo,car_photo,rating,rating_count,license_period_left," +
				"is_empty_trunk,is_low_landing,is_tinted,is_receipt,is_conditioner," +
				"is_terminal,is_animals,is_child_seat,search_distance) VALUES (" +
				"'', '', '', 0, '', 0, '', ''," +
				" x'a5b4c3', x'a5b4c3', 0, 0, 0," +
				" 0, 0, 0, 0, 0, 0, 0, 0, 0)");

		// Holds one row with 46 columns. The VALUES list in the insert below must keep the same
		// count and order; a count mismatch makes execSQL throw and aborts onCreate.
		db.execSQL("CREATE TABLE driver_settings (" +
				"can_work_wo_gps INTEGER," +
				"send_gps_interval INTEGER," +
				"can_call_passenger INTEGER," +
				"can_conference INTEGER," +
				"can_msg_drivers INTEGER," +
				"can_msg_operator INTEGER," +
				"can_msg_all INTEGER," +
				"can_late INTEGER," +
				"can_transfer_order INTEGER," +
				"can_cancel_order INTEGER," +
				"can_change_balance INTEGER," +
				"min_balance_value INTEGER," +
				"max_balance_value INTEGER," +
				"can_change_profile INTEGER," +
				"can_change_profile_car INTEGER," +
				"can_change_profile_additional INTEGER," +
				"show_order_text INTEGER," +
				"show_bonus_order_text INTEGER," +
				"bonus_order_text TEXT," +
				"show_order_intervals INTEGER," +
				"default_interval INTEGER," +
				"can_pause INTEGER," +
				"can_see_drivers_on_map INTEGER," +
				"can_select_prices INTEGER," +
				"use_out_city_prices INTEGER," +
				"show_after_dot INTEGER," +
				"taximeter_round_type INTEGER," +
				"can_pause_taximeter INTEGER," +
				"can_use_filters INTEGER," +
				"min_filter_radius INTEGER," +
				"max_filter_radius INTEGER," +
				"can_give_place INTEGER," +
				"currency TEXT," +
				"phone_pattern TEXT," +
				"taxi_name TEXT," +
				"sound_path TEXT," +
				"taximeter_min_speed INTEGER," +
				"taximeter_max_stop_time INTEGER," +
				"map_cache_zoom_min INTEGER," +
				"map_cache_zoom_max INTEGER," +
				"map_cache_north REAL," +
				"map_cache_east REAL," +
				"map_cache_south REAL," +
				"map_cache_west REAL," +
				"max_search_distance INTEGER," +
				"radius_search_enabled INTEGER)");

		// Values are grouped line by line like the column list. Traced by position:
		// send_gps_interval and default_interval get 10, min_filter_radius 1000, max_filter_radius
		// 10000, taximeter_min_speed 5, taximeter_max_stop_time 90, and map_cache_zoom_min and
		// map_cache_zoom_max 12 and 19. The four map_cache bounds start at 0.
		db.execSQL("INSERT INTO driver_settings (" +
				"can_work_wo_gps,send_gps_interval,can_call_passenger,can_conference," +
				"can_msg_drivers,can_msg_operator,can_msg_all,can_late,can_transfer_order,can_cancel_order," +
				"can_change_balance," +
				"min_balance_value,max_balance_value," +
				"can_change_profile,can_change_profile_car,can_change_profile_additional," +
				"show_order_text,show_bonus_order_text,bonus_order_text," +
				"show_order_intervals,default_interval,can_pause,can_see_drivers_on_map," +
				"can_select_prices,use_out_city_prices," +
				"show_after_dot," +
				"taximeter_round_type," +
				"can_pause_taximeter," +
				"can_use_filters,min_filter_radius,max_filter_radius," +
				"can_give_place," +
				"currency,phone_pattern,taxi_name,sound_path," +
				"taximeter_min_speed,taximeter_max_stop_time," +
				"map_cache_zoom_min,map_cache_zoom_max," +
				"map_cache_north,map_cache_east,map_cache_south,map_cache_west," +
				"max_search_distance," +
				"radius_search_enabled" +
				") VALUES (" +
				"0, 10, 1, 1, 1, 1, 1, 1, 0, 0," +
				" 0," +
				" 0, 0," +
				" 1, 0, 1," +
				" 1, 1, ''," +
				" 1, 10, 1, 1," +
				" 1, 0," +
				" 1," +
				" 1," +
				" 1," +
				" 1, 1000, 10000," +
				" 0," +
				" '', 'XXXXXXXXXX', '', ''," +
				" 5, 90," +
				" 12, 19," +
				" 0, 0, 0, 0," +
				" 0," +
				" 0)");

		// Starts empty. Each row stores its geometry as TEXT, and nothing in the schema prevents
		// two rows with the same id.
		db.execSQL("CREATE TABLE sectors (" +
				"id INTEGER," +
				"name TEXT," +
				"color TEXT," +
				"price_add REAL," +
				"type_id INTEGER," +
				"priority INTEGER," +
				"geometry TEXT)");

		// Created empty. Each row holds one integer value.
		db.execSQL("CREATE TABLE mandatory_order_intervals (" +
				"value INTEGER)");

		// Created empty, with the same shape as mandatory_order_intervals.
		db.execSQL("CREATE TABLE free_order_intervals (" +
				"value INTEGER)");

		// Created empty. Several of its column names differ from the matching taximeter columns,
		// for example night_price_add here against price_night_add there, so copying between the
		// two tables has to map names explicitly.
		db.execSQL("CREATE TABLE prices (" +
				"id INTEGER," +
				"name TEXT," +
				"price_per_km_in REAL," +
				"price_per_km_out REAL," +
				"price_per_km_in_out_in REAL," +
				"min_km_in REAL," +
				"min_km_out REAL," +
				"price_min_in REAL," +
				"price_min_out REAL," +
				"price_finish_out_add REAL," +
				"price_per_minute REAL," +
				"price_per_hour REAL," +
				"per_hour_after_minutes INTEGER," +
				"price_advance_order_add_in REAL," +
				"price_advance_order_add_out REAL," +
				"night_enabled INTEGER," +
				"night_price_add REAL," +
				"night_price_multi REAL," +
				"night_from TEXT," +
				"night_to TEXT," +
				"rush_hour_enabled INTEGER," +
				"rush_hour_price_add REAL," +
				"rush_hour_price_multi REAL," +
				"rush_hour_from TEXT," +
				"rush_hour_to TEXT," +
				"rush_hour_center INTEGER," +
				"rush_hour_sat_sun INTEGER)");

		// Created empty. Each row pairs a km_from and km_to range with a price_per_km. No
		// constraint stops ranges from overlapping or km_from from exceeding km_to.
		db.execSQL("CREATE TABLE price_steps (" +
				"km_from REAL," +
				"km_to REAL," +
				"price_per_km REAL)");

		// Holds one row with an _add and _multi pair for each of eight car options.
		db.execSQL("CREATE TABLE additional_prices (" +
				"empty_trunk_price_add REAL," +
				"empty_trunk_price_multi REAL," +
				"low_landing_price_add REAL," +
				"low_landing_price_multi REAL," +
				"tinted_price_add REAL," +
				"tinted_price_multi REAL," +
				"receipt_price_add REAL," +
				"receipt_price_multi REAL," +
				"conditioner_price_add REAL," +
				"conditioner_price_multi REAL," +
				"terminal_price_add REAL," +
				"terminal_price_multi REAL," +
				"animals_price_add REAL," +
				"animals_price_multi REAL," +
				"child_seat_price_add REAL," +
				"child_seat_price_multi REAL)");

		// Every _add value is seeded 0 and every _multi value 1, which leave a number unchanged
		// under addition and multiplication respectively.
		db.execSQL("INSERT INTO additional_prices (" +
				"empty_trunk_price_add,empty_trunk_price_multi," +
				"low_landing_price_add,low_landing_price_multi," +
				"tinted_price_add,tinted_price_multi," +
				"receipt_price_add,receipt_price_multi," +
				"conditioner_price_add,conditioner_price_multi," +
				"terminal_price_add,terminal_price_multi," +
				"animals_price_add,animals_price_multi," +
				"child_seat_price_add,child_seat_price_multi) VALUES (" +
				"0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1)");

		// Created empty. The holiday bounds are TEXT, so the schema does not check their format.
		db.execSQL("CREATE TABLE holiday_prices (" +
				"name TEXT," +
				"holiday_from TEXT," +
				"holiday_to TEXT," +
				"price_add REAL," +
				"price_multi REAL)");

		// The blank lines inside the string only separate column groups. They add nothing to the
		// SQL.
		db.execSQL("CREATE TABLE preferences (" +
				"show_drivers_on_map INTEGER," +
				"show_radius INTEGER," +
				"show_selected_sectors INTEGER," +
				"show_sector_prices INTEGER," +

				"map_cache_size INTEGER," +
				"language INTEGER," +
				"sectors_view_mode INTEGER," +

				"mandatory_order_sound INTEGER," +
				"mandatory_order_vibro INTEGER," +
				"free_order_sound INTEGER," +
				"free_order_vibro INTEGER," +
				"messages_sound INTEGER," +
				"messages_vibro INTEGER," +
				"other_events_sound INTEGER," +
				"other_events_vibro INTEGER," +
				"navigation_sound INTEGER," +

				"free_order_text_at_bottom INTEGER," +
				"free_orders_appearance_mode INTEGER," +
				"advance_orders_together INTEGER," +
				"day_night_mode INTEGER)");

		// Twenty columns take twenty values: the four show_ flags are 1, map_cache_size is 500,
		// language and sectors_view_mode are 0, each sound flag is 1 and each vibro flag is 0. The
		// last four columns get 1, 0, 1 and 0.
		db.execSQL("INSERT INTO preferences (" +
				"show_drivers_on_map,show_radius,show_selected_sectors,show_sector_prices," +
				"map_cache_size,language,sectors_view_mode,"+
				"mandatory_order_sound,mandatory_order_vibro,free_order_sound,free_order_vibro," +
				"messages_sound,messages_vibro,other_events_sound,other_events_vibro,navigation_sound," +
				"free_order_text_at_bottom,free_orders_appearance_mode,advance_orders_together,day_night_mode) VALUES (" +
				"1, 1, 1, 1," +
				" 500, 0, 0," +
				" 1, 0, 1, 0, 1, 0, 1, 0, 1," +
				" 1, 0, 1, 0)");

		// Holds one row with a wide set of columns: copies of tariff values, flags for the current
		// conditions, and running totals for distance, time and price.
		db.execSQL("CREATE TABLE taximeter (" +
				"is_started INTEGER," +
				"is_paused INTEGER," +
				"price_id INTEGER," +
				"price_per_km_in REAL," +
				"price_per_km_out REAL," +
				"price_per_km_in_out_in REAL," +
				"min_km_in REAL," +
				"min_km_out REAL," +
				"price_min_in REAL," +
				"price_min_out REAL," +
				"price_finish_out_add REAL," +
				"price_per_minute REAL," +
				"price_per_hour REAL," +
				"per_hour_after_minutes INTEGER," +
				"price_advance_order_add_in REAL," +
				"price_advance_order_add_out REAL," +
				"night_enabled INTEGER," +
				"price_night_add REAL," +
				"price_night_multi REAL," +
				"night_from TEXT," +
				"night_to TEXT," +
				"rush_hour_enabled INTEGER," +
				"price_rush_hour_add REAL," +
				"price_rush_hour_multi REAL," +
				"rush_hour_from TEXT," +
				"rush_hour_to TEXT," +
				"rush_hour_center INTEGER," +
				"rush_hour_sat_sun INTEGER," +
				"price_weather_add REAL," +
				"price_weather_multi REAL," +
				"is_empty_trunk INTEGER," +
				"is_low_landing INTEGER," +
				"is_tinted INTEGER," +
				"is_receipt INTEGER," +
				"is_conditioner INTEGER," +
				"is_terminal INTEGER," +
				"is_animals INTEGER," +
				"is_child_seat INTEGER," +
				"empty_trunk_price_add REAL," +
				"low_landing_price_add REAL," +
				"tinted_price_add REAL," +
				"receipt_price_add REAL," +
				"conditioner_price_add REAL," +
				"terminal_price_add REAL," +
				"animals_price_add REAL," +
				"child_seat_price_add REAL," +
				"empty_trunk_price_multi REAL," +
				"low_landing_price_multi REAL," +
				"tinted_price_multi REAL," +
				"receipt_price_multi REAL," +
				"conditioner_price_multi REAL," +
				"terminal_price_multi REAL," +
				"animals_price_multi REAL," +
				"child_seat_price_multi REAL," +
				"start_sector_price_add REAL," +
				"end_sector_price_add REAL," +
				"client_price_add REAL," +
				"is_night INTEGER," +
				"is_rush_hour INTEGER," +
				"is_holiday INTEGER," +
				"is_started_out_city INTEGER," +
				"is_finished_out_city INTEGER," +
				"holiday_price_add REAL," +
				"holiday_price_multi REAL," +
				"holiday_name TEXT," +
				"is_advance_order INTEGER," +
				"coefficient REAL," +
				"discount_fixed REAL," +
				"discount_percent REAL," +
				"total_km_in REAL," +
				"total_km_out REAL," +
				"total_km_in_out_in REAL," +
				"total_km_out_temp REAL," +
				"travel_start_time INTEGER," +
				"travel_total_time INTEGER," +
				"total_stay_time INTEGER," +
				"total_price REAL," +
				"non_cash_price_add REAL," +
				"non_cash_price_multi REAL," +
				"client_phone TEXT," +
				"client_num INTEGER)");

		// Unlike additional_prices, every multiplier here is seeded 0, as are all flags, totals
		// and client_num, and every TEXT column starts empty.
		db.execSQL("INSERT INTO taximeter (" +
				"is_started,is_paused,price_id," +
				"price_per_km_in,price_per_km_out,price_per_km_in_out_in," +
				"min_km_in,min_km_out," +
				"price_min_in,price_min_out,price_finish_out_add," +
				"price_per_minute,price_per_hour," +
				"per_hour_after_minutes," +
				"price_advance_order_add_in,price_advance_order_add_out," +
				"night_enabled,price_night_add,price_night_multi,night_from,night_to," +
				"rush_hour_enabled,price_rush_hour_add,price_rush_hour_multi,rush_hour_from,rush_hour_to,rush_hour_center,rush_hour_sat_sun," +
				"price_weather_add,price_weather_multi," +
				"is_empty_trunk,is_low_landing,is_tinted,is_receipt,is_conditioner,is_terminal,is_animals,is_child_seat," +
				"empty_trunk_price_add,low_landing_price_add,tinted_price_add,receipt_price_add,conditioner_price_add,terminal_price_add,animals_price_add,child_seat_price_add," +
				"empty_trunk_price_multi,low_landing_price_multi,tinted_price_multi,receipt_price_multi,conditioner_price_multi,terminal_price_multi,animals_price_multi,child_seat_price_multi," +
				"start_sector_price_add,end_sector_price_add,client_price_add," +
				"is_night,is_rush_hour,is_holiday," +
				"is_started_out_city,is_finished_out_city," +
				"holiday_price_add,holiday_price_multi,holiday_name," +
				"is_advance_order," +
				"coefficient," +
				"discount_fixed,discount_percent," +
				"total_km_in,total_km_out,total_km_in_out_in,total_km_out_temp," +
				"travel_start_time,travel_total_time,total_stay_time,total_price," +
				"non_cash_price_add,non_cash_price_multi," +
				"client_phone,client_num" +
				") VALUES (" +
				"0, 0, 0," +
				" 0, 0, 0," +
				" 0, 0," +
				" 0, 0, 0," +
				" 0, 0," +
				" 0," +
				" 0, 0," +
				" 0, 0, 0, '', ''," +
				" 0, 0, 0, '', '', 0, 0," +
				" 0, 0," +
				" 0, 0, 0, 0, 0, 0, 0, 0," +
				" 0, 0, 0, 0, 0, 0, 0, 0," +
				" 0, 0, 0, 0, 0, 0, 0, 0," +
				" 0, 0, 0," +
				" 0, 0, 0," +
				" 0, 0," +
				" 0, 0, ''," +
				" 0," +
				" 0," +
				" 0, 0," +
				" 0, 0, 0, 0," +
				" 0, 0, 0, 0," +
				" 0, 0," +
				" '', 0" +
				")");

		// The only table with a key. An INTEGER PRIMARY KEY column aliases SQLite's rowid, so
		// inserts that omit _id get a new, larger id automatically. Time is stored as TEXT.
		db.execSQL("CREATE TABLE track (" +
				"_id INTEGER PRIMARY KEY," +
				"latitude REAL," +
				"longitude REAL," +
				"time TEXT)");

	}

	/**
	 * Ignores oldVersion and newVersion and rebuilds everything. Each table created in onCreate
	 * needs a matching DROP here; a table left out would make its CREATE TABLE fail with an
	 * already-exists error and abort the rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS general");
		db.execSQL("DROP TABLE IF EXISTS rank");
		db.execSQL("DROP TABLE IF EXISTS filter");
		db.execSQL("DROP TABLE IF EXISTS profile");
		db.execSQL("DROP TABLE IF EXISTS driver_settings");
		db.execSQL("DROP TABLE IF EXISTS sectors");
		db.execSQL("DROP TABLE IF EXISTS mandatory_order_intervals");
		db.execSQL("DROP TABLE IF EXISTS free_order_intervals");
		db.execSQL("DROP TABLE IF EXISTS prices");
		db.execSQL("DROP TABLE IF EXISTS price_steps");
		db.execSQL("DROP TABLE IF EXISTS additional_prices");
		db.execSQL("DROP TABLE IF EXISTS holiday_prices");
		db.execSQL("DROP TABLE IF EXISTS preferences");
		db.execSQL("DROP TABLE IF EXISTS taximeter");
		db.execSQL("DROP TABLE IF EXISTS track");
		// Recreates all tables with their seeded default rows. Anything stored before, such as the
		// token, profile and recorded track, is lost.
		onCreate(db);
	}

	/**
	 * SQLiteOpenHelper's default onDowngrade throws an exception. Overriding it lets a lower
	 * DATABASE_VERSION open the file by wiping it instead.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reuses the same drop-and-recreate path, so a downgrade also discards all stored data.
		onUpgrade(db, oldVersion, newVersion);
	}
}
