package com.tordatia.fastaxidriver.callbacks;

/**
 * The four strings of onRoute are told apart only by position.
 */
public interface RouteListener {
    void onRouteReady();
    void onRoute(int number, String text1, String text2, String text3, String text4);
}
