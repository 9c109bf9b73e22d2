/*
 * Immutable bundle of per-driver permissions and parameters: the constructor copies each of its
 * forty-six arguments into the field of the same name, and the class offers only read accessors,
 * so a changed setting needs a new instance. Many neighbouring parameters share a type, so
 * swapping two booleans or ints still compiles and only shows up as wrong behaviour. The accessors
 * from getBonusText onward read the same fields under other names.
 */
package com.tordatia.fastaxidriver.models;

/**
 * Rights and settings the dispatch gives this driver (one row of driver_settings).
 */
public class DriverSettings {
    private boolean canWorkWoGps;
    /**
     * Stored as given; nothing here rejects a zero or negative interval, and this class sets no
     * unit for it.
     */
    private int sendGpsInterval;
    private boolean canCallPassenger;
    private boolean canConference;
    private boolean canMsgDrivers;
    private boolean canMsgOperator;
    private boolean canMsgAll;
    private boolean canLate;
    private boolean canTransferOrder;
    private boolean canCancelOrder;
    private boolean canChangeBalance;
    /**
     * The constructor does not check that minBalanceValue is at most maxBalanceValue, so a
     * reversed pair is kept as is.
     */
    private int minBalanceValue;
    private int maxBalanceValue;
    private boolean canChangeProfile;
    private boolean canChangeProfileCar;
    private boolean canChangeProfileAdditional;
    /**
     * The three order-text settings are independent: bonusOrderText is kept even when
     * showBonusOrderText is false, so check the flag before showing the text.
     */
    private boolean showOrderText;
    private boolean showBonusOrderText;
    /**
     * Returned by three methods: getBonusOrderText, getBonusText and getDiscountPrefix.
     */
    private String bonusOrderText;
    private boolean showOrderIntervals;
    /**
     * defaultInterval is stored even when showOrderIntervals is false, and no range is enforced.
     */
    private int defaultInterval;
    private boolean canPause;
    private boolean canSeeDriversOnMap;
    private boolean canSelectPrices;
    private boolean useOutCityPrices;
    private boolean showAfterDot;
    /**
     * An int code whose values this class does not define; it is read under three names,
     * getTaximeterRoundType, getPriceRound and getRoundType.
     */
    private int taximeterRoundType;
    private boolean canPauseTaximeter;
    private boolean canUseFilters;
    /**
     * As with the balance pair, minFilterRadius and maxFilterRadius are stored without any check
     * on their order.
     */
    private int minFilterRadius;
    private int maxFilterRadius;
    private boolean canGivePlace;
    /**
     * currency, phonePattern, taxiName and soundPath are plain strings; phonePattern is not
     * compiled or checked here, so a malformed pattern only fails where it is used.
     */
    private String currency;
    private String phonePattern;
    private String taxiName;
    private String soundPath;
    /**
     * taximeterMinSpeed and taximeterMaxStopTime are plain ints with no unit or range enforced
     * here.
     */
    private int taximeterMinSpeed;
    private int taximeterMaxStopTime;
    /**
     * The zoom pair and the four edges describe the area to cache; neither the zoom order nor the
     * edge order is checked.
     */
    private int mapCacheZoomMin;
    private int mapCacheZoomMax;
    private double mapCacheNorth;
    private double mapCacheEast;
    private double mapCacheSouth;
    private double mapCacheWest;
    /**
     * maxSearchDistance is kept even when radiusSearchEnabled is false; getMaxRadius returns it,
     * not maxFilterRadius.
     */
    private int maxSearchDistance;
    private boolean radiusSearchEnabled;

    /**
     * No validation, null checks or defaults: a null currency, phonePattern, taxiName or soundPath
     * stays null and its getter returns null.
     */
    public DriverSettings(boolean canWorkWoGps, int sendGpsInterval, boolean canCallPassenger, boolean canConference, boolean canMsgDrivers, boolean canMsgOperator, boolean canMsgAll, boolean canLate, boolean canTransferOrder, boolean canCancelOrder, boolean canChangeBalance, int minBalanceValue, int maxBalanceValue, boolean canChangeProfile, boolean canChangeProfileCar, boolean canChangeProfileAdditional, boolean showOrderText, boolean showBonusOrderText, String bonusOrderText, boolean showOrderIntervals, int defaultInterval, boolean canPause, boolean canSeeDriversOnMap, boolean canSelectPrices, boolean useOutCityPrices, boolean showAfterDot, int taximeterRoundType, boolean canPauseTaximeter, boolean canUseFilters, int minFilterRadius, int maxFilterRadius, boolean canGivePlace, String currency, String phonePattern, String taxiName, String soundPath, int taximeterMinSpeed, int taximeterMaxStopTime, int mapCacheZoomMin, int mapCacheZoomMax, double mapCacheNorth, double mapCacheEast, double mapCacheSouth, double mapCacheWest, int maxSearchDistance, boolean radiusSearchEnabled) {
        this.canWorkWoGps = canWorkWoGps;
        this.sendGpsInterval = sendGpsInterval;
        this.canCallPassenger = canCallPassenger;
        this.canConference = canConference;
        this.canMsgDrivers = canMsgDrivers;
        this.canMsgOperator = canMsgOperator;
        this.canMsgAll = canMsgAll;
        this.canLate = canLate;
        this.canTransferOrder = canTransferOrder;
        this.canCancelOrder = canCancelOrder;
        this.canChangeBalance = canChangeBalance;
        this.minBalanceValue = minBalanceValue;
        this.maxBalanceValue = maxBalanceValue;
        this.canChangeProfile = canChangeProfile;
        this.canChangeProfileCar = canChangeProfileCar;
        this.canChangeProfileAdditional = canChangeProfileAdditional;
        this.showOrderText = showOrderText;
        this.showBonusOrderText = showBonusOrderText;
        this.bonusOrderText = bonusOrderText;
        this.showOrderIntervals = showOrderIntervals;
        this.defaultInterval = defaultInterval;
        this.canPause = canPause;
        this.canSeeDriversOnMap = canSeeDriversOnMap;
        this.canSelectPrices = canSelectPrices;
        this.useOutCityPrices = useOutCityPrices;
        this.showAfterDot = showAfterDot;
        this.taximeterRoundType = taximeterRoundType;
        this.canPauseTaximeter = canPauseTaximeter;
        this.canUseFilters = canUseFilters;
        this.minFilterRadius = minFilterRadius;
        this.maxFilterRadius = maxFilterRadius;
        this.canGivePlace = canGivePlace;
        this.currency = currency;
        this.phonePattern = phonePattern;
        this.taxiName = taxiName;
        this.soundPath = soundPath;
        this.taximeterMinSpeed = taximeterMinSpeed;
        this.taximeterMaxStopTime = taximeterMaxStopTime;
        this.mapCacheZoomMin = mapCacheZoomMin;
        this.mapCacheZoomMax = mapCacheZoomMax;
        this.mapCacheNorth = mapCacheNorth;
        this.mapCacheEast = mapCacheEast;
        this.mapCacheSouth = mapCacheSouth;
        this.mapCacheWest = mapCacheWest;
        this.maxSearchDistance = maxSearchDistance;
        this.radiusSearchEnabled = radiusSearchEnabled;
    }

    /**
     * Permission flags keep the bare can prefix as their accessor name instead of is; every
     * accessor returns the stored value unchanged.
     */
    public boolean canWorkWoGps() { return canWorkWoGps; }
    public int getSendGpsInterval() { return sendGpsInterval; }
    public boolean canCallPassenger() { return canCallPassenger; }
    public boolean canConference() { return canConference; }
    public boolean canMsgDrivers() { return canMsgDrivers; }
    public boolean canMsgOperator() { return canMsgOperator; }
    public boolean canMsgAll() { return canMsgAll; }
    public boolean canLate() { return canLate; }
    public boolean canTransferOrder() { return canTransferOrder; }
    public boolean canCancelOrder() { return canCancelOrder; }
    public boolean canChangeBalance() { return canChangeBalance; }
    public int getMinBalanceValue() { return minBalanceValue; }
    public int getMaxBalanceValue() { return maxBalanceValue; }
    public boolean canChangeProfile() { return canChangeProfile; }
    public boolean canChangeProfileCar() { return canChangeProfileCar; }
    public boolean canChangeProfileAdditional() { return canChangeProfileAdditional; }
    public boolean isShowOrderText() { return showOrderText; }
    public boolean isShowBonusOrderText() { return showBonusOrderText; }
    public String getBonusOrderText() { return bonusOrderText; }
    public boolean isShowOrderIntervals() { return showOrderIntervals; }
    public int getDefaultInterval() { return defaultInterval; }
    public boolean canPause() { return canPause; }
    public boolean canSeeDriversOnMap() { return canSeeDriversOnMap; }
    public boolean canSelectPrices() { return canSelectPrices; }
    public boolean isUseOutCityPrices() { return useOutCityPrices; }
    public boolean isShowAfterDot() { return showAfterDot; }
    public int getTaximeterRoundType() { return taximeterRoundType; }
    public boolean canPauseTaximeter() { return canPauseTaximeter; }
    public boolean canUseFilters() { return canUseFilters; }
    public int getMinFilterRadius() { return minFilterRadius; }
    public int getMaxFilterRadius() { return maxFilterRadius; }
    public boolean canGivePlace() { return canGivePlace; }
    public String getCurrency() { return currency; }
    public String getPhonePattern() { return phonePattern; }
    public String getTaxiName() { return taxiName; }
    public String getSoundPath() { return soundPath; }
    public int getTaximeterMinSpeed() { return taximeterMinSpeed; }
    public int getTaximeterMaxStopTime() { return taximeterMaxStopTime; }
    public int getMapCacheZoomMin() { return mapCacheZoomMin; }
    public int getMapCacheZoomMax() { return mapCacheZoomMax; }
    public double getMapCacheNorth() { return mapCacheNorth; }
    public double getMapCacheEast() { return mapCacheEast; }
    public double getMapCacheSouth() { return mapCacheSouth; }
    public double getMapCacheWest() { return mapCacheWest; }
    public int getMaxSearchDistance() { return maxSearchDistance; }
    public boolean isRadiusSearchEnabled() { return radiusSearchEnabled; }
    /**
     * From here each method is a second name for a field above: getBonusText and getDiscountPrefix
     * both return bonusOrderText, isBonusEnabled reads showBonusOrderText, isDetailedOrderEnabled
     * reads showOrderText and hasOrderIntervals reads showOrderIntervals.
     */
    public String getBonusText() { return bonusOrderText; }
    public String getDiscountPrefix() { return bonusOrderText; }
    public boolean isBonusEnabled() { return showBonusOrderText; }
    public boolean isDetailedOrderEnabled() { return showOrderText; }
    public boolean hasOrderIntervals() { return showOrderIntervals; }
    /**
     * getNorth to getWest and getMinZoom and getMaxZoom return the map cache edges and zoom pair,
     * so they always equal the getMapCache accessors.
     */
    public double getNorth() { return mapCacheNorth; }
    public double getEast() { return mapCacheEast; }
    public double getSouth() { return mapCacheSouth; }
    public double getWest() { return mapCacheWest; }
    public int getMinZoom() { return mapCacheZoomMin; }
    public int getMaxZoom() { return mapCacheZoomMax; }
    /**
     * getMaxRadius and isRadiusEnabled read maxSearchDistance and radiusSearchEnabled, the search
     * settings, not the filter radius pair.
     */
    public int getMaxRadius() { return maxSearchDistance; }
    public boolean isRadiusEnabled() { return radiusSearchEnabled; }
    /**
     * isGiveWayEnabled reads canGivePlace, and getPriceRound and getRoundType both read
     * taximeterRoundType.
     */
    public boolean isGiveWayEnabled() { return canGivePlace; }
    public int getPriceRound() { return taximeterRoundType; }
    public int getRoundType() { return taximeterRoundType; }
    /**
     * isFloatPrices and isFloatPriceAllowed both read showAfterDot; isOutOfCityTariffForWholeRoute
     * reads useOutCityPrices.
     */
    public boolean isFloatPrices() { return showAfterDot; }
    public boolean isFloatPriceAllowed() { return showAfterDot; }
    public boolean isOutOfCityTariffForWholeRoute() { return useOutCityPrices; }
    /**
     * Similar names, different fields: isPauseAllowed reads canPauseTaximeter, while
     * isPauseEnabled reads canPause.
     */
    public boolean isPauseAllowed() { return canPauseTaximeter; }
    public boolean isPauseEnabled() { return canPause; }
    /**
     * isPriceSelectionAllowed reads canSelectPrices.
     */
    public boolean isPriceSelectionAllowed() { return canSelectPrices; }
    /**
     * isActive returns the canWorkWoGps flag, not a separate state.
     */
    public boolean isActive() { return canWorkWoGps; }
}
