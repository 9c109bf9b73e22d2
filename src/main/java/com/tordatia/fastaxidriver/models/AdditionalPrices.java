/*
 * Holds eight car options, each with an additive and a multiplicative price, all set in a single
 * constructor call and never changed afterwards. Two getter families expose the same fields: every
 * PriceAdd/PriceMulti getter has an AddFee/MultFee twin that returns the identical value. How an
 * add and a multiplier combine into a fare is left to callers. The option order matches both the
 * flags of OrderOfferListener and the 16 values of PricesListener.
 */
package com.tordatia.fastaxidriver.models;

/**
 * Add and multiplier of each car option, applied by the taximeter when the option is on.
 */
public class AdditionalPrices {
    /**
     * Fields come in add/multi pairs, one pair per option. Nothing here checks their range, so a
     * zero multiplier or a negative add is stored as given.
     */
    private double emptyTrunkPriceAdd;
    private double emptyTrunkPriceMulti;
    private double lowLandingPriceAdd;
    private double lowLandingPriceMulti;
    private double tintedPriceAdd;
    private double tintedPriceMulti;
    private double receiptPriceAdd;
    private double receiptPriceMulti;
    private double conditionerPriceAdd;
    private double conditionerPriceMulti;
    private double terminalPriceAdd;
    private double terminalPriceMulti;
    private double animalsPriceAdd;
    private double animalsPriceMulti;
    private double childSeatPriceAdd;
    private double childSeatPriceMulti;

    /**
     * Takes sixteen positional doubles as (add, multi) pairs in field order, from empty trunk to
     * child seat. Because all of them are doubles, a swapped pair or a shifted option still
     * compiles and only shows up as wrong prices.
     */
    public AdditionalPrices(double emptyTrunkPriceAdd, double emptyTrunkPriceMulti, double lowLandingPriceAdd, double lowLandingPriceMulti, double tintedPriceAdd, double tintedPriceMulti, double receiptPriceAdd, double receiptPriceMulti, double conditionerPriceAdd, double conditionerPriceMulti, double terminalPriceAdd, double terminalPriceMulti, double animalsPriceAdd, double animalsPriceMulti, double childSeatPriceAdd, double childSeatPriceMulti) {
        this.emptyTrunkPriceAdd = emptyTrunkPriceAdd;
        this.emptyTrunkPriceMulti = emptyTrunkPriceMulti;
        this.lowLandingPriceAdd = lowLandingPriceAdd;
        this.lowLandingPriceMulti = lowLandingPriceMulti;
        this.tintedPriceAdd = tintedPriceAdd;
        this.tintedPriceMulti = tintedPriceMulti;
        this.receiptPriceAdd = receiptPriceAdd;
        this.receiptPriceMulti = receiptPriceMulti;
        this.conditionerPriceAdd = conditionerPriceAdd;
        this.conditionerPriceMulti = conditionerPriceMulti;
        this.terminalPriceAdd = terminalPriceAdd;
        this.terminalPriceMulti = terminalPriceMulti;
        this.animalsPriceAdd = animalsPriceAdd;
        this.animalsPriceMulti = animalsPriceMulti;
        this.childSeatPriceAdd = childSeatPriceAdd;
        this.childSeatPriceMulti = childSeatPriceMulti;
    }

    /**
     * Plain reads of the stored fields; nothing is computed here.
     */
    public double getEmptyTrunkPriceAdd() { return emptyTrunkPriceAdd; }
    public double getEmptyTrunkPriceMulti() { return emptyTrunkPriceMulti; }
    public double getLowLandingPriceAdd() { return lowLandingPriceAdd; }
    public double getLowLandingPriceMulti() { return lowLandingPriceMulti; }
    public double getTintedPriceAdd() { return tintedPriceAdd; }
    public double getTintedPriceMulti() { return tintedPriceMulti; }
    public double getReceiptPriceAdd() { return receiptPriceAdd; }
    public double getReceiptPriceMulti() { return receiptPriceMulti; }
    public double getConditionerPriceAdd() { return conditionerPriceAdd; }
    public double getConditionerPriceMulti() { return conditionerPriceMulti; }
    public double getTerminalPriceAdd() { return terminalPriceAdd; }
    public double getTerminalPriceMulti() { return terminalPriceMulti; }
    public double getAnimalsPriceAdd() { return animalsPriceAdd; }
    public double getAnimalsPriceMulti() { return animalsPriceMulti; }
    public double getChildSeatPriceAdd() { return childSeatPriceAdd; }
    public double getChildSeatPriceMulti() { return childSeatPriceMulti; }
    /**
     * Aliases of the getters above: each AddFee getter returns the matching PriceAdd field and
     * each MultFee getter the matching PriceMulti field. For example, getTintedAddFee() always
     * equals getTintedPriceAdd(), so switching between the two names never changes a result.
     */
    public double getEmptyTrunkAddFee() { return emptyTrunkPriceAdd; }
    public double getEmptyTrunkMultFee() { return emptyTrunkPriceMulti; }
    public double getLowLandingAddFee() { return lowLandingPriceAdd; }
    public double getLowLandingMultFee() { return lowLandingPriceMulti; }
    public double getTintedAddFee() { return tintedPriceAdd; }
    public double getTintedMultFee() { return tintedPriceMulti; }
    public double getReceiptAddFee() { return receiptPriceAdd; }
    public double getReceiptMultFee() { return receiptPriceMulti; }
    public double getConditionerAddFee() { return conditionerPriceAdd; }
    public double getConditionerMultFee() { return conditionerPriceMulti; }
    public double getTerminalAddFee() { return terminalPriceAdd; }
    public double getTerminalMultFee() { return terminalPriceMulti; }
    public double getAnimalsAddFee() { return animalsPriceAdd; }
    public double getAnimalsMultFee() { return animalsPriceMulti; }
    public double getChildSeatAddFee() { return childSeatPriceAdd; }
    public double getChildSeatMultFee() { return childSeatPriceMulti; }
}
