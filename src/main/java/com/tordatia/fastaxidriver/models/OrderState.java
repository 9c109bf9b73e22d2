/*
 * Tracks the current order's flags and amounts and builds two Candidate lists from the orders held
 * by TordaTiaDriver. rebuildSortedLists only appends, so reset and refresh clear both lists before
 * rebuilding them. reset also restores every flag and amount and takes the radius from the route
 * info. The alias accessors at the end map the free-order filter onto these same fields, so a
 * filter setting and an order value share storage; for example, setPriceMin changes what
 * getLengthKm returns.
 */
package com.tordatia.fastaxidriver.models;

import com.tordatia.fastaxidriver.TordaTiaDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Progress and pricing state of the current order, plus two priority-sorted candidate lists built
 * from TordaTiaDriver.getOrders().
 */
public class OrderState {
    /**
     * Starts at 0.0 in the constructor but takes the route info's maximum filter radius after
     * reset. getCurrentDistance and setCurrentDistance use this same field.
     */
    private double radius;
    private ArrayList<Candidate> pendingItems;
    /**
     * Filled with separate Candidate instances for the same orders, so selecting an item in one
     * list leaves the other list unchanged.
     */
    private ArrayList<Candidate> pendingItemsCopy;
    private double lengthKm;
    private double waitMinutes;
    private double extraCharge;
    private double discount;
    private boolean acceptCash;
    private boolean acceptCard;
    private boolean acceptCoupon;
    private boolean showOnMap;
    private boolean orderAccepted;
    private boolean arrived;
    private boolean started;
    private boolean completed;
    private boolean cancelled;

    public OrderState() {
        this.radius = 0.0;
        this.pendingItems = new ArrayList<>();
        this.pendingItemsCopy = new ArrayList<>();
        this.lengthKm = 0.0;
        this.waitMinutes = 0.0;
        this.extraCharge = 0.0;
        this.discount = 0.0;
        // A new state accepts all three payment kinds and shows on the map, and reset restores
        // these same defaults.
        this.acceptCash = true;
        this.acceptCard = true;
        this.acceptCoupon = true;
        this.showOnMap = true;
        this.orderAccepted = false;
        this.arrived = false;
        this.started = false;
        this.completed = false;
        this.cancelled = false;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public ArrayList<Candidate> getPendingItems() {
        return pendingItems;
    }

    public ArrayList<Candidate> getPendingItemsCopy() {
        return pendingItemsCopy;
    }

    public double getLengthKm() {
        return lengthKm;
    }

    public void setLengthKm(double lengthKm) {
        this.lengthKm = lengthKm;
    }

    public void setWaitMinutes(double waitMinutes) {
        this.waitMinutes = waitMinutes;
    }

    public void setExtraCharge(double extraCharge) {
        this.extraCharge = extraCharge;
    }

    public double getWaitMinutes() {
        return waitMinutes;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getExtraCharge() {
        return extraCharge;
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * Returns a boxed Boolean. The Boolean setters unbox their argument, so passing null throws
     * NullPointerException.
     */
    public Boolean getAcceptCash() {
        return acceptCash;
    }

    public void setAcceptCash(Boolean acceptCash) {
        this.acceptCash = acceptCash;
    }

    public Boolean getAcceptCard() {
        return acceptCard;
    }

    public void setAcceptCard(Boolean acceptCard) {
        this.acceptCard = acceptCard;
    }

    public Boolean getAcceptCoupon() {
        return acceptCoupon;
    }

    public void setAcceptCoupon(Boolean acceptCoupon) {
        this.acceptCoupon = acceptCoupon;
    }

    public boolean isShowOnMap() {
        return showOnMap;
    }

    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }

    public boolean isOrderAccepted() {
        return orderAccepted;
    }

    public void setOrderAccepted(boolean orderAccepted) {
        this.orderAccepted = orderAccepted;
    }

    public boolean isArrived() {
        return arrived;
    }

    public void setArrived(boolean arrived) {
        this.arrived = arrived;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Adds one Candidate per order with a non-zero priority to each list, then sorts both lists by
     * ascending priority. The lists are not cleared first, so calling this directly on filled
     * lists duplicates entries. Example: orders with priorities 3, 0 and 1 add entries with
     * priorities 1 then 3.
     */
    public void rebuildSortedLists() {
        for (int i = 0; i < TordaTiaDriver.getOrders().size(); i++) {
            // A priority of 0 leaves the order out. Negative priorities pass this check and sort
            // before positive ones.
            if (TordaTiaDriver.getOrders().get(i).getPriority() != 0) {
                pendingItems.add(new Candidate(
                        TordaTiaDriver.getOrders().get(i).getId(),
                        TordaTiaDriver.getOrders().get(i).getLabel(),
                        TordaTiaDriver.getOrders().get(i).getPriority()));
                pendingItemsCopy.add(new Candidate(
                        TordaTiaDriver.getOrders().get(i).getId(),
                        TordaTiaDriver.getOrders().get(i).getLabel(),
                        TordaTiaDriver.getOrders().get(i).getPriority()));
            }
        }

        // The comparator returns -1, 0 or 1 by priority. Collections.sort is stable, so orders
        // with equal priority keep their order from getOrders().
        Collections.sort(pendingItems, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate lhs, Candidate rhs) {
                if (lhs.getPriority() == rhs.getPriority()) {
                    return 0;
                }
                return lhs.getPriority() < rhs.getPriority() ? -1 : 1;
            }
        });
        // Uses the same ordering, so both lists start out in the same sequence.
        Collections.sort(pendingItemsCopy, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate lhs, Candidate rhs) {
                if (lhs.getPriority() == rhs.getPriority()) {
                    return 0;
                }
                return lhs.getPriority() < rhs.getPriority() ? -1 : 1;
            }
        });
    }

    /**
     * Reads the route info's radius first, restores the constructor defaults for every other
     * field, then rebuilds both lists from the current orders.
     */
    public void reset() {
        radius = TordaTiaDriver.getRouteInfo().getMaxFilterRadius();
        pendingItems.clear();
        pendingItemsCopy.clear();
        lengthKm = 0.0;
        waitMinutes = 0.0;
        extraCharge = 0.0;
        discount = 0.0;
        acceptCash = true;
        acceptCard = true;
        acceptCoupon = true;
        showOnMap = true;
        orderAccepted = false;
        arrived = false;
        started = false;
        completed = false;
        cancelled = false;
        // Runs after the clears above, so each list ends up with exactly one entry per order with
        // a non-zero priority.
        rebuildSortedLists();
    }

    /**
     * Rebuilds only the two lists and leaves flags, amounts and radius as they are.
     */
    public void refresh() {
        pendingItems.clear();
        pendingItemsCopy.clear();
        rebuildSortedLists();
    }

    // The free-order filter under the names DialogFilters and ServiceFreeOrders use (FilterStore
    // column in brackets).
    public boolean isRadiusEnabled() { return orderAccepted; } // is_radius_enable
    /**
     * The filter's radius switch is stored in orderAccepted, so enabling it also makes
     * isOrderAccepted return true.
     */
    public void setRadiusEnabled(boolean v) { orderAccepted = v; }
    public double getCurrentDistance() { return radius; }
    public void setCurrentDistance(double v) { radius = v; }
    /**
     * The payment switch shares completed and the price switch shares cancelled, so reset turns
     * both switches off.
     */
    public boolean isPaymentEnabled() { return completed; } // is_payment_type_enable
    public void setPaymentEnabled(boolean v) { completed = v; }
    public boolean isCash() { return acceptCash; }
    public void setCash(boolean v) { acceptCash = v; }
    public boolean isCreditCard() { return acceptCard; }
    public void setCreditCard(boolean v) { acceptCard = v; }
    public boolean isBonus() { return acceptCoupon; }
    public void setBonus(boolean v) { acceptCoupon = v; }
    public boolean isNonCash() { return showOnMap; }
    public void setNonCash(boolean v) { showOnMap = v; }
    public boolean isPriceEnabled() { return cancelled; } // price_enable
    public void setPriceEnabled(boolean v) { cancelled = v; }
    /**
     * The four price values reuse lengthKm, waitMinutes, extraCharge and discount in that order,
     * so reset sets all of them back to 0.0.
     */
    public double getPriceMin() { return lengthKm; } // price_min_in
    public void setPriceMin(double v) { lengthKm = v; }
    public double getKmIncluded() { return waitMinutes; } // min_km_in
    public void setKmIncluded(double v) { waitMinutes = v; }
    public double getPricePerKmIn() { return extraCharge; } // price_per_km_in
    public void setPricePerKmIn(double v) { extraCharge = v; }
    public double getPricePerKmOut() { return discount; } // price_per_km_out
    public void setPricePerKmOut(double v) { discount = v; }
    /**
     * The start and end sector lists are the two candidate lists, so refresh or reset replaces any
     * selections made in them with new, unselected entries.
     */
    public ArrayList<Candidate> getStartSectors() { return pendingItems; }
    public ArrayList<Candidate> getEndSectors() { return pendingItemsCopy; }
    public boolean isStartSectorEnabled() { return arrived; }
    public void setStartSectorEnabled(boolean v) { arrived = v; }
    public boolean isEndSectorEnabled() { return started; }
    public void setEndSectorEnabled(boolean v) { started = v; }
    /**
     * Clearing the filter is a full reset: it also reloads the radius from the route info and
     * rebuilds both sector lists.
     */
    public void clearAll() { reset(); }
}
