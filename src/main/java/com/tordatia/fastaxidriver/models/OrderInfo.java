/*
 * Holds one order as received: vehicle class and payment type, requested car options, client
 * details, a pickup and up to four destinations with coordinates, and a long run of pricing
 * numbers and flags. The constructor copies its arguments into private fields, and nothing else in
 * the class assigns them, so an instance never changes after construction. Many fields are also
 * returned by a second getter whose name differs from the field's, for example getTotalPrice
 * returns pricePerMinute and getEmptyTrunkAddFee returns startFee. Renaming or reordering a field
 * therefore affects every getter that reads it. Only getWaitMinutes transforms a value; all other
 * getters return fields unchanged.
 */
package com.tordatia.fastaxidriver.models;

/**
 * The current order, f1..f93 of the server's order record; the tariff part is copied into OrderDetails when the taximeter starts.
 */
public class OrderInfo {
    private String carType;
    private boolean advanceOrder;
    private boolean waitTime;
    private int carClass;
    private String advanceText;
    private int payType;
    private String taxiName;
    /**
     * Each car-option flag has an isX getter. All but tinted also have a second reader (hasX, or
     * needsReceipt for receipt).
     */
    private boolean emptyTrunk;
    private boolean lowLanding;
    private boolean tinted;
    private boolean receipt;
    private boolean conditioner;
    private boolean terminal;
    private boolean animals;
    private boolean childSeat;
    private String acceptTime;
    /**
     * Kept as a String; getSourcesCount returns this same string.
     */
    private String clientNumber;
    /**
     * The only float field; the constructor takes it as float, so no narrowing happens here.
     */
    private float clientRating;
    private double price;
    private double priceAdd;
    /**
     * Addresses are plain strings with no check. Destinations 2 to 4 are stored even when empty or
     * null.
     */
    private String addressFrom;
    private String addressTo;
    private String addressTo2;
    private String addressTo3;
    private String addressTo4;
    private String entrance;
    private String note;
    /**
     * Coordinates are stored as given, with no range check. getRouteLatitude and getRouteLongitude
     * read only the first destination pair, latTo and lonTo.
     */
    private double latFrom;
    private double lonFrom;
    private double latTo;
    private double lonTo;
    private double latTo2;
    private double lonTo2;
    private double latTo3;
    private double lonTo3;
    private double latTo4;
    private double lonTo4;
    private String zoneName;
    private String clientName;
    /**
     * Each field in this run is also returned by one alias. In order, startPrice through
     * extraDistance are read by getTotalDistance, getTotalTime, getTotalPrice,
     * getDistanceForPrice, getPriceForDistance, getWaitingPrice, getMinutesForWaiting,
     * getPriceForKilometer and getTimeOut.
     */
    private double startPrice;
    private double pricePerKm;
    private double pricePerMinute;
    private double waitPrice;
    private double freeDistance;
    private double cityRate;
    private double outCityRate;
    private double extraRate;
    private double extraDistance;
    /**
     * Further aliases: discountRate is read by getKtt, roundStep by getDtt, fixedFee by
     * getMinPrice, fixedFee2 by getInitPrice, nightRate by getPlatformFee and nightRate2 by
     * getTotalPlatformFee.
     */
    private double discountRate;
    private double roundStep;
    private double fixedFee;
    /**
     * The int carCount is also returned by getStartTimeoutType.
     */
    private int carCount;
    /**
     * Each of the flags nightTariff, dayTariff, roundTrip, prepaid and corporate has a second
     * reader. They are isPositionAvailable, isFinished, isWaiting, isGpsError and isWates
     * respectively.
     */
    private boolean nightTariff;
    private double fixedFee2;
    private double nightRate;
    private boolean dayTariff;
    private boolean roundTrip;
    private boolean prepaid;
    private double nightRate2;
    /**
     * A double read two ways: unchanged by getTotalAddFee, and truncated to an int by
     * getWaitMinutes.
     */
    private double waitMinutes;
    private boolean corporate;
    /**
     * Held as the received string; nothing in this class decodes it.
     */
    private String clientPhotoBase64;
    /**
     * Also returned by getTotalMultFee.
     */
    private double waitRate;
    /**
     * These sixteen fields supply the per-option amounts in option order. startFee through
     * extraFee are the add fees for emptyTrunk, lowLanding, tinted, receipt, conditioner,
     * terminal, animals and childSeat. totalBase through totalFinal are the multipliers in the
     * same order. Reordering either run changes which option gets which amount.
     */
    private double startFee;
    private double travelFee;
    private double kmFee;
    private double minuteFee;
    private double waitFee;
    private double baseFee;
    private double cityFee;
    private double extraFee;
    private double totalBase;
    private double totalExtra;
    private double totalDiscount;
    private double totalTax;
    private double totalCity;
    private double totalKm;
    private double totalWait;
    private double totalFinal;
    /**
     * More aliases: bonusAmount is read by getBalance, bonusPercent by getDeposit, paidAmount by
     * getFixedPrice, discountAmount by getDiscountPrice, discountPercent by getDiscount,
     * otherDiscounts by getEnabled and clientPrepaid by getSpareCode. All of these return doubles.
     */
    private double bonusAmount;
    private double bonusPercent;
    private double paidAmount;
    private double discountAmount;
    private double discountPercent;
    private double otherDiscounts;
    private double clientPrepaid;
    /**
     * currencyCode is also returned by getAuthCode, and clientPhone by getLink.
     */
    private String currencyCode;
    private String clientPhone;
    /**
     * The int id is also returned by getSectorId; orderId and waitInit have only their own
     * getters.
     */
    private int orderId;
    private int waitInit;
    private int id;

    /**
     * Copies each argument into the field of the same name, with no validation or defaults. Long
     * runs of same-typed parameters mean a swapped pair still compiles and silently lands in the
     * wrong field. The parameter order must match every caller exactly.
     */
    public OrderInfo(String carType, boolean advanceOrder, boolean waitTime, int carClass, String advanceText, int payType, String taxiName, boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt, boolean conditioner, boolean terminal, boolean animals, boolean childSeat, String acceptTime, String clientNumber, float clientRating, double price, double priceAdd, String addressFrom, String addressTo, String addressTo2, String addressTo3, String addressTo4, String entrance, String note, double latFrom, double lonFrom, double latTo, double lonTo, double latTo2, double lonTo2, double latTo3, double lonTo3, double latTo4, double lonTo4, String zoneName, String clientName, double startPrice, double pricePerKm, double pricePerMinute, double waitPrice, double freeDistance, double cityRate, double outCityRate, double extraRate, double extraDistance, double discountRate, double roundStep, double fixedFee, int carCount, boolean nightTariff, double fixedFee2, double nightRate, boolean dayTariff, boolean roundTrip, boolean prepaid, double nightRate2, double waitMinutes, boolean corporate, String clientPhotoBase64, double waitRate, double startFee, double travelFee, double kmFee, double minuteFee, double waitFee, double baseFee, double cityFee, double extraFee, double totalBase, double totalExtra, double totalDiscount, double totalTax, double totalCity, double totalKm, double totalWait, double totalFinal, double bonusAmount, double bonusPercent, double paidAmount, double discountAmount, double discountPercent, double otherDiscounts, double clientPrepaid, double unusedValue, String currencyCode, boolean unusedFlag, String clientPhone, int orderId, int waitInit, int id) {
        this.carType = carType;
        this.advanceOrder = advanceOrder;
        this.waitTime = waitTime;
        this.carClass = carClass;
        this.advanceText = advanceText;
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
        this.acceptTime = acceptTime;
        this.clientNumber = clientNumber;
        this.clientRating = clientRating;
        this.price = price;
        this.priceAdd = priceAdd;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.addressTo2 = addressTo2;
        this.addressTo3 = addressTo3;
        this.addressTo4 = addressTo4;
        this.entrance = entrance;
        this.note = note;
        this.latFrom = latFrom;
        this.lonFrom = lonFrom;
        this.latTo = latTo;
        this.lonTo = lonTo;
        this.latTo2 = latTo2;
        this.lonTo2 = lonTo2;
        this.latTo3 = latTo3;
        this.lonTo3 = lonTo3;
        this.latTo4 = latTo4;
        this.lonTo4 = lonTo4;
        this.zoneName = zoneName;
        this.clientName = clientName;
        this.startPrice = startPrice;
        this.pricePerKm = pricePerKm;
        this.pricePerMinute = pricePerMinute;
        this.waitPrice = waitPrice;
        this.freeDistance = freeDistance;
        this.cityRate = cityRate;
        this.outCityRate = outCityRate;
        this.extraRate = extraRate;
        this.extraDistance = extraDistance;
        this.discountRate = discountRate;
        this.roundStep = roundStep;
        this.fixedFee = fixedFee;
        this.carCount = carCount;
        this.nightTariff = nightTariff;
        this.fixedFee2 = fixedFee2;
        this.nightRate = nightRate;
        this.dayTariff = dayTariff;
        this.roundTrip = roundTrip;
        this.prepaid = prepaid;
        this.nightRate2 = nightRate2;
        this.waitMinutes = waitMinutes;
        this.corporate = corporate;
        this.clientPhotoBase64 = clientPhotoBase64;
        this.waitRate = waitRate;
        this.startFee = startFee;
        this.travelFee = travelFee;
        this.kmFee = kmFee;
        this.minuteFee = minuteFee;
        this.waitFee = waitFee;
        this.baseFee = baseFee;
        this.cityFee = cityFee;
        this.extraFee = extraFee;
        this.totalBase = totalBase;
        this.totalExtra = totalExtra;
        this.totalDiscount = totalDiscount;
        this.totalTax = totalTax;
        this.totalCity = totalCity;
        this.totalKm = totalKm;
        this.totalWait = totalWait;
        this.totalFinal = totalFinal;
        this.bonusAmount = bonusAmount;
        this.bonusPercent = bonusPercent;
        this.paidAmount = paidAmount;
        this.discountAmount = discountAmount;
        this.discountPercent = discountPercent;
        this.otherDiscounts = otherDiscounts;
        this.clientPrepaid = clientPrepaid;
        this.currencyCode = currencyCode;
        this.clientPhone = clientPhone;
        this.orderId = orderId;
        this.waitInit = waitInit;
        this.id = id;
    }

    /**
     * Each primary getter returns its field as stored, including null strings.
     */
    public String getCarType() { return carType; }
    public boolean isAdvanceOrder() { return advanceOrder; }
    public boolean hasWaitTime() { return waitTime; }
    public int getCarClass() { return carClass; }
    public String getAdvanceText() { return advanceText; }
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
    public String getAcceptTime() { return acceptTime; }
    public String getClientNumber() { return clientNumber; }
    public float getClientRating() { return clientRating; }
    public double getPrice() { return price; }
    public double getPriceAdd() { return priceAdd; }
    public String getAddressFrom() { return addressFrom; }
    public String getAddressTo() { return addressTo; }
    public String getAddressTo2() { return addressTo2; }
    public String getAddressTo3() { return addressTo3; }
    public String getAddressTo4() { return addressTo4; }
    public String getEntrance() { return entrance; }
    public String getNote() { return note; }
    public double getLatFrom() { return latFrom; }
    public double getLonFrom() { return lonFrom; }
    public double getLatTo() { return latTo; }
    public double getLonTo() { return lonTo; }
    public double getLatTo2() { return latTo2; }
    public double getLonTo2() { return lonTo2; }
    public double getLatTo3() { return latTo3; }
    public double getLonTo3() { return lonTo3; }
    public double getLatTo4() { return latTo4; }
    public double getLonTo4() { return lonTo4; }
    public String getZoneName() { return zoneName; }
    public String getClientName() { return clientName; }
    public double getStartPrice() { return startPrice; }
    public double getPricePerKm() { return pricePerKm; }
    public double getPricePerMinute() { return pricePerMinute; }
    public double getWaitPrice() { return waitPrice; }
    public double getFreeDistance() { return freeDistance; }
    public double getCityRate() { return cityRate; }
    public double getOutCityRate() { return outCityRate; }
    public double getExtraRate() { return extraRate; }
    public double getExtraDistance() { return extraDistance; }
    public double getDiscountRate() { return discountRate; }
    public double getRoundStep() { return roundStep; }
    public double getFixedFee() { return fixedFee; }
    public int getCarCount() { return carCount; }
    public boolean isNightTariff() { return nightTariff; }
    public double getFixedFee2() { return fixedFee2; }
    public double getNightRate() { return nightRate; }
    public boolean isDayTariff() { return dayTariff; }
    public boolean isRoundTrip() { return roundTrip; }
    public boolean isPrepaid() { return prepaid; }
    public double getNightRate2() { return nightRate2; }
    /**
     * Returns waitMinutes unchanged as a double, whereas getWaitMinutes truncates the same field.
     */
    public double getTotalAddFee() { return waitMinutes; }
    public boolean isCorporate() { return corporate; }
    public String getClientPhotoBase64() { return clientPhotoBase64; }
    public double getWaitRate() { return waitRate; }
    public double getStartFee() { return startFee; }
    public double getTravelFee() { return travelFee; }
    public double getKmFee() { return kmFee; }
    public double getMinuteFee() { return minuteFee; }
    public double getWaitFee() { return waitFee; }
    public double getBaseFee() { return baseFee; }
    public double getCityFee() { return cityFee; }
    public double getExtraFee() { return extraFee; }
    public double getTotalBase() { return totalBase; }
    public double getTotalExtra() { return totalExtra; }
    public double getTotalDiscount() { return totalDiscount; }
    public double getTotalTax() { return totalTax; }
    public double getTotalCity() { return totalCity; }
    public double getTotalKm() { return totalKm; }
    public double getTotalWait() { return totalWait; }
    public double getTotalFinal() { return totalFinal; }
    public double getBonusAmount() { return bonusAmount; }
    public double getBonusPercent() { return bonusPercent; }
    public double getPaidAmount() { return paidAmount; }
    public double getDiscountAmount() { return discountAmount; }
    public double getDiscountPercent() { return discountPercent; }
    public double getOtherDiscounts() { return otherDiscounts; }
    public double getClientPrepaid() { return clientPrepaid; }
    public String getCurrencyCode() { return currencyCode; }
    public String getClientPhone() { return clientPhone; }
    public int getOrderId() { return orderId; }
    public int getWaitInit() { return waitInit; }
    public int getId() { return id; }
    /**
     * The getters from here down are second names over fields already exposed above. Each is
     * listed beside its field, where the mapping is given.
     */
    public int getSectorId() { return id; }
    public double getTotalDistance() { return startPrice; }
    public double getTotalTime() { return pricePerKm; }
    public double getTotalPrice() { return pricePerMinute; }
    public double getDistanceForPrice() { return waitPrice; }
    public double getPriceForDistance() { return freeDistance; }
    public double getWaitingPrice() { return cityRate; }
    public double getMinutesForWaiting() { return outCityRate; }
    public double getPriceForKilometer() { return extraRate; }
    public double getTimeOut() { return extraDistance; }
    public int getStartTimeoutType() { return carCount; }
    public double getKtt() { return discountRate; }
    public double getDtt() { return roundStep; }
    public double getMinPrice() { return fixedFee; }
    public double getInitPrice() { return fixedFee2; }
    public double getPlatformFee() { return nightRate; }
    public double getTotalPlatformFee() { return nightRate2; }
    public boolean isPositionAvailable() { return nightTariff; }
    public boolean isFinished() { return dayTariff; }
    public double getTotalMultFee() { return waitRate; }
    public boolean hasEmptyTrunk() { return emptyTrunk; }
    public boolean hasLowLanding() { return lowLanding; }
    public boolean needsReceipt() { return receipt; }
    public boolean hasConditioner() { return conditioner; }
    public boolean hasTerminal() { return terminal; }
    public boolean hasAnimals() { return animals; }
    public boolean hasChildSeat() { return childSeat; }
    /**
     * Option add fees and multipliers come from the startFee through totalFinal run, in option
     * order. No getter here reads the option flag itself, so the caller applies the flag.
     */
    public double getEmptyTrunkAddFee() { return startFee; }
    public double getLowLandingAddFee() { return travelFee; }
    public double getTintedAddFee() { return kmFee; }
    public double getReceiptAddFee() { return minuteFee; }
    public double getConditionerAddFee() { return waitFee; }
    public double getTerminalAddFee() { return baseFee; }
    public double getAnimalsAddFee() { return cityFee; }
    public double getChildSeatAddFee() { return extraFee; }
    public double getEmptyTrunkMultFee() { return totalBase; }
    public double getLowLandingMultFee() { return totalExtra; }
    public double getTintedMultFee() { return totalDiscount; }
    public double getReceiptMultFee() { return totalTax; }
    public double getConditionerMultFee() { return totalCity; }
    public double getTerminalMultFee() { return totalKm; }
    public double getAnimalsMultFee() { return totalWait; }
    public double getChildSeatMultFee() { return totalFinal; }
    /**
     * Returns priceAdd, the same value as getPriceAdd.
     */
    public double getTempCurrentPriceWithWaiting() { return priceAdd; }
    public boolean isWaiting() { return roundTrip; }
    public boolean isGpsError() { return prepaid; }
    public boolean isWates() { return corporate; }
    public double getBalance() { return bonusAmount; }
    public double getDeposit() { return bonusPercent; }
    public String getAuthCode() { return currencyCode; }
    /**
     * Returns advanceOrder, the same value as isAdvanceOrder.
     */
    public boolean isValid() { return advanceOrder; }
    public double getFixedPrice() { return paidAmount; }
    public double getDiscountPrice() { return discountAmount; }
    public double getDiscount() { return discountPercent; }
    public double getEnabled() { return otherDiscounts; }
    public double getSpareCode() { return clientPrepaid; }
    public String getLink() { return clientPhone; }
    public String getSourcesCount() { return clientNumber; }
    /**
     * Only the first destination; the 2 to 4 coordinates are reachable only through their own
     * getters.
     */
    public double getRouteLatitude() { return latTo; }
    public double getRouteLongitude() { return lonTo; }
    /**
     * The int cast truncates toward zero, so 4.9 gives 4 and -2.7 gives -2. NaN gives 0, and
     * values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public int getWaitMinutes() { return (int) waitMinutes; }
}
