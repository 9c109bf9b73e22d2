/*
 * Delivers one parsed order offer in a single call: car type, option flags, addresses, client
 * data, prices and a timeout. The eight option flags, from emptyTrunk to childSeat, follow the
 * same order as the option pairs in AdditionalPrices.
 */
package com.tordatia.fastaxidriver.callbacks;

/**
 * These 31 arguments are positional. Adjacent booleans and strings make a misordering invisible to
 * the compiler.
 */
public interface OrderOfferListener {
    void onOrderParsed(String carTypeName, boolean advanceOrder, boolean bonus, String advanceOrderText, String unusedText, boolean emptyTrunk, boolean lowLanding, boolean tinted, boolean receipt, boolean conditioner, boolean terminal, boolean animals, boolean childSeat, String addressTag, String entrance, String addressComment, String addressWarning, String addressFrom, String addressTo, String addressTo2, String addressTo3, String addressTo4, double priceAdd, String clientNumber, float clientRating, double distance, double price, String taxiName, int carTypeCode, int payType, int timeout);
}
