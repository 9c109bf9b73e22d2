/*
 * Keeps the running taximeter trip in the taximeter table so it can be restored after the app
 * restarts. saveTrip marks the trip started and writes the whole tariff, option flags and running
 * totals. saveTotals, saveFinish, savePaused and resetState later overwrite only their own
 * columns. isStarted and loadTrip read the row back into the static state held by TordaTiaDriver.
 * Every method opens its own connection through DatabaseHelper and closes it before returning, so
 * no connection is shared between calls. Every write is an update with no where clause, so it
 * touches every row and relies on a row already existing.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.OrderDetails;

/**
 * Holds only static methods and no fields, so the table row is the only state these methods share.
 */
public class TaximeterStore {
	
	/**
	 * Copies every tariff field, option flag, surcharge and running total of od into the row, so
	 * that loadTrip can later rebuild an equivalent OrderDetails from it. A null od returns before
	 * the database is opened, and the table stays unchanged.
	 */
	public static void saveTrip(OrderDetails od) {

        if (od == null)
            return;

        // A new helper and connection are created on each call and closed at the end of the
        // method, so nothing stays open between trips.
        SQLiteDatabase db = new DatabaseHelper(
                TordaTiaDriver.getAppContext()).getWritableDatabase();

        ContentValues args = new ContentValues();
        // Saving the full trip always writes is_paused as 0. savePaused is the only method here
        // that can store a 1 there, so a trip saved while paused comes back unpaused from
        // isStarted.
        args.put("is_started", 1);
        args.put("is_paused",
                0);
        // price_id is read back with getInt in loadTrip, so it must fit an int.
        args.put("price_id", od.getPriceId());
        args.put("price_per_km_in", od.getPricePerKmIn());
        args.put("price_per_km_out", od.getPricePerKmOut());
        args.put("price_per_km_in_out_in", od.getPricePerKmInOutIn());
        args.put("min_km_in", od.getMinKmIn());
        args.put("min_km_out", od.getMinKmOut());
        args.put("price_min_in", od.getPriceMinIn());
        args.put("price_min_out", od.getPriceMinOut());
        args.put("price_finish_out_add", od.getPriceFinishOutAdd());
        args.put("price_per_minute", od.getPricePerMinute());
        args.put("price_per_hour", od.getPricePerHour());
        args.put("per_hour_after_minutes", od.getPerHourAfterMinutes());
        args.put("price_advance_order_add_in", od.getPriceAdvanceOrderAddIn());
        args.put("price_advance_order_add_out", od.getPriceAdvanceOrderAddOut());
        // These Boolean objects, unlike the ternaries below, are passed to ContentValues as they
        // are, and SQLite stores them as 1 or 0. night_enabled, night_from, night_to and the rush
        // hour schedule columns are written here, but loadTrip does not read them back.
        args.put("night_enabled", od.isNightEnabled());
        args.put("price_night_add", od.getPriceNightAdd());
        args.put("price_night_multi", od.getPriceNightMulti());
        args.put("night_from", od.getNightFrom());
        args.put("night_to", od.getNightTo());
        args.put("rush_hour_enabled", od.isRushHourEnabled());
        args.put("price_rush_hour_add", od.getPriceRushHourAdd());
        args.put("price_rush_hour_multi", od.getPriceRushHourMulti());
        args.put("rush_hour_from", od.getRushHourFrom());
        args.put("rush_hour_to", od.getRushHourTo());
        args.put("rush_hour_center", od.isRushHourCenter());
        args.put("rush_hour_sat_sun", od.isRushHourSatSun());
        args.put("price_weather_add", od.getPriceWeatherAdd());
        args.put("price_weather_multi", od.getPriceWeatherMulti());
        // Each option flag is paired with an additive and a multiplicative surcharge further down.
        // loadTrip restores all three of them for each option.
        args.put("is_empty_trunk", od.isEmptyTrunk() ? 1 : 0);
        args.put("is_low_landing", od.isLowLanding() ? 1 : 0);
        args.put("is_tinted", od.isTinted() ? 1 : 0);
        args.put("is_receipt", od.isReceipt() ? 1 : 0);
        args.put("is_conditioner", od.isConditioner() ? 1 : 0);
        args.put("is_terminal", od.isTerminal() ? 1 : 0);
        args.put("is_animals", od.isAnimals() ? 1 : 0);
        args.put("is_child_seat", od.isChildSeat() ? 1 : 0);
        args.put("empty_trunk_price_add", od.getEmptyTrunkPriceAdd());
        args.put("low_landing_price_add", od.getLowLandingPriceAdd());
        args.put("tinted_price_add", od.getTintedPriceAdd());
        args.put("receipt_price_add", od.getReceiptPriceAdd());
        args.put("conditioner_price_add", od.getConditionerPriceAdd());
        args.put("terminal_price_add", od.getTerminalPriceAdd());
        args.put("animals_price_add", od.getAnimalsPriceAdd());
        args.put("child_seat_price_add", od.getChildSeatPriceAdd());
        args.put("empty_trunk_price_multi", od.getEmptyTrunkPriceMulti());
        args.put("low_landing_price_multi", od.getLowLandingPriceMulti());
        args.put("tinted_price_multi", od.getTintedPriceMulti());
        args.put("receipt_price_multi", od.getReceiptPriceMulti());
        args.put("conditioner_price_multi", od.getConditionerPriceMulti());
        args.put("terminal_price_multi", od.getTerminalPriceMulti());
        args.put("animals_price_multi", od.getAnimalsPriceMulti());
        args.put("child_seat_price_multi", od.getChildSeatPriceMulti());
        args.put("start_sector_price_add", od.getStartSectorPriceAdd());
        args.put("end_sector_price_add", od.getEndSectorPriceAdd());
        args.put("client_price_add", od.getClientPriceAdd());
        // These flags record whether the night, rush hour or holiday surcharge applied when the
        // trip was saved. loadTrip takes them as they are instead of working them out again from a
        // schedule.
        args.put("is_night", od.isNight() ? 1 : 0);
        args.put("is_rush_hour", od.isRushHour() ? 1 : 0);
        args.put("is_holiday", od.isHoliday() ? 1 : 0);
        args.put("is_started_out_city", od.isStartedOutCity() ? 1 : 0);
        args.put("is_finished_out_city", od.isFinishedOutCity() ? 1 : 0);
        args.put("holiday_price_add", od.getHolidayPriceAdd());
        args.put("holiday_price_multi", od.getHolidayPriceMulti());
        args.put("holiday_name", od.getHolidayName());
        args.put("is_advance_order", od.isAdvanceOrder() ? 1 : 0);
        args.put("coefficient", od.getCoefficient());
        args.put("discount_fixed", od.getDiscountFixed());
        args.put("discount_percent", od.getDiscountPercent());
        // The distance and time counters are written here too, so a fresh saveTrip resets them to
        // whatever od holds. saveTotals later overwrites just this group.
        args.put("total_km_in", od.getTotalKmIn());
        args.put("total_km_out", od.getTotalKmOut());
        args.put("total_km_in_out_in", od.getTotalKmInOutIn());
        args.put("total_km_out_temp", od.getTotalKmOutTemp());
        args.put("travel_start_time", od.getTravelStartTime());
        args.put("travel_total_time", od.getTravelTotalTime());
		args.put("total_stay_time", od.getTotalStayTime());
        // total_price is stored here, but loadTrip does not pass it on. The rebuilt tariff always
        // starts with a zero price.
        args.put("total_price", od.getTotalPrice());
        args.put("non_cash_price_add", od.getNonCashPriceAdd());
        args.put("non_cash_price_multi", od.getNonCashPriceMulti());
        // client_phone comes back through getString, so a NULL stored here reaches OrderDetails as
        // null.
        args.put("client_phone", od.getClientPhone());
        args.put("client_num", od.getClientNum());
        // With null where arguments, every row of taximeter gets these values and nothing is
        // inserted. If the table has no row yet, the trip is not stored at all.
        db.update("taximeter", args, null, null);
        db.close();
    }
	
	 /**
	  * Overwrites only the end sector surcharge and the finished-outside-city flag, and leaves the
	  * tariff, the totals and the state flags as they were. A null od leaves the table untouched.
	  */
	 public static void saveFinish(OrderDetails od) {
		 if (od == null)
	     return;

	    SQLiteDatabase db = new DatabaseHelper(
	        TordaTiaDriver.getAppContext()).getWritableDatabase();

	    ContentValues args = new ContentValues();
	    args.put("end_sector_price_add", od.getEndSectorPriceAdd());
	    // Stored as 1 or 0 so that loadTrip's comparison with 1 reads it back as the same boolean.
	    args.put("is_finished_out_city", od.isFinishedOutCity() ? 1 : 0);

	    db.update("taximeter", args, null, null);
	    db.close();
	 } 
	 
	 /**
	  * Clears both state flags but keeps the tariff and totals. After this call isStarted returns
	  * false, yet loadTrip would still call setTariff with the values left in the row.
	  */
	 public static void resetState() {
		 SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
		 
		 ContentValues args = new ContentValues();
		 args.put("is_started", 0);
		 args.put("is_paused", 0);
		 
		 db.update("taximeter", args, null, null);
		 db.close();
	 }
	 
	 /**
	  * Rewrites only the distance and time counters, so it can run repeatedly during a trip
	  * without rewriting the tariff. total_price is not part of this group, and a null od changes
	  * nothing.
	  */
	 public static void saveTotals(OrderDetails od) {

	        if (od == null)
	            return;

	        SQLiteDatabase db = new DatabaseHelper(
	                TordaTiaDriver.getAppContext()).getWritableDatabase();

	        ContentValues args = new ContentValues();
	        args.put("total_km_in", od.getTotalKmIn());
	        args.put("total_km_out", od.getTotalKmOut());
	        args.put("total_km_in_out_in", od.getTotalKmInOutIn());
	        args.put("total_km_out_temp", od.getTotalKmOutTemp());
	        // travel_start_time and travel_total_time are read back with getLong, while
	        // total_stay_time is read back with getInt. These column types must stay as they are
	        // for the values to round-trip.
	        args.put("travel_start_time", od.getTravelStartTime());
	        args.put("travel_total_time", od.getTravelTotalTime());
			args.put("total_stay_time", od.getTotalStayTime());
	        db.update("taximeter", args, null, null);
	        db.close();
	 }
	 
	 /**
	  * Changes only is_paused and leaves is_started alone. Pausing when no trip was started
	  * therefore stores paused as 1 and started as 0, and isStarted then reports false while still
	  * setting the paused flag in TordaTiaDriver.
	  */
	 public static void savePaused(boolean isPaused) {
		 SQLiteDatabase db = new DatabaseHelper(
	                TordaTiaDriver.getAppContext()).getWritableDatabase();

	     ContentValues args = new ContentValues();
	     args.put("is_paused", isPaused ? 1 : 0);
	     db.update("taximeter", args, null, null);
	     db.close();
	 }
	 
	 /**
	  * Reads the started flag. As a side effect, it also pushes the stored flags into
	  * TordaTiaDriver. With an empty table it returns false and calls no setters.
	  */
	 public static boolean isStarted() {
		 // A readable connection is enough here, because this method only queries.
		 SQLiteDatabase db = new DatabaseHelper(
	                TordaTiaDriver.getAppContext()).getReadableDatabase();
		 
		 Cursor cur = db.query("taximeter", new String[] { "is_started", "is_paused" }, null, null, null, null, null);
		 
		 boolean isStarted = false;
		 // Each row overwrites both flags and the result. With several rows, the value returned
		 // and the flags in TordaTiaDriver all come from the last row the cursor yields.
		 while (cur.moveToNext()) {
			 // Only a stored value of exactly 1 counts as true. Any other number, including the 0
			 // that resetState writes, reads as false.
			 isStarted = cur.getInt(cur.getColumnIndex("is_started")) == 1;
			 boolean isPaused = cur.getInt(cur.getColumnIndex("is_paused")) == 1;
	         // is_started goes to setTaximeterStarted and is_paused goes to setTaximeterPaused, in the same way
	         // loadTrip does it.
	         TordaTiaDriver.setTaximeterStarted(isStarted);
	         TordaTiaDriver.setTaximeterPaused(isPaused);
         }
		 cur.close();
		 // The cursor is closed before the database so that no open cursor outlives its
		 // connection.
		 db.close();
		 return isStarted;
	 }
	 
	 /**
	  * Rebuilds the OrderDetails from the stored row and hands it to TordaTiaDriver.setTariff. With
	  * no row, setTariff is not called and the current tariff stays.
	  */
	 public static void loadTrip() {
		 SQLiteDatabase db = new DatabaseHelper(
	                TordaTiaDriver.getAppContext()).getReadableDatabase();
		 
		 // The names in this projection must match those that saveTrip writes. getColumnIndex
		 // returns -1 for a name that is not in the projection, and the read that follows then
		 // fails. total_price is listed here, but it is not used below.
		 Cursor cur = db.query("taximeter", new String[] { "is_started", "is_paused", "price_id", "price_per_km_in", 
				 "price_per_km_out", "price_per_km_in_out_in", "min_km_in", "min_km_out", "price_min_in", "price_min_out", 
				 "price_finish_out_add", "price_per_minute", "price_per_hour", "per_hour_after_minutes", "price_advance_order_add_in", 
				 "price_advance_order_add_out", "night_enabled", "price_night_add", "price_night_multi", "night_from", "night_to",
				 "rush_hour_enabled", "price_rush_hour_add", "price_rush_hour_multi", "rush_hour_from", "rush_hour_to", "rush_hour_center", 
				 "rush_hour_sat_sun", "price_weather_add", "price_weather_multi", "is_empty_trunk", "is_low_landing", "is_tinted", 
				 "is_receipt", "is_conditioner", "is_terminal", "is_animals", "is_child_seat", "empty_trunk_price_add", 
				 "low_landing_price_add", "tinted_price_add", "receipt_price_add", "conditioner_price_add", 
				 "terminal_price_add", "animals_price_add", "child_seat_price_add", "empty_trunk_price_multi", 
				 "low_landing_price_multi", "tinted_price_multi", "receipt_price_multi", "conditioner_price_multi", 
				 "terminal_price_multi", "animals_price_multi", "child_seat_price_multi", "start_sector_price_add", 
				 "end_sector_price_add", "client_price_add", "is_night", "is_rush_hour", "is_holiday", "is_started_out_city", 
				 "is_finished_out_city", "holiday_price_add", "holiday_price_multi","holiday_name", "is_advance_order", 
				 "coefficient", "discount_fixed", "discount_percent", "total_km_in", "total_km_out", "total_km_in_out_in", 
				 "total_km_out_temp", "travel_start_time", "travel_total_time", "total_stay_time", "total_price", "non_cash_price_add", 
				 "non_cash_price_multi", "client_phone", "client_num" }, null, null, null, null, null);
		 
		 // Runs once per row. With several rows setTariff is called once for each of them, and the
		 // last row's tariff is the one left in TordaTiaDriver.
		 while (cur.moveToNext()) {
            boolean isStarted = cur.getInt(cur.getColumnIndex("is_started")) == 1;
            boolean isPaused = cur.getInt(cur.getColumnIndex("is_paused")) == 1;
            // These are the same side effects as in isStarted, so restoring a trip also restores
            // these two TordaTiaDriver flags.
            TordaTiaDriver.setTaximeterStarted(isStarted);
            TordaTiaDriver.setTaximeterPaused(isPaused);
            
            // The getter used for each column sets the Java type: ints for price_id,
            // per_hour_after_minutes, total_stay_time and client_num, longs for the two travel
            // times and doubles for all prices and distances.
            int priceId = cur.getInt(cur.getColumnIndex("price_id"));
            double pricePerKmIn = cur.getDouble(cur.getColumnIndex("price_per_km_in"));
            double pricePerKmOut = cur.getDouble(cur.getColumnIndex("price_per_km_out"));
            double pricePerKmInOutIn = cur.getDouble(cur.getColumnIndex("price_per_km_in_out_in"));
            double minKmIn = cur.getDouble(cur.getColumnIndex("min_km_in"));
            double minKmOut = cur.getDouble(cur.getColumnIndex("min_km_out"));
            double priceMinIn = cur.getDouble(cur.getColumnIndex("price_min_in"));
            double priceMinOut = cur.getDouble(cur.getColumnIndex("price_min_out"));
            double priceFinishOutAdd = cur.getDouble(cur.getColumnIndex("price_finish_out_add"));
            double pricePerMinute = cur.getDouble(cur.getColumnIndex("price_per_minute"));
            double pricePerHour = cur.getDouble(cur.getColumnIndex("price_per_hour"));
            int perHourAfterMinutes = cur.getInt(cur.getColumnIndex("per_hour_after_minutes"));
            double priceAdvanceOrderAddIn = cur.getDouble(cur.getColumnIndex("price_advance_order_add_in"));
            double priceAdvanceOrderAddOut = cur.getDouble(cur.getColumnIndex("price_advance_order_add_out"));
            // Night and rush hour schedules are not restored; only their current flags are
            boolean nightEnabled = false;
            double priceNightAdd = cur.getDouble(cur.getColumnIndex("price_night_add"));
            double priceNightMulti = cur.getDouble(cur.getColumnIndex("price_night_multi"));
            String nightFrom = "";
            String nightTo = "";
            // This column comes from the stored is_night flag, not from night_enabled. A restored
            // trip keeps its night surcharge even though the schedule is off.
            boolean isNight = cur.getInt(cur.getColumnIndex("is_night")) == 1;
            boolean rushHourEnabled = false;
            double priceRushHourAdd = cur.getDouble(cur.getColumnIndex("price_rush_hour_add"));
            double priceRushHourMulti = cur.getDouble(cur.getColumnIndex("price_rush_hour_multi"));
            String rushHourFrom = "";
            String rushHourTo = "";
            boolean rushHourCenter = false;
            boolean rushHourSatSun = false;
            boolean isRushHour = cur.getInt(cur.getColumnIndex("is_rush_hour")) == 1;
            boolean isHoliday = cur.getInt(cur.getColumnIndex("is_holiday")) == 1;
            // getString returns null for a NULL column, so holidayName can be null when no holiday
            // name was saved.
            String holidayName = cur.getString(cur.getColumnIndex("holiday_name"));
            double holidayPriceAdd = cur.getDouble(cur.getColumnIndex("holiday_price_add"));
            double holidayPriceMulti = cur.getDouble(cur.getColumnIndex("holiday_price_multi"));
            double priceWeatherAdd = cur.getDouble(cur.getColumnIndex("price_weather_add"));
            double priceWeatherMulti = cur.getDouble(cur.getColumnIndex("price_weather_multi"));
            boolean isEmptyTrunk = cur.getInt(cur.getColumnIndex("is_empty_trunk")) == 1;
            double emptyTrunkPriceAdd = cur.getDouble(cur.getColumnIndex("empty_trunk_price_add"));
            double emptyTrunkPriceMulti = cur.getDouble(cur.getColumnIndex("empty_trunk_price_multi"));
            boolean isLowLanding = cur.getInt(cur.getColumnIndex("is_low_landing")) == 1;
            double lowLandingPriceAdd = cur.getDouble(cur.getColumnIndex("low_landing_price_add"));
            double lowLandingPriceMulti = cur.getDouble(cur.getColumnIndex("low_landing_price_multi"));
            boolean isTinted = cur.getInt(cur.getColumnIndex("is_tinted")) == 1;
            double tintedPriceAdd = cur.getDouble(cur.getColumnIndex("tinted_price_add"));
            double tintedPriceMulti = cur.getDouble(cur.getColumnIndex("tinted_price_multi"));
            boolean isReceipt = cur.getInt(cur.getColumnIndex("is_receipt")) == 1;
            double receiptPriceAdd = cur.getDouble(cur.getColumnIndex("receipt_price_add"));
            double receiptPriceMulti = cur.getDouble(cur.getColumnIndex("receipt_price_multi"));
            boolean isConditioner = cur.getInt(cur.getColumnIndex("is_conditioner")) == 1;
            double conditionerPriceAdd = cur.getDouble(cur.getColumnIndex("conditioner_price_add"));
            double conditionerPriceMulti = cur.getDouble(cur.getColumnIndex("conditioner_price_multi"));
            boolean isTerminal = cur.getInt(cur.getColumnIndex("is_terminal")) == 1;
            double terminalPriceAdd = cur.getDouble(cur.getColumnIndex("terminal_price_add"));
            double terminalPriceMulti = cur.getDouble(cur.getColumnIndex("terminal_price_multi"));
            boolean isAnimals = cur.getInt(cur.getColumnIndex("is_animals")) == 1;
            double animalsPriceAdd = cur.getDouble(cur.getColumnIndex("animals_price_add"));
            double animalsPriceMulti = cur.getDouble(cur.getColumnIndex("animals_price_multi"));
            boolean isChildSeat = cur.getInt(cur.getColumnIndex("is_child_seat")) == 1;
            double childSeatPriceAdd = cur.getDouble(cur.getColumnIndex("child_seat_price_add"));
            double childSeatPriceMulti = cur.getDouble(cur.getColumnIndex("child_seat_price_multi"));
            double startSectorPriceAdd = cur.getDouble(cur.getColumnIndex("start_sector_price_add"));
            double endSectorPriceAdd = cur.getDouble(cur.getColumnIndex("end_sector_price_add"));
            double clientPriceAdd = cur.getDouble(cur.getColumnIndex("client_price_add"));
            boolean isStartedOutCity = cur.getInt(cur.getColumnIndex("is_started_out_city")) == 1;
            boolean isFinishedOutCity = cur.getInt(cur.getColumnIndex("is_finished_out_city")) == 1;
            boolean isAdvanceOrder = cur.getInt(cur.getColumnIndex("is_advance_order")) == 1;
            double coefficient = cur.getDouble(cur.getColumnIndex("coefficient"));
            double discountFixed = cur.getDouble(cur.getColumnIndex("discount_fixed"));
            double discountPercent = cur.getDouble(cur.getColumnIndex("discount_percent"));
            // The totals are restored as they were at the last saveTrip or saveTotals call, so
            // distance covered after that call is not included.
            double totalKmIn = cur.getDouble(cur.getColumnIndex("total_km_in"));
            double totalKmOut = cur.getDouble(cur.getColumnIndex("total_km_out"));
            double totalKmInOutIn = cur.getDouble(cur.getColumnIndex("total_km_in_out_in"));
            double totalKmOutTemp = cur.getDouble(cur.getColumnIndex("total_km_out_temp"));
            long travelStartTime = cur.getLong(cur.getColumnIndex("travel_start_time"));
            long travelTotalTime = cur.getLong(cur.getColumnIndex("travel_total_time"));
            int totalStayTime = cur.getInt(cur.getColumnIndex("total_stay_time"));
            // The stored total is replaced by zero, so the tariff passed to setTariff carries a
            // price of 0 whatever saveTrip wrote.
            double totalPrice = 0.00;
            double nonCashPriceAdd = cur.getDouble(cur.getColumnIndex("non_cash_price_add"));
            double nonCashPriceMulti = cur.getDouble(cur.getColumnIndex("non_cash_price_multi"));
            String clientPhone = cur.getString(cur.getColumnIndex("client_phone"));
            int clientNum = cur.getInt(cur.getColumnIndex("client_num"));

			// The arguments are positional and many of them share a type. Their order must match
			// the OrderDetails constructor exactly, because swapping two doubles or two booleans
			// still compiles and silently mixes up the tariff.
			OrderDetails tariff = new OrderDetails(priceId, pricePerKmIn, 
					pricePerKmOut,
					pricePerKmInOutIn,
					minKmIn,
					minKmOut,
					priceMinIn,
					priceMinOut,
					priceFinishOutAdd,
					pricePerMinute,
					pricePerHour,
					perHourAfterMinutes,
					priceAdvanceOrderAddIn,
					priceAdvanceOrderAddOut,
					nightEnabled,
					priceNightAdd,
					priceNightMulti,
					nightFrom,
					nightTo,
					rushHourEnabled,
					priceRushHourAdd,
					priceRushHourMulti,
					rushHourFrom,
					rushHourTo,
					rushHourCenter,
					rushHourSatSun,
					priceWeatherAdd,
					priceWeatherMulti,
					isEmptyTrunk,
					isLowLanding,
					isTinted,
					isReceipt,
					isConditioner,
					isTerminal,
					isAnimals,
					isChildSeat,
					emptyTrunkPriceAdd,
					lowLandingPriceAdd,
					tintedPriceAdd,
					receiptPriceAdd,
					conditionerPriceAdd,
					terminalPriceAdd,
					animalsPriceAdd,
					childSeatPriceAdd,
					emptyTrunkPriceMulti,
					lowLandingPriceMulti,
					tintedPriceMulti,
					receiptPriceMulti,
					conditionerPriceMulti,
					terminalPriceMulti,
					animalsPriceMulti,
					childSeatPriceMulti,
					startSectorPriceAdd,
					endSectorPriceAdd,
					clientPriceAdd,
					isNight,
					isRushHour,
					isHoliday, 
					isStartedOutCity,
					isFinishedOutCity,
					holidayPriceAdd,
					holidayPriceMulti,
					holidayName,
					isAdvanceOrder,
					coefficient,
					discountFixed,
					discountPercent,
					totalKmIn,
					totalKmOut,
					totalKmInOutIn,
					totalKmOutTemp,
					travelStartTime,
					travelTotalTime,
					totalStayTime, totalPrice, nonCashPriceAdd, nonCashPriceMulti, clientPhone, clientNum);
			// setTariff is called inside the loop, so on an empty table it is never reached and
			// the current tariff stays in place.
			TordaTiaDriver.setTariff(tariff);
        }
		 cur.close();
		 // The connection is closed only after the loop, so every row has been read before it
		 // goes.
		 db.close();
	 }
}
