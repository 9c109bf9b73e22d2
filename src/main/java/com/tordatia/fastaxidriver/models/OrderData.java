/*
 * Immutable record of an order offered to this driver; the constructor copies its arguments
 * positionally into fields and no setters exist. Unlike FreeOrder it has no id, sector ids or
 * coordinates, and it adds bonus, addressWarning and a timeout.
 */
package com.tordatia.fastaxidriver.models;

/**
 * An order offered to this driver (OrderOfferParser fields f1..f31 in order).
 */
public class OrderData {
    private String carTypeName;
    private boolean advanceOrder;
    /**
     * bonus is independent of advanceOrder; both are stored as given.
     */
    private boolean bonus;
    /**
     * Advance-order text is kept as received, not parsed into a time.
     */
    private String advanceOrderText;
    /**
     * Flags run receipt, conditioner, terminal as in FreeOrder; needsReceipt, needsTerminal,
     * needsConditioner, allowsAnimals and needsChildSeat at the end read these same fields.
     */
    private boolean emptyTrunk;
    private boolean lowLanding;
    private boolean tinted;
    private boolean receipt;
    private boolean conditioner;
    private boolean terminal;
    private boolean animals;
    private boolean childSeat;
    /**
     * addressTag, entrance, addressComment and addressWarning are free text stored alongside the
     * address; nothing here checks or combines them.
     */
    private String addressTag;
    private String entrance;
    private String addressComment;
    private String addressWarning;
    /**
     * Four destinations are separate fields with no default for stops an order does not use.
     */
    private String addressFrom;
    private String addressTo;
    private String addressTo2;
    private String addressTo3;
    private String addressTo4;
    /**
     * priceAdd comes before price in the argument list, separated by clientNumber, clientRating
     * and distance; nothing sums them here.
     */
    private double priceAdd;
    private String clientNumber;
    /**
     * The rating is a float, stored with no range check.
     */
    private float clientRating;
    /**
     * distance and price are doubles stored unchanged; this class sets no unit for them.
     */
    private double distance;
    private double price;
    private String taxiName;
    /**
     * carTypeCode and payType are int codes whose values this class does not define; carTypeCode
     * is not checked against carTypeName.
     */
    private int carTypeCode;
    private int payType;
    /**
     * Stored as given with no unit or lower bound enforced; a zero or negative timeout is kept
     * unchanged.
     */
    private int timeout;

    /**
     * Copies every argument with no validation or defaults, and null strings stay null.
     */
    public OrderData(String carTypeName, boolean advanceOrder, boolean bonus, String advanceOrderText, String unusedText, boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt, boolean conditioner, boolean terminal, boolean animals, boolean childSeat, String addressTag, String entrance, String addressComment, String addressWarning, String addressFrom, String addressTo, String addressTo2, String addressTo3, String addressTo4, double priceAdd, String clientNumber, float clientRating, double distance, double price, String taxiName, int carTypeCode, int payType, int timeout) {
        this.carTypeName = carTypeName;
        this.advanceOrder = advanceOrder;
        this.bonus = bonus;
        this.advanceOrderText = advanceOrderText;
        this.emptyTrunk = emptyTrunk;
        this.lowLanding = lowLanding;
        this.tinted = tinted;
        this.receipt = receipt;
        this.conditioner = conditioner;
        this.terminal = terminal;
        this.animals = animals;
        this.childSeat = childSeat;
        this.addressTag = addressTag;
        this.entrance = entrance;
        this.addressComment = addressComment;
        this.addressWarning = addressWarning;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.addressTo2 = addressTo2;
        this.addressTo3 = addressTo3;
        this.addressTo4 = addressTo4;
        this.priceAdd = priceAdd;
        this.clientNumber = clientNumber;
        this.clientRating = clientRating;
        this.distance = distance;
        this.price = price;
        this.taxiName = taxiName;
        this.carTypeCode = carTypeCode;
        this.payType = payType;
        this.timeout = timeout;
    }

    public String getCarTypeName() { return carTypeName; }
    public boolean isAdvanceOrder() { return advanceOrder; }
    public boolean isBonus() { return bonus; }
    public String getAdvanceOrderText() { return advanceOrderText; }
    public boolean isEmptyTrunk() { return emptyTrunk; }
    public boolean isLowLanding() { return lowLanding; }
    public boolean isTinted() { return tinted; }
    public boolean isReceipt() { return receipt; }
    public boolean isConditioner() { return conditioner; }
    public boolean isTerminal() { return terminal; }
    public boolean isAnimals() { return animals; }
    public boolean isChildSeat() { return childSeat; }
    public String getAddressTag() { return addressTag; }
    public String getEntrance() { return entrance; }
    public String getAddressComment() { return addressComment; }
    public String getAddressWarning() { return addressWarning; }
    public String getAddressFrom() { return addressFrom; }
    public String getAddressTo() { return addressTo; }
    public String getAddressTo2() { return addressTo2; }
    public String getAddressTo3() { return addressTo3; }
    public String getAddressTo4() { return addressTo4; }
    public double getPriceAdd() { return priceAdd; }
    public String getClientNumber() { return clientNumber; }
    public float getClientRating() { return clientRating; }
    public double getDistance() { return distance; }
    public double getPrice() { return price; }
    public String getTaxiName() { return taxiName; }
    public int getCarTypeCode() { return carTypeCode; }
    public int getPayType() { return payType; }
    public int getTimeout() { return timeout; }
    public boolean needsReceipt() { return receipt; }
    public boolean needsTerminal() { return terminal; }
    public boolean needsConditioner() { return conditioner; }
    /**
     * allowsAnimals reads the same kind of flag FreeOrder exposes as withAnimals; only the name
     * differs.
     */
    public boolean allowsAnimals() { return animals; }
    public boolean needsChildSeat() { return childSeat; }
}
