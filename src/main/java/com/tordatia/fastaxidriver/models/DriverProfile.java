/*
 * Holds a driver's profile: contact numbers, car details, photos, rating, days of license left,
 * car feature flags and a search distance. loadProfile reads the "profile" table into a new
 * instance, screens change it through the setters or the alias accessors at the end, and
 * saveProfile writes every field back to that table. Photos go through BitmapUtils as byte blobs.
 * The boolean flags come back as integers that loadProfile treats as true only when they equal 1.
 * Each load and save opens its own DatabaseHelper connection and closes it before returning.
 */
package com.tordatia.fastaxidriver.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.misc.BitmapUtils;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;

public class DriverProfile {
    private String name;
    private String workPhone;
    private String mobilePhone;
    private int carId;
    private String carModel;
    private int colorId;
    private String carNumber;
    private String checker;
    private Bitmap driverPhoto;
    private Bitmap carPhoto;
    /**
     * Like name, ratingCount and licensePeriodLeft, this is set only by the constructor and has no
     * setter, so changing it needs a new instance.
     */
    private double rating;
    private int ratingCount;
    /**
     * Also read as getDaysLeft and stored in the license_period_left column.
     */
    private int licensePeriodLeft;
    private boolean emptyTrunk;
    private boolean lowLanding;
    private boolean tinted;
    private boolean receipt;
    private boolean conditioner;
    private boolean terminal;
    private boolean animals;
    private boolean childSeat;
    /**
     * Also exposed as getRadius/setRadius and stored in the search_distance column.
     */
    private int searchDistance;

    /**
     * Takes all 22 values by position, and loadProfile passes them in exactly this order. Swapping
     * two arguments of the same type, such as any of the eight trailing booleans, still compiles
     * but puts values into the wrong fields.
     */
    public DriverProfile(String name, String workPhone, String mobilePhone,
                  int carId, String carModel, int colorId,
                  String carNumber, String checker,
                  Bitmap driverPhoto, Bitmap carPhoto,
                  double rating, int ratingCount, int licensePeriodLeft,
                  boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt,
                  boolean conditioner, boolean terminal, boolean animals, boolean childSeat, int searchDistance) {
        this.name = name;
        this.workPhone = workPhone;
        this.mobilePhone = mobilePhone;
        this.carId = carId;
        this.carModel = carModel;
        this.colorId = colorId;
        this.carNumber = carNumber;
        this.checker = checker;
        this.driverPhoto = driverPhoto;
        this.carPhoto = carPhoto;
        this.rating = rating;
        this.ratingCount = ratingCount;
        this.licensePeriodLeft = licensePeriodLeft;
        this.emptyTrunk = emptyTrunk;
        this.lowLanding = lowLanding;
        this.tinted = tinted;
        this.receipt = receipt;
        this.conditioner = conditioner;
        this.terminal = terminal;
        this.animals = animals;
        this.childSeat = childSeat;
        this.searchDistance = searchDistance;
    }

    public String getName() {
        return name;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public int getCarId() {
        return carId;
    }

    public String getCarModel() {
        return carModel;
    }

    public int getColorId() {
        return colorId;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getChecker() {
        return checker;
    }

    public Bitmap getDriverPhoto() {
        return driverPhoto;
    }

    public Bitmap getCarPhoto() {
        return carPhoto;
    }

    public double getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public boolean isEmptyTrunk() {
        return emptyTrunk;
    }

    public boolean isLowLanding() {
        return lowLanding;
    }

    public boolean isTinted() {
        return tinted;
    }

    public boolean isReceipt() {
        return receipt;
    }

    public boolean isConditioner() {
        return conditioner;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public boolean isAnimals() {
        return animals;
    }

    public boolean isChildSeat() {
        return childSeat;
    }

    public int getLicensePeriodLeft() {
        return licensePeriodLeft;
    }

    /**
     * Copies every field into ContentValues under its column name and runs an update with no where
     * clause, so every existing row of the profile table receives these values. An update inserts
     * nothing, so when the table has no row the call stores nothing.
     */
    public static void saveProfile(DriverProfile profile) {
        // A fresh helper and writable connection are made on each call and closed at the end, so
        // no handle stays open between saves.
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", profile.getName());
        cv.put("work_phone", profile.getWorkPhone());
        cv.put("mobile_phone", profile.getMobilePhone());
        cv.put("car_id", profile.getCarId());
        cv.put("car_model", profile.getCarModel());
        cv.put("color_id", profile.getColorId());
        cv.put("car_number", profile.getCarNumber());
        cv.put("checker", profile.getChecker());
        // Photos become byte arrays for the blob columns; loadProfile turns them back with
        // BitmapUtils.fromBytes.
        cv.put("driver_photo", BitmapUtils.toBytes(profile.getDriverPhoto()));
        cv.put("car_photo", BitmapUtils.toBytes(profile.getCarPhoto()));
        cv.put("rating", profile.getRating());
        cv.put("rating_count", profile.getRatingCount());
        cv.put("license_period_left", profile.getLicensePeriodLeft());
        // The flags are put as Boolean values and read back by loadProfile as integers compared
        // with 1.
        cv.put("is_empty_trunk", profile.isEmptyTrunk());
        cv.put("is_low_landing", profile.isLowLanding());
        cv.put("is_tinted", profile.isTinted());
        cv.put("is_receipt", profile.isReceipt());
        cv.put("is_conditioner", profile.isConditioner());
        cv.put("is_terminal", profile.isTerminal());
        cv.put("is_animals", profile.isAnimals());
        cv.put("is_child_seat", profile.isChildSeat());
        cv.put("search_distance", profile.getSearchDistance());
        db.update("profile", cv, null, null);
        db.close();
    }

    /**
     * Every value starts as null, 0 or false and is overwritten from each cursor row. With several
     * rows the last row wins. With no row, the returned profile still exists but carries only
     * these defaults.
     */
    public static DriverProfile loadProfile() {
        String name = null;
        String workPhone = null;
        String mobilePhone = null;
        int carId = 0;
        String carModel = null;
        int colorId = 0;
        String carNumber = null;
        String checker = null;
        Bitmap driverPhoto = null;
        Bitmap carPhoto = null;
        double rating = 0;
        int ratingCount = 0;
        int licensePeriodLeft = 0;
        boolean emptyTrunk = false;
        boolean lowLanding = false;
        boolean tinted = false;
        boolean receipt = false;
        boolean conditioner = false;
        boolean terminal = false;
        boolean animals = false;
        boolean childSeat = false;
        int searchDistance = 0;

        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();
        // Requests exactly the 22 columns the constructor needs. The getColumnIndex lookups below
        // search this projection, so a column added to the table must also be listed here before
        // it can be read.
        Cursor cursor = db.query("profile",
                new String[]{
                        "name",
                        "work_phone",
                        "mobile_phone",
                        "car_id",
                        "car_model",
                        "color_id",
                        "car_number",
                        "checker",
                        "driver_photo",
                        "car_photo",
                        "rating",
                        "rating_count",
                        "license_period_left",
                        "is_empty_trunk",
                        "is_low_landing",
                        "is_tinted",
                        "is_receipt",
                        "is_conditioner",
                        "is_terminal",
                        "is_animals",
                        "is_child_seat",
                        "search_distance",
                }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            workPhone = cursor.getString(cursor.getColumnIndex("work_phone"));
            mobilePhone = cursor.getString(cursor.getColumnIndex("mobile_phone"));
            carId = cursor.getInt(cursor.getColumnIndex("car_id"));
            carModel = cursor.getString(cursor.getColumnIndex("car_model"));
            colorId = cursor.getInt(cursor.getColumnIndex("color_id"));
            carNumber = cursor.getString(cursor.getColumnIndex("car_number"));
            checker = cursor.getString(cursor.getColumnIndex("checker"));
            // Reverses the byte conversion that saveProfile applies to both photos.
            driverPhoto = BitmapUtils.fromBytes(cursor.getBlob(cursor.getColumnIndex("driver_photo")));
            carPhoto = BitmapUtils.fromBytes(cursor.getBlob(cursor.getColumnIndex("car_photo")));
            rating = cursor.getDouble(cursor.getColumnIndex("rating"));
            ratingCount = cursor.getInt(cursor.getColumnIndex("rating_count"));
            licensePeriodLeft = cursor.getInt(cursor.getColumnIndex("license_period_left"));
            // Only a stored 1 reads as true; 0 or any other number reads as false. The same rule
            // applies to the seven flags below.
            emptyTrunk = cursor.getInt(cursor.getColumnIndex("is_empty_trunk")) == 1;
            lowLanding = cursor.getInt(cursor.getColumnIndex("is_low_landing")) == 1;
            tinted = cursor.getInt(cursor.getColumnIndex("is_tinted")) == 1;
            receipt = cursor.getInt(cursor.getColumnIndex("is_receipt")) == 1;
            conditioner = cursor.getInt(cursor.getColumnIndex("is_conditioner")) == 1;
            terminal = cursor.getInt(cursor.getColumnIndex("is_terminal")) == 1;
            animals = cursor.getInt(cursor.getColumnIndex("is_animals")) == 1;
            childSeat = cursor.getInt(cursor.getColumnIndex("is_child_seat")) == 1;
            searchDistance = cursor.getInt(cursor.getColumnIndex("search_distance"));
        }
        // The cursor and the connection are closed before the object is built, so the returned
        // profile holds no database resources.
        cursor.close();
        db.close();

        return new DriverProfile(name, workPhone, mobilePhone, carId, carModel,
                colorId, carNumber, checker, driverPhoto, carPhoto, rating, ratingCount,
                licensePeriodLeft, emptyTrunk, lowLanding, tinted, receipt, conditioner,
                terminal, animals, childSeat, searchDistance);
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setChecker(String checker) {
        this.checker = checker;
    }

    public void setDriverPhoto(Bitmap driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setCarPhoto(Bitmap carPhoto) {
        this.carPhoto = carPhoto;
    }

    public void setEmptyTrunk(boolean emptyTrunk) {
        this.emptyTrunk = emptyTrunk;
    }

    public void setLowLanding(boolean lowLanding) {
        this.lowLanding = lowLanding;
    }

    public void setTinted(boolean tinted) {
        this.tinted = tinted;
    }

    public void setReceipt(boolean receipt) {
        this.receipt = receipt;
    }

    public void setConditioner(boolean conditioner) {
        this.conditioner = conditioner;
    }

    public void setTerminal(boolean terminal) {
        this.terminal = terminal;
    }

    public void setAnimals(boolean animals) {
        this.animals = animals;
    }

    public void setChildSeat(boolean childSeat) {
        this.childSeat = childSeat;
    }

    public int getSearchDistance() {
        return searchDistance;
    }

    public void setSearchDistance(int searchDistance) {
        this.searchDistance = searchDistance;
    }

    // The same fields under the names ProfileFragment, MenuFragment, SectorsFragment,
    // TaximeterFragment and ActivityApplication use.
    public int getCarTypeId() { return carId; }
    /**
     * setCarTypeId and setCarColorId write carId and colorId, which saveProfile stores as car_id
     * and color_id.
     */
    public void setCarTypeId(int v) { carId = v; }
    public int getCarColorId() { return colorId; }
    public void setCarColorId(int v) { colorId = v; }
    public String getCheckerNumber() { return checker; }
    public void setCheckerNumber(String v) { checker = v; }
    /**
     * getPhone and setPhone1 both act on workPhone, and getPhone2/setPhone2 both act on
     * mobilePhone, so a value set under one name is visible under the other.
     */
    public String getPhone() { return workPhone; }
    public void setPhone1(String v) { workPhone = v; }
    public String getPhone2() { return mobilePhone; }
    public void setPhone2(String v) { mobilePhone = v; }
    /**
     * Returns the driver photo. The car photo has no alias and is read only through getCarPhoto.
     */
    public Bitmap getPhoto() { return driverPhoto; }
    /**
     * The same licensePeriodLeft value, which has no setter under either name.
     */
    public int getDaysLeft() { return licensePeriodLeft; }
    public int getRadius() { return searchDistance; }
    public void setRadius(int v) { searchDistance = v; }
    /**
     * These has- and isAvailable- forms return the same flags as the is-getters above; the flags
     * can be set only through their original setter names.
     */
    public boolean hasReceipt() { return receipt; }
    public boolean hasConditioner() { return conditioner; }
    public boolean hasTerminal() { return terminal; }
    public boolean hasAnimals() { return animals; }
    public boolean hasChildSeat() { return childSeat; }
    public boolean isEmptyTrunkAvailable() { return emptyTrunk; }
    public boolean isLowLandingAvailable() { return lowLanding; }
    public boolean isTintedAvailable() { return tinted; }
}
