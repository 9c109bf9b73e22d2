/*
 * Serializable record of one order open to all drivers, filled positionally by a constructor of
 * forty-three parameters and then only read. Every field is a primitive or a String, so Java
 * serialization writes the whole object; no serialVersionUID is declared, so the runtime derives
 * one from the class and changing its fields makes copies serialized earlier fail to load. Many
 * methods at the end are second names for the same fields, so one value can be reached several
 * ways.
 */
package com.tordatia.fastaxidriver.models;

import java.io.Serializable;

/**
 * A free order offered to all drivers (ChangesParser "+" entry: f1, then f4..f45 in order).
 */
public class FreeOrder implements Serializable {
    private int id;
    private String carTypeName;
    private boolean advanceOrder;
    /**
     * priority is a separate flag from advanceOrder; neither implies the other here.
     */
    private boolean priority;
    /**
     * Held as text; getAdvanceOrderInfo and getTime return this same string unparsed.
     */
    private String advanceOrderText;
    /**
     * carType and payType are int codes whose values this class does not define; getPaymentType
     * also returns payType.
     */
    private int carType;
    private int payType;
    private String taxiName;
    private boolean emptyTrunk;
    private boolean lowLanding;
    private boolean tinted;
    /**
     * Flags come in the order receipt, conditioner, terminal, matching OrderData but not
     * FinishedOrder; the needs and with accessors at the end read these same fields.
     */
    private boolean receipt;
    private boolean conditioner;
    private boolean terminal;
    private boolean animals;
    private boolean childSeat;
    /**
     * addressFrom is also returned by getAddress; the three further stops are separate fields with
     * no default for unused ones.
     */
    private String addressFrom;
    private String addressTo;
    private String addressTo2;
    private String addressTo3;
    private String addressTo4;
    /**
     * getCurbside returns addressLabel, getBuilding returns addressNote, and getHouseBlock and
     * getComment both return addressComment.
     */
    private String addressLabel;
    private String entrance;
    private String addressComment;
    /**
     * startSectorId and endSectorId are plain ids; nothing here resolves them to sectors or checks
     * they exist.
     */
    private int startSectorId;
    private String addressNote;
    /**
     * distance and distanceInCity are two stored values; nothing here checks that the in-city part
     * is at most the total.
     */
    private double distance;
    private String clientNumber;
    private float clientRating;
    /**
     * price is stored, not computed: nothing derives it from priceInCity, distanceInCity or the
     * per-kilometre rates, so these values can disagree.
     */
    private double price;
    private double priceAdd;
    private int endSectorId;
    /**
     * getDiscountSum returns discountAmount; the amount and discountPercent are stored separately
     * without a consistency check.
     */
    private double discountAmount;
    private double discountPercent;
    private double priceInCity;
    private double distanceInCity;
    /**
     * Order position stored unchanged, with no range check.
     */
    private double latitude;
    private double longitude;
    private double pricePerKmInCity;
    private double pricePerKmOutOfCity;
    /**
     * Text returned by both getTaxiColor and getTaxiNameColor; nothing here parses it as a colour.
     */
    private String taxiColor;

    /**
     * Arguments map to fields by position only, with no validation, so a null string stays null.
     * Long runs of same-typed parameters, such as the address strings or the price doubles, still
     * compile if two are swapped.
     */
    public FreeOrder(int id, String carTypeName, boolean advanceOrder, boolean priority, String advanceOrderText, int carType, int payType, String taxiName, boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt, boolean conditioner, boolean terminal, boolean animals, boolean childSeat, String addressFrom, String addressTo, String addressTo2, String addressTo3, String addressTo4, String addressLabel, String entrance, String addressComment, int startSectorId, String addressNote, double distance, String clientNumber, float clientRating, double price, double priceAdd, int endSectorId, double discountAmount, double discountPercent, double priceInCity, double distanceInCity, int unusedNumber, double latitude, double longitude, boolean unusedFlag, double pricePerKmInCity, double pricePerKmOutOfCity, String taxiColor) {
        this.id = id;
        this.carTypeName = carTypeName;
        this.advanceOrder = advanceOrder;
        this.priority = priority;
        this.advanceOrderText = advanceOrderText;
        this.carType = carType;
        this.payType = payType;
        this.taxiName = taxiName;
        this.emptyTrunk = emptyTrunk;
        this.lowLanding = lowLanding;
        this.tinted = tinted;
        this.receipt = receipt;
        this.conditioner = conditioner;
        this.terminal = terminal;
        this.animals = animals;
        this.childSeat = childSeat;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.addressTo2 = addressTo2;
        this.addressTo3 = addressTo3;
        this.addressTo4 = addressTo4;
        this.addressLabel = addressLabel;
        this.entrance = entrance;
        this.addressComment = addressComment;
        this.startSectorId = startSectorId;
        this.addressNote = addressNote;
        this.distance = distance;
        this.clientNumber = clientNumber;
        this.clientRating = clientRating;
        this.price = price;
        this.priceAdd = priceAdd;
        this.endSectorId = endSectorId;
        this.discountAmount = discountAmount;
        this.discountPercent = discountPercent;
        this.priceInCity = priceInCity;
        this.distanceInCity = distanceInCity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pricePerKmInCity = pricePerKmInCity;
        this.pricePerKmOutOfCity = pricePerKmOutOfCity;
        this.taxiColor = taxiColor;
    }

    public int getId() { return id; }
    public String getCarTypeName() { return carTypeName; }
    public boolean isAdvanceOrder() { return advanceOrder; }
    public boolean isPriority() { return priority; }
    public String getAdvanceOrderText() { return advanceOrderText; }
    public int getCarType() { return carType; }
    public int getPayType() { return payType; }
    public String getTaxiName() { return taxiName; }
    public boolean isEmptyTrunk() { return emptyTrunk; }
    public boolean isLowLanding() { return lowLanding; }
    public boolean isTinted() { return tinted; }
    public boolean isReceipt() { return receipt; }
    public boolean isConditioner() { return conditioner; }
    public boolean isTerminal() { return terminal; }
    public boolean isAnimals() { return animals; }
    public boolean isChildSeat() { return childSeat; }
    public String getAddressFrom() { return addressFrom; }
    public String getAddressTo() { return addressTo; }
    public String getAddressTo2() { return addressTo2; }
    public String getAddressTo3() { return addressTo3; }
    public String getAddressTo4() { return addressTo4; }
    public String getAddressLabel() { return addressLabel; }
    public String getEntrance() { return entrance; }
    public String getAddressComment() { return addressComment; }
    public int getStartSectorId() { return startSectorId; }
    public String getAddressNote() { return addressNote; }
    public double getDistance() { return distance; }
    public String getClientNumber() { return clientNumber; }
    public float getClientRating() { return clientRating; }
    public double getPrice() { return price; }
    public double getPriceAdd() { return priceAdd; }
    public int getEndSectorId() { return endSectorId; }
    public double getDiscountAmount() { return discountAmount; }
    public double getDiscountPercent() { return discountPercent; }
    public double getPriceInCity() { return priceInCity; }
    public double getDistanceInCity() { return distanceInCity; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getPricePerKmInCity() { return pricePerKmInCity; }
    public double getPricePerKmOutOfCity() { return pricePerKmOutOfCity; }
    public String getTaxiColor() { return taxiColor; }
    /**
     * isAdvanced is a second name for isAdvanceOrder, and getCarInfo below returns carTypeName.
     */
    public boolean isAdvanced() { return advanceOrder; }
    public String getAdvanceOrderInfo() { return advanceOrderText; }
    public String getTime() { return advanceOrderText; }
    public String getCarInfo() { return carTypeName; }
    public int getPaymentType() { return payType; }
    /**
     * getClientNum returns clientNumber, the same string as getClientNumber.
     */
    public String getClientNum() { return clientNumber; }
    public double getDiscountSum() { return discountAmount; }
    public String getTaxiNameColor() { return taxiColor; }
    public String getCurbside() { return addressLabel; }
    public String getHouseBlock() { return addressComment; }
    public String getBuilding() { return addressNote; }
    public String getComment() { return addressComment; }
    public String getAddress() { return addressFrom; }
    public boolean needsReceipt() { return receipt; }
    public boolean needsTerminal() { return terminal; }
    public boolean needsConditioner() { return conditioner; }
    public boolean withAnimals() { return animals; }
    public boolean needsChildSeat() { return childSeat; }
}
