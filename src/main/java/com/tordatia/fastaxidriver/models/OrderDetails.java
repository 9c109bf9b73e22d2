/*
 * Holds one taximeter record: fixed tariff values (per-km prices, minimums, surcharges and
 * multipliers for night, rush hour, weather, holidays and eight car options, and discounts) plus
 * the running trip state (four distance counters, times, price and flags). The constructor fills
 * every field by position in declaration order. The getters then return each value unchanged, with
 * many fields readable under two or three names. Only eighteen fields can change after
 * construction, through the setters at the end: the times, distances, price, start and finish
 * flags, sector amounts, night, rush-hour and holiday flags, and the holiday name and amounts. No
 * method here computes anything from the fields.
 */
package com.tordatia.fastaxidriver.models;

/**
 * Taximeter tariff and trip state (one row of the taximeter table, in its column order).
 */
public class OrderDetails {
    /**
     * Read by both getPriceId and getTariffId and assigned only by the constructor.
     */
    private int priceId;
    /**
     * These per-km, minKm and priceMin fields have no setter, so they are fixed for the life of
     * the object; each has a second getter name, for example minKmIn is returned by both
     * getMinKmIn and getIncludedKmInCity.
     */
    private double pricePerKmIn;
    private double pricePerKmOut;
    private double pricePerKmInOutIn;
    private double minKmIn;
    private double minKmOut;
    private double priceMinIn;
    private double priceMinOut;
    private double priceFinishOutAdd;
    /**
     * pricePerMinute is also returned by getStayPrice; pricePerHour and perHourAfterMinutes are
     * returned only by their own getters.
     */
    private double pricePerMinute;
    private double pricePerHour;
    private int perHourAfterMinutes;
    private double priceAdvanceOrderAddIn;
    private double priceAdvanceOrderAddOut;
    /**
     * nightEnabled and the later night flag are separate fields: nightEnabled has no setter, while
     * night is changed by setTracking. nightFrom and nightTo are stored as strings and never
     * parsed in this class, so their format is whatever the caller passed.
     */
    private boolean nightEnabled;
    private double priceNightAdd;
    private double priceNightMulti;
    private String nightFrom;
    private String nightTo;
    /**
     * rushHourEnabled is likewise independent of the mutable rushHour flag, which setDayTariffOn
     * writes. Only isRushHourCenter and isRushHourSatSun read the two flags that follow.
     */
    private boolean rushHourEnabled;
    private double priceRushHourAdd;
    private double priceRushHourMulti;
    private String rushHourFrom;
    private String rushHourTo;
    private boolean rushHourCenter;
    private boolean rushHourSatSun;
    /**
     * Weather has only an amount and a multiplier, with no flag field of its own and no setter.
     */
    private double priceWeatherAdd;
    private double priceWeatherMulti;
    /**
     * The eight option flags line up, in the same order, with the eight PriceAdd fields and then
     * the eight PriceMulti fields. Each flag is read by isX and hasX, each amount by getXPriceAdd
     * and getXSurcharge, and each multiplier by getXPriceMulti and getXCoefficient.
     */
    private boolean emptyTrunk;
    private boolean lowLanding;
    private boolean tinted;
    private boolean receipt;
    private boolean conditioner;
    private boolean terminal;
    private boolean animals;
    private boolean childSeat;
    private double emptyTrunkPriceAdd;
    private double lowLandingPriceAdd;
    private double tintedPriceAdd;
    private double receiptPriceAdd;
    private double conditionerPriceAdd;
    private double terminalPriceAdd;
    private double animalsPriceAdd;
    private double childSeatPriceAdd;
    private double emptyTrunkPriceMulti;
    private double lowLandingPriceMulti;
    private double tintedPriceMulti;
    private double receiptPriceMulti;
    private double conditionerPriceMulti;
    private double terminalPriceMulti;
    private double animalsPriceMulti;
    private double childSeatPriceMulti;
    /**
     * Both sector amounts can be replaced mid-trip, through setGpsState and setGpsStateEnd, unlike
     * clientPriceAdd, which is fixed at construction.
     */
    private double startSectorPriceAdd;
    private double endSectorPriceAdd;
    private double clientPriceAdd;
    /**
     * These five flags are the only booleans with setters: setTracking, setDayTariffOn,
     * setDateTariffOn, setInCity and setInCityEnd, in that order.
     */
    private boolean night;
    private boolean rushHour;
    private boolean holiday;
    private boolean startedOutCity;
    private boolean finishedOutCity;
    /**
     * Each of these three has its own setter, and none of them is tied to the holiday flag. A
     * caller changing one has to set the others itself if they must stay consistent.
     */
    private double holidayPriceAdd;
    private double holidayPriceMulti;
    private String holidayName;
    private boolean advanceOrder;
    /**
     * Fixed at construction; discountFixed is also returned by getDiscountAmount, while
     * discountPercent is reachable only through getDiscountPercent.
     */
    private double coefficient;
    private double discountFixed;
    private double discountPercent;
    /**
     * Each of the four distance counters has one setter and two or three getters. For example,
     * totalKmOutTemp is written by setPendingDistance and read by getTotalKmOutTemp,
     * getOutOfCityDistance3 and getCityTransitDistance.
     */
    private double totalKmIn;
    private double totalKmOut;
    private double totalKmInOutIn;
    private double totalKmOutTemp;
    /**
     * The two longs are written by setStartTime and setElapsedSeconds. The int totalStayTime is
     * written by setTripTime and returned by getTotalStayTime, getTravelTimeSeconds and
     * getDurationSeconds.
     */
    private long travelStartTime;
    private long travelTotalTime;
    private int totalStayTime;
    /**
     * Overwritten only by setPrice. It is never recomputed here when distances or times change.
     */
    private double totalPrice;
    private double nonCashPriceAdd;
    private double nonCashPriceMulti;
    /**
     * Both are fixed at construction; clientNum is also returned as an int by
     * getWithdrawableAmount.
     */
    private String clientPhone;
    private int clientNum;

    /**
     * Each argument is copied to the field in the same position without validation, so a null
     * string, a zero multiplier or a negative distance is stored as given. Long runs of parameters
     * share a type, so swapping two neighbouring doubles or booleans still compiles and moves a
     * value into the wrong field. Any change to the field list has to be mirrored here and at
     * every call site.
     */
    public OrderDetails(int priceId, double pricePerKmIn, double pricePerKmOut, double pricePerKmInOutIn, double minKmIn, double minKmOut, double priceMinIn, double priceMinOut, double priceFinishOutAdd, double pricePerMinute, double pricePerHour, int perHourAfterMinutes, double priceAdvanceOrderAddIn, double priceAdvanceOrderAddOut, boolean nightEnabled, double priceNightAdd, double priceNightMulti, String nightFrom, String nightTo, boolean rushHourEnabled, double priceRushHourAdd, double priceRushHourMulti, String rushHourFrom, String rushHourTo, boolean rushHourCenter, boolean rushHourSatSun, double priceWeatherAdd, double priceWeatherMulti, boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt, boolean conditioner, boolean terminal, boolean animals, boolean childSeat, double emptyTrunkPriceAdd, double lowLandingPriceAdd, double tintedPriceAdd, double receiptPriceAdd, double conditionerPriceAdd, double terminalPriceAdd, double animalsPriceAdd, double childSeatPriceAdd, double emptyTrunkPriceMulti, double lowLandingPriceMulti, double tintedPriceMulti, double receiptPriceMulti, double conditionerPriceMulti, double terminalPriceMulti, double animalsPriceMulti, double childSeatPriceMulti, double startSectorPriceAdd, double endSectorPriceAdd, double clientPriceAdd, boolean night, boolean rushHour, boolean holiday, boolean startedOutCity, boolean finishedOutCity, double holidayPriceAdd, double holidayPriceMulti, String holidayName, boolean advanceOrder, double coefficient, double discountFixed, double discountPercent, double totalKmIn, double totalKmOut, double totalKmInOutIn, double totalKmOutTemp, long travelStartTime, long travelTotalTime, int totalStayTime, double totalPrice, double nonCashPriceAdd, double nonCashPriceMulti, String clientPhone, int clientNum) {
        this.priceId = priceId;
        this.pricePerKmIn = pricePerKmIn;
        this.pricePerKmOut = pricePerKmOut;
        this.pricePerKmInOutIn = pricePerKmInOutIn;
        this.minKmIn = minKmIn;
        this.minKmOut = minKmOut;
        this.priceMinIn = priceMinIn;
        this.priceMinOut = priceMinOut;
        this.priceFinishOutAdd = priceFinishOutAdd;
        this.pricePerMinute = pricePerMinute;
        this.pricePerHour = pricePerHour;
        this.perHourAfterMinutes = perHourAfterMinutes;
        this.priceAdvanceOrderAddIn = priceAdvanceOrderAddIn;
        this.priceAdvanceOrderAddOut = priceAdvanceOrderAddOut;
        this.nightEnabled = nightEnabled;
        this.priceNightAdd = priceNightAdd;
        this.priceNightMulti = priceNightMulti;
        this.nightFrom = nightFrom;
        this.nightTo = nightTo;
        this.rushHourEnabled = rushHourEnabled;
        this.priceRushHourAdd = priceRushHourAdd;
        this.priceRushHourMulti = priceRushHourMulti;
        this.rushHourFrom = rushHourFrom;
        this.rushHourTo = rushHourTo;
        this.rushHourCenter = rushHourCenter;
        this.rushHourSatSun = rushHourSatSun;
        this.priceWeatherAdd = priceWeatherAdd;
        this.priceWeatherMulti = priceWeatherMulti;
        this.emptyTrunk = emptyTrunk;
        this.lowLanding = lowLanding;
        this.tinted = tinted;
        this.receipt = receipt;
        this.conditioner = conditioner;
        this.terminal = terminal;
        this.animals = animals;
        this.childSeat = childSeat;
        this.emptyTrunkPriceAdd = emptyTrunkPriceAdd;
        this.lowLandingPriceAdd = lowLandingPriceAdd;
        this.tintedPriceAdd = tintedPriceAdd;
        this.receiptPriceAdd = receiptPriceAdd;
        this.conditionerPriceAdd = conditionerPriceAdd;
        this.terminalPriceAdd = terminalPriceAdd;
        this.animalsPriceAdd = animalsPriceAdd;
        this.childSeatPriceAdd = childSeatPriceAdd;
        this.emptyTrunkPriceMulti = emptyTrunkPriceMulti;
        this.lowLandingPriceMulti = lowLandingPriceMulti;
        this.tintedPriceMulti = tintedPriceMulti;
        this.receiptPriceMulti = receiptPriceMulti;
        this.conditionerPriceMulti = conditionerPriceMulti;
        this.terminalPriceMulti = terminalPriceMulti;
        this.animalsPriceMulti = animalsPriceMulti;
        this.childSeatPriceMulti = childSeatPriceMulti;
        this.startSectorPriceAdd = startSectorPriceAdd;
        this.endSectorPriceAdd = endSectorPriceAdd;
        this.clientPriceAdd = clientPriceAdd;
        this.night = night;
        this.rushHour = rushHour;
        this.holiday = holiday;
        this.startedOutCity = startedOutCity;
        this.finishedOutCity = finishedOutCity;
        this.holidayPriceAdd = holidayPriceAdd;
        this.holidayPriceMulti = holidayPriceMulti;
        this.holidayName = holidayName;
        this.advanceOrder = advanceOrder;
        this.coefficient = coefficient;
        this.discountFixed = discountFixed;
        this.discountPercent = discountPercent;
        this.totalKmIn = totalKmIn;
        this.totalKmOut = totalKmOut;
        this.totalKmInOutIn = totalKmInOutIn;
        this.totalKmOutTemp = totalKmOutTemp;
        this.travelStartTime = travelStartTime;
        this.travelTotalTime = travelTotalTime;
        this.totalStayTime = totalStayTime;
        this.totalPrice = totalPrice;
        this.nonCashPriceAdd = nonCashPriceAdd;
        this.nonCashPriceMulti = nonCashPriceMulti;
        this.clientPhone = clientPhone;
        this.clientNum = clientNum;
    }

    /**
     * Each of these primary getters returns its field unchanged, with no default or null
     * substitution; a string getter returns null if the constructor received null.
     */
    public int getPriceId() { return priceId; }
    public double getPricePerKmIn() { return pricePerKmIn; }
    public double getPricePerKmOut() { return pricePerKmOut; }
    public double getPricePerKmInOutIn() { return pricePerKmInOutIn; }
    public double getMinKmIn() { return minKmIn; }
    public double getMinKmOut() { return minKmOut; }
    public double getPriceMinIn() { return priceMinIn; }
    public double getPriceMinOut() { return priceMinOut; }
    public double getPriceFinishOutAdd() { return priceFinishOutAdd; }
    public double getPricePerMinute() { return pricePerMinute; }
    public double getPricePerHour() { return pricePerHour; }
    public int getPerHourAfterMinutes() { return perHourAfterMinutes; }
    public double getPriceAdvanceOrderAddIn() { return priceAdvanceOrderAddIn; }
    public double getPriceAdvanceOrderAddOut() { return priceAdvanceOrderAddOut; }
    public boolean isNightEnabled() { return nightEnabled; }
    public double getPriceNightAdd() { return priceNightAdd; }
    public double getPriceNightMulti() { return priceNightMulti; }
    public String getNightFrom() { return nightFrom; }
    public String getNightTo() { return nightTo; }
    public boolean isRushHourEnabled() { return rushHourEnabled; }
    public double getPriceRushHourAdd() { return priceRushHourAdd; }
    public double getPriceRushHourMulti() { return priceRushHourMulti; }
    public String getRushHourFrom() { return rushHourFrom; }
    public String getRushHourTo() { return rushHourTo; }
    public boolean isRushHourCenter() { return rushHourCenter; }
    public boolean isRushHourSatSun() { return rushHourSatSun; }
    public double getPriceWeatherAdd() { return priceWeatherAdd; }
    public double getPriceWeatherMulti() { return priceWeatherMulti; }
    public boolean isEmptyTrunk() { return emptyTrunk; }
    public boolean isLowLanding() { return lowLanding; }
    public boolean isTinted() { return tinted; }
    public boolean isReceipt() { return receipt; }
    public boolean isConditioner() { return conditioner; }
    public boolean isTerminal() { return terminal; }
    public boolean isAnimals() { return animals; }
    public boolean isChildSeat() { return childSeat; }
    public double getEmptyTrunkPriceAdd() { return emptyTrunkPriceAdd; }
    public double getLowLandingPriceAdd() { return lowLandingPriceAdd; }
    public double getTintedPriceAdd() { return tintedPriceAdd; }
    public double getReceiptPriceAdd() { return receiptPriceAdd; }
    public double getConditionerPriceAdd() { return conditionerPriceAdd; }
    public double getTerminalPriceAdd() { return terminalPriceAdd; }
    public double getAnimalsPriceAdd() { return animalsPriceAdd; }
    public double getChildSeatPriceAdd() { return childSeatPriceAdd; }
    public double getEmptyTrunkPriceMulti() { return emptyTrunkPriceMulti; }
    public double getLowLandingPriceMulti() { return lowLandingPriceMulti; }
    public double getTintedPriceMulti() { return tintedPriceMulti; }
    public double getReceiptPriceMulti() { return receiptPriceMulti; }
    public double getConditionerPriceMulti() { return conditionerPriceMulti; }
    public double getTerminalPriceMulti() { return terminalPriceMulti; }
    public double getAnimalsPriceMulti() { return animalsPriceMulti; }
    public double getChildSeatPriceMulti() { return childSeatPriceMulti; }
    public double getStartSectorPriceAdd() { return startSectorPriceAdd; }
    public double getEndSectorPriceAdd() { return endSectorPriceAdd; }
    public double getClientPriceAdd() { return clientPriceAdd; }
    public boolean isNight() { return night; }
    public boolean isRushHour() { return rushHour; }
    public boolean isHoliday() { return holiday; }
    public boolean isStartedOutCity() { return startedOutCity; }
    public boolean isFinishedOutCity() { return finishedOutCity; }
    public double getHolidayPriceAdd() { return holidayPriceAdd; }
    public double getHolidayPriceMulti() { return holidayPriceMulti; }
    public String getHolidayName() { return holidayName; }
    public boolean isAdvanceOrder() { return advanceOrder; }
    public double getCoefficient() { return coefficient; }
    public double getDiscountFixed() { return discountFixed; }
    public double getDiscountPercent() { return discountPercent; }
    public double getTotalKmIn() { return totalKmIn; }
    public double getTotalKmOut() { return totalKmOut; }
    public double getTotalKmInOutIn() { return totalKmInOutIn; }
    public double getTotalKmOutTemp() { return totalKmOutTemp; }
    public long getTravelStartTime() { return travelStartTime; }
    public long getTravelTotalTime() { return travelTotalTime; }
    public int getTotalStayTime() { return totalStayTime; }
    public double getTotalPrice() { return totalPrice; }
    public double getNonCashPriceAdd() { return nonCashPriceAdd; }
    public double getNonCashPriceMulti() { return nonCashPriceMulti; }
    public String getClientPhone() { return clientPhone; }
    public int getClientNum() { return clientNum; }
    /**
     * From here on the getters are second names over the same fields and keep no state of their
     * own. Changing what a field holds therefore changes every alias that reads it. Both
     * getTravelTimeSeconds and getDurationSeconds return the int totalStayTime set by setTripTime,
     * not the long travelTotalTime.
     */
    public int getTravelTimeSeconds() { return totalStayTime; }
    public int getDurationSeconds() { return totalStayTime; }
    /**
     * Same value as getPriceId.
     */
    public int getTariffId() { return priceId; }
    public double getPricePerKmInCity() { return pricePerKmIn; }
    public double getPricePerKmOutOfCity() { return pricePerKmOut; }
    /**
     * Returns pricePerKmInOutIn, the third per-km price, the same field as getPricePerKmInOutIn.
     */
    public double getPricePerKmOutOfCityAdd() { return pricePerKmInOutIn; }
    public double getIncludedKmInCity() { return minKmIn; }
    public double getIncludedKmOutOfCity() { return minKmOut; }
    public double getMinPriceInCity() { return priceMinIn; }
    public double getMinPriceOutOfCity() { return priceMinOut; }
    public double getFinishOutOfCityAdd() { return priceFinishOutAdd; }
    public double getStayPrice() { return pricePerMinute; }
    /**
     * This getter and setInCity share startedOutCity, so after setInCity(true) both isFixedInCity
     * and isStartedOutCity return true.
     */
    public boolean isFixedInCity() { return startedOutCity; }
    /**
     * Shares finishedOutCity with isFinishedOutCity and setInCityEnd. The amount
     * priceFinishOutAdd, returned by getFinishOutOfCityAdd, has no setter.
     */
    public boolean hasFinishOutOfCityAdd() { return finishedOutCity; }
    public boolean hasNight() { return night; }
    public double getNightSurcharge() { return priceNightAdd; }
    public double getNightCoefficient() { return priceNightMulti; }
    public boolean hasRushHour() { return rushHour; }
    public double getRushHourSurcharge() { return priceRushHourAdd; }
    public double getRushHourCoefficient() { return priceRushHourMulti; }
    public boolean hasHoliday() { return holiday; }
    public double getHolidaySurcharge() { return holidayPriceAdd; }
    public double getHolidayCoefficient() { return holidayPriceMulti; }
    public double getWeatherSurcharge() { return priceWeatherAdd; }
    public double getWeatherCoefficient() { return priceWeatherMulti; }
    public double getClientSurcharge() { return clientPriceAdd; }
    public double getStartSectorSurcharge() { return startSectorPriceAdd; }
    public double getEndSectorSurcharge() { return endSectorPriceAdd; }
    /**
     * Returns discountFixed, the same field as getDiscountFixed.
     */
    public double getDiscountAmount() { return discountFixed; }
    /**
     * Returns clientNum, the same int as getClientNum.
     */
    public int getWithdrawableAmount() { return clientNum; }
    public double getDistanceInCity() { return totalKmIn; }
    /**
     * Two alias sets read the same four counters. getOutOfCityDistance1 to 3 return totalKmOut,
     * totalKmInOutIn and totalKmOutTemp. getCityDistance, getOutCityDistance,
     * getOutCityTransitDistance and getCityTransitDistance return totalKmIn, totalKmOut,
     * totalKmInOutIn and totalKmOutTemp.
     */
    public double getOutOfCityDistance1() { return totalKmOut; }
    public double getOutOfCityDistance2() { return totalKmInOutIn; }
    public double getOutOfCityDistance3() { return totalKmOutTemp; }
    public double getCityDistance() { return totalKmIn; }
    public double getOutCityDistance() { return totalKmOut; }
    public double getOutCityTransitDistance() { return totalKmInOutIn; }
    public double getCityTransitDistance() { return totalKmOutTemp; }
    /**
     * Each option has a has/Surcharge/Coefficient triple over the same flag, PriceAdd and
     * PriceMulti fields that the is/get getters above return.
     */
    public boolean hasEmptyTrunk() { return emptyTrunk; }
    public double getEmptyTrunkSurcharge() { return emptyTrunkPriceAdd; }
    public double getEmptyTrunkCoefficient() { return emptyTrunkPriceMulti; }
    public boolean hasLowLanding() { return lowLanding; }
    public double getLowLandingSurcharge() { return lowLandingPriceAdd; }
    public double getLowLandingCoefficient() { return lowLandingPriceMulti; }
    public boolean hasTinted() { return tinted; }
    public double getTintedSurcharge() { return tintedPriceAdd; }
    public double getTintedCoefficient() { return tintedPriceMulti; }
    public boolean hasReceipt() { return receipt; }
    public double getReceiptSurcharge() { return receiptPriceAdd; }
    public double getReceiptCoefficient() { return receiptPriceMulti; }
    public boolean hasConditioner() { return conditioner; }
    public double getConditionerSurcharge() { return conditionerPriceAdd; }
    public double getConditionerCoefficient() { return conditionerPriceMulti; }
    public boolean hasTerminal() { return terminal; }
    public double getTerminalSurcharge() { return terminalPriceAdd; }
    public double getTerminalCoefficient() { return terminalPriceMulti; }
    public boolean hasAnimals() { return animals; }
    public double getAnimalsSurcharge() { return animalsPriceAdd; }
    public double getAnimalsCoefficient() { return animalsPriceMulti; }
    public boolean hasChildSeat() { return childSeat; }
    public double getChildSeatSurcharge() { return childSeatPriceAdd; }
    public double getChildSeatCoefficient() { return childSeatPriceMulti; }
    /**
     * Each setter overwrites one field with no check and no recomputation. After updating a
     * distance or time, getTotalPrice keeps returning the previous value until setPrice is called.
     */
    public void setStartTime(long travelStartTime) { this.travelStartTime = travelStartTime; }
    /**
     * Writes the long travelTotalTime, which is read back only by getTravelTotalTime. The next
     * setter writes the separate int totalStayTime.
     */
    public void setElapsedSeconds(long travelTotalTime) { this.travelTotalTime = travelTotalTime; }
    public void setTripTime(int totalStayTime) { this.totalStayTime = totalStayTime; }
    public void setInCityDistance(double totalKmIn) { this.totalKmIn = totalKmIn; }
    public void setOutCityDistance(double totalKmOut) { this.totalKmOut = totalKmOut; }
    public void setExtraDistance(double totalKmInOutIn) { this.totalKmInOutIn = totalKmInOutIn; }
    public void setPendingDistance(double totalKmOutTemp) { this.totalKmOutTemp = totalKmOutTemp; }
    public void setPrice(double totalPrice) { this.totalPrice = totalPrice; }
    public void setInCity(boolean startedOutCity) { this.startedOutCity = startedOutCity; }
    public void setInCityEnd(boolean finishedOutCity) { this.finishedOutCity = finishedOutCity; }
    /**
     * Both sector setters take a double and store it as a surcharge. The stored value is read back
     * by getStartSectorSurcharge and getStartSectorPriceAdd, or by the matching End getters.
     */
    public void setGpsState(double startSectorPriceAdd) { this.startSectorPriceAdd = startSectorPriceAdd; }
    public void setGpsStateEnd(double endSectorPriceAdd) { this.endSectorPriceAdd = endSectorPriceAdd; }
    /**
     * Writes night, read by isNight and hasNight. The tariff switch nightEnabled is left
     * untouched.
     */
    public void setTracking(boolean night) { this.night = night; }
    /**
     * Writes rushHour, read by isRushHour and hasRushHour; rushHourEnabled is left untouched.
     */
    public void setDayTariffOn(boolean rushHour) { this.rushHour = rushHour; }
    /**
     * Writes holiday, read by isHoliday and hasHoliday.
     */
    public void setDateTariffOn(boolean holiday) { this.holiday = holiday; }
    public void setHolidayName(String holidayName) { this.holidayName = holidayName; }
    /**
     * setHolidayTariff replaces the multiplier and setHolidayExtra the additive amount. They are
     * independent, so setting one leaves the other at its previous value.
     */
    public void setHolidayTariff(double holidayPriceMulti) { this.holidayPriceMulti = holidayPriceMulti; }
    public void setHolidayExtra(double holidayPriceAdd) { this.holidayPriceAdd = holidayPriceAdd; }
}
