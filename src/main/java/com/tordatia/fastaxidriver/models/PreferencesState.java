/*
 * Holds one snapshot of the driver's display, sound, vibration and map settings as plain mutable
 * fields. The constructor fills every field once, and after that the setters change one field at a
 * time. Several fields can be read under two getter names. For example, getShowRadius and
 * isRadiusEnabled both read showRadius, so a change made through any setter is seen by every
 * alias. No value is checked or clamped, and nothing in this class saves a change anywhere.
 */
package com.tordatia.fastaxidriver.models;

/**
 * The user's preferences (one row of the preferences table); SettingsFragment and the map change them in place.
 */
public class PreferencesState {
    private boolean showDriversOnMap;
    private boolean showRadius;
    private boolean showSelectedSectors;
    private boolean showSectorPrices;
    /**
     * mapCacheSize, language, sectorsViewMode and freeOrdersAppearanceMode are raw ints with no
     * range check, so any value a caller passes is kept exactly as given.
     */
    private int mapCacheSize;
    private int language;
    private int sectorsViewMode;
    private boolean mandatoryOrderSound;
    private boolean mandatoryOrderVibro;
    private boolean freeOrderSound;
    private boolean freeOrderVibro;
    private boolean freeOrderTextAtBottom;
    private int freeOrdersAppearanceMode;
    /**
     * advanceOrdersTogether is written only by the constructor, and no setter touches it, so it
     * keeps its constructed value for the life of the object.
     */
    private boolean advanceOrdersTogether;
    private boolean navigationSound;
    private boolean messagesSound;
    private boolean messagesVibro;
    private boolean otherEventsSound;
    private boolean otherEventsVibro;
    /**
     * dayNightMode is the single field behind both isDayTheme and getDayNightMode, and both return
     * it unchanged.
     */
    private boolean dayNightMode;

    /**
     * The twenty parameters are positional and many share a type, so swapping two adjacent
     * booleans still compiles. Their order must match the caller argument for argument.
     */
    public PreferencesState(boolean showDriversOnMap, boolean showRadius, boolean showSelectedSectors, boolean showSectorPrices, int mapCacheSize, int language, int sectorsViewMode, boolean mandatoryOrderSound, boolean mandatoryOrderVibro, boolean freeOrderSound, boolean freeOrderVibro, boolean freeOrderTextAtBottom, int freeOrdersAppearanceMode, boolean advanceOrdersTogether, boolean navigationSound, boolean messagesSound, boolean messagesVibro, boolean otherEventsSound, boolean otherEventsVibro, boolean dayNightMode) {
        this.showDriversOnMap = showDriversOnMap;
        this.showRadius = showRadius;
        this.showSelectedSectors = showSelectedSectors;
        this.showSectorPrices = showSectorPrices;
        this.mapCacheSize = mapCacheSize;
        this.language = language;
        this.sectorsViewMode = sectorsViewMode;
        this.mandatoryOrderSound = mandatoryOrderSound;
        this.mandatoryOrderVibro = mandatoryOrderVibro;
        this.freeOrderSound = freeOrderSound;
        this.freeOrderVibro = freeOrderVibro;
        this.freeOrderTextAtBottom = freeOrderTextAtBottom;
        this.freeOrdersAppearanceMode = freeOrdersAppearanceMode;
        this.advanceOrdersTogether = advanceOrdersTogether;
        this.navigationSound = navigationSound;
        this.messagesSound = messagesSound;
        this.messagesVibro = messagesVibro;
        this.otherEventsSound = otherEventsSound;
        this.otherEventsVibro = otherEventsVibro;
        this.dayNightMode = dayNightMode;
    }

    public boolean getShowDriversOnMap() { return showDriversOnMap; }
    public boolean getShowRadius() { return showRadius; }
    public boolean getShowSelectedSectors() { return showSelectedSectors; }
    public boolean getShowSectorPrices() { return showSectorPrices; }
    public int getMapCacheSize() { return mapCacheSize; }
    public int getLanguage() { return language; }
    public int getSectorsViewMode() { return sectorsViewMode; }
    public boolean getMandatoryOrderSound() { return mandatoryOrderSound; }
    public boolean getMandatoryOrderVibro() { return mandatoryOrderVibro; }
    public boolean getFreeOrderSound() { return freeOrderSound; }
    public boolean getFreeOrderVibro() { return freeOrderVibro; }
    public boolean getFreeOrderTextAtBottom() { return freeOrderTextAtBottom; }
    public int getFreeOrdersAppearanceMode() { return freeOrdersAppearanceMode; }
    public boolean getAdvanceOrdersTogether() { return advanceOrdersTogether; }
    public boolean getNavigationSound() { return navigationSound; }
    public boolean getMessagesSound() { return messagesSound; }
    public boolean getMessagesVibro() { return messagesVibro; }
    public boolean getOtherEventsSound() { return otherEventsSound; }
    public boolean getOtherEventsVibro() { return otherEventsVibro; }
    /**
     * isDayTheme and getDayNightMode are two names for one field, so setDayTheme changes what both
     * report.
     */
    public boolean isDayTheme() { return dayNightMode; }
    public boolean getDayNightMode() { return dayNightMode; }
    /**
     * The is... accessors from here to isNavigationVoiceEnabled are aliases over existing fields,
     * not separate state. isZonesEnabled reads showSelectedSectors, and isZonesVisible reads
     * showSectorPrices.
     */
    public boolean isDriversVisible() { return showDriversOnMap; }
    public boolean isRadiusEnabled() { return showRadius; }
    public boolean isZonesEnabled() { return showSelectedSectors; }
    public boolean isZonesVisible() { return showSectorPrices; }
    public boolean isNavigationVoiceEnabled() { return navigationSound; }
    /**
     * Setters assign directly, with no validation and no change notification, so a reader holding
     * an earlier value has to read again to see the update.
     */
    public void setDayTheme(boolean dayNightMode) { this.dayNightMode = dayNightMode; }
    public void setDriversVisible(boolean showDriversOnMap) { this.showDriversOnMap = showDriversOnMap; }
    public void setRadiusEnabled(boolean showRadius) { this.showRadius = showRadius; }
    public void setZonesEnabled(boolean showSelectedSectors) { this.showSelectedSectors = showSelectedSectors; }
    public void setZonesVisible(boolean showSectorPrices) { this.showSectorPrices = showSectorPrices; }
    public void setLanguage(int language) { this.language = language; }
    public void setSectorsViewMode(int sectorsViewMode) { this.sectorsViewMode = sectorsViewMode; }
    public void setFreeOrdersAppearanceMode(int freeOrdersAppearanceMode) { this.freeOrdersAppearanceMode = freeOrdersAppearanceMode; }
    public void setMapCacheSize(int mapCacheSize) { this.mapCacheSize = mapCacheSize; }
    /**
     * The sound and vibration flags are written through set...Enabled but read through the
     * matching get... without the suffix. For example, setMessagesVibroEnabled pairs with
     * getMessagesVibro.
     */
    public void setMandatoryOrderSoundEnabled(boolean mandatoryOrderSound) { this.mandatoryOrderSound = mandatoryOrderSound; }
    public void setMandatoryOrderVibroEnabled(boolean mandatoryOrderVibro) { this.mandatoryOrderVibro = mandatoryOrderVibro; }
    public void setFreeOrderSoundEnabled(boolean freeOrderSound) { this.freeOrderSound = freeOrderSound; }
    public void setFreeOrderVibroEnabled(boolean freeOrderVibro) { this.freeOrderVibro = freeOrderVibro; }
    public void setFreeOrderTextAtBottom(boolean freeOrderTextAtBottom) { this.freeOrderTextAtBottom = freeOrderTextAtBottom; }
    public void setMessagesSoundEnabled(boolean messagesSound) { this.messagesSound = messagesSound; }
    public void setMessagesVibroEnabled(boolean messagesVibro) { this.messagesVibro = messagesVibro; }
    public void setOtherEventsSoundEnabled(boolean otherEventsSound) { this.otherEventsSound = otherEventsSound; }
    public void setOtherEventsVibroEnabled(boolean otherEventsVibro) { this.otherEventsVibro = otherEventsVibro; }
    /**
     * navigationSound is written here and returned by both getNavigationSound and
     * isNavigationVoiceEnabled.
     */
    public void setNavigationSoundEnabled(boolean navigationSound) { this.navigationSound = navigationSound; }
}
