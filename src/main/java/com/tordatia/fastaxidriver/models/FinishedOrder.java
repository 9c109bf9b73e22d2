/*
 * Immutable record of one completed order for the finance report: the constructor copies its
 * thirty-five arguments in order into same-named fields, and each field has one getter, with
 * showsDiscountLabel the only one lacking a get or is prefix. Money values are doubles and the
 * rating a float, so sums over many orders carry binary rounding error and are best rounded for
 * display.
 */
package com.tordatia.fastaxidriver.models;

/**
 * A finished order of the finance report, with commissions (DetailsParser fields in order).
 */
public class FinishedOrder {
    private int id;
    private String carTypeName;
    private boolean advanceOrder;
    private boolean discountLabel;
    /**
     * An int code whose values are not defined in this class.
     */
    private int payType;
    private String taxiName;
    /**
     * Kept as the text received; nothing here parses it into a date or time.
     */
    private String orderTime;
    /**
     * The eight requirement flags run emptyTrunk, lowLanding, tinted, receipt, terminal,
     * conditioner, animals, childSeat; FreeOrder and OrderData take conditioner before terminal,
     * so copying argument lists between these classes can swap the two silently.
     */
    private boolean emptyTrunk;
    private boolean lowLanding;
    private boolean tinted;
    private boolean receipt;
    private boolean terminal;
    private boolean conditioner;
    private boolean animals;
    private boolean childSeat;
    private String addressExtra;
    /**
     * This class sets no unit for distance; the value is stored unchanged.
     */
    private double distance;
    private String zone;
    /**
     * Up to four destinations are separate fields; the constructor gives no default to stops an
     * order does not use.
     */
    private String addressFrom;
    private String addressTo;
    private String addressTo2;
    private String addressTo3;
    private String addressTo4;
    private String entrance;
    private String clientNumber;
    /**
     * No net amount is derived here: price, priceAdd, discount and discountPercent are stored
     * independently, and nothing checks that discount matches discountPercent of price.
     */
    private double price;
    private double priceAdd;
    private double discount;
    private double discountPercent;
    /**
     * In the argument list carType and clientRating sit between idsCommission and
     * aggregatorCommission, and the two extra commissions come last; a mix-up among these
     * commission doubles would still compile.
     */
    private double idsCommission;
    /**
     * carType is a numeric code and carTypeName a label; nothing ties one to the other.
     */
    private int carType;
    private float clientRating;
    private double aggregatorCommission;
    private double idsCommissionExtra;
    private double aggregatorCommissionExtra;

    /**
     * Copies every argument with no validation or defaults; null strings stay null and come back
     * from their getters as null.
     */
    public FinishedOrder(int id, String carTypeName, boolean advanceOrder, boolean discountLabel, int payType, String taxiName, String orderTime, boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt, boolean terminal, boolean conditioner, boolean animals, boolean childSeat, String addressExtra, double distance, String zone, String addressFrom, String addressTo, String addressTo2, String addressTo3, String addressTo4, String entrance, String clientNumber, double price, double priceAdd, double discount, double discountPercent, double idsCommission, int carType, float clientRating, double aggregatorCommission, double idsCommissionExtra, double aggregatorCommissionExtra) {
        this.id = id;
        this.carTypeName = carTypeName;
        this.advanceOrder = advanceOrder;
        this.discountLabel = discountLabel;
        this.payType = payType;
        this.taxiName = taxiName;
        this.orderTime = orderTime;
        this.emptyTrunk = emptyTrunk;
        this.lowLanding = lowLanding;
        this.tinted = tinted;
        this.receipt = receipt;
        this.terminal = terminal;
        this.conditioner = conditioner;
        this.animals = animals;
        this.childSeat = childSeat;
        this.addressExtra = addressExtra;
        this.distance = distance;
        this.zone = zone;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.addressTo2 = addressTo2;
        this.addressTo3 = addressTo3;
        this.addressTo4 = addressTo4;
        this.entrance = entrance;
        this.clientNumber = clientNumber;
        this.price = price;
        this.priceAdd = priceAdd;
        this.discount = discount;
        this.discountPercent = discountPercent;
        this.idsCommission = idsCommission;
        this.carType = carType;
        this.clientRating = clientRating;
        this.aggregatorCommission = aggregatorCommission;
        this.idsCommissionExtra = idsCommissionExtra;
        this.aggregatorCommissionExtra = aggregatorCommissionExtra;
    }

    public int getId() { return id; }
    public String getCarTypeName() { return carTypeName; }
    public boolean isAdvanceOrder() { return advanceOrder; }
    /**
     * Returns discountLabel under a verb-style name instead of an is prefix.
     */
    public boolean showsDiscountLabel() { return discountLabel; }
    public int getPayType() { return payType; }
    public String getTaxiName() { return taxiName; }
    public String getOrderTime() { return orderTime; }
    public boolean isEmptyTrunk() { return emptyTrunk; }
    public boolean isLowLanding() { return lowLanding; }
    public boolean isTinted() { return tinted; }
    public boolean isReceipt() { return receipt; }
    public boolean isTerminal() { return terminal; }
    public boolean isConditioner() { return conditioner; }
    public boolean isAnimals() { return animals; }
    public boolean isChildSeat() { return childSeat; }
    public String getAddressExtra() { return addressExtra; }
    public double getDistance() { return distance; }
    public String getZone() { return zone; }
    public String getAddressFrom() { return addressFrom; }
    public String getAddressTo() { return addressTo; }
    public String getAddressTo2() { return addressTo2; }
    public String getAddressTo3() { return addressTo3; }
    public String getAddressTo4() { return addressTo4; }
    public String getEntrance() { return entrance; }
    public String getClientNumber() { return clientNumber; }
    public double getPrice() { return price; }
    public double getPriceAdd() { return priceAdd; }
    public double getDiscount() { return discount; }
    public double getDiscountPercent() { return discountPercent; }
    public double getIdsCommission() { return idsCommission; }
    public int getCarType() { return carType; }
    public float getClientRating() { return clientRating; }
    public double getAggregatorCommission() { return aggregatorCommission; }
    public double getIdsCommissionExtra() { return idsCommissionExtra; }
    public double getAggregatorCommissionExtra() { return aggregatorCommissionExtra; }
}
