/*
 * Keeps a list of free taxi orders that other components read through a static getter, and updates
 * it from broadcasts with the "ORDERS_DATA" action. The inner receiver sends each broadcast to
 * lock, unlock, clear, remove or add according to its "ORDERS_DATA" extra. Add runs the order
 * through app state and the driver's filter settings, ignores ids already present, sorts the list
 * and broadcasts sounds and an optional toast. Listeners get a "FREE_ORDERS" update broadcast only
 * from unlock and clear, and never while locked; add and remove change the list without one.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.FreeOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceFreeOrders extends Service {
  private OrderReceiver receiver = null;
  /**
   * Static so getOrders can hand it out without a bound instance; each onCreate replaces it with a
   * fresh empty list, and it is null before the first creation.
   */
  private static ArrayList<FreeOrder> orders;
  /**
   * While true, notifyOrdersChanged sends nothing, so a batch of changes can end in one update
   * when unlock runs.
   */
  private boolean locked = false;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("ServiceFreeOrders", "Started");
    if (receiver == null) {
      receiver = new OrderReceiver();
      // Passing the permission means only senders holding TordaTiaDriver.BROADCAST_PERMISSION
      // reach this receiver.
      registerReceiver(receiver, new IntentFilter("ORDERS_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
    }
    orders = new ArrayList<>();
  }

  @Override
  public void onDestroy() {
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
    Log.d("ServiceFreeOrders", "Finished");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Returns the live list itself, so callers see later adds, removes and sorts as they happen.
   */
  public static ArrayList<FreeOrder> getOrders(){
    return orders;
  }

  private void lock(){
    locked = true;
  }


  /**
   * The flag is cleared before notifying, since notifyOrdersChanged would otherwise send nothing.
   */
  private void unlock(){
    locked = false;
    notifyOrdersChanged();
  }
  /**
   * Also resets the lock, so a clear always ends in an update broadcast.
   */
  private void clear(){
    orders.clear();
    locked = false;
    notifyOrdersChanged();
  }
  /**
   * Removes only the first entry with this id and does nothing if none matches.
   */
  private void removeOrder(int id){
    for(int i = 0; i < orders.size(); i++){
      if(orders.get(i).getId() == id){
        orders.remove(i);
        break;
      }
    }
  }
  /**
   * Order of checks: app state, then sector types, then the filters, then duplicates; any failure
   * returns silently with the list unchanged.
   */
  private void addOrder(int id, FreeOrder order){
    // Drops the order while a current filter exists and is unfinished, unless busy orders are
    // allowed.
    if(TordaTiaDriver.getCurrentFilter() != null && ! TordaTiaDriver.getCurrentFilter().isFinished() && ! TordaTiaDriver.isBusyOrdersAllowed()) return;
    if(TordaTiaDriver.isBlocked()) return;
    if(!TordaTiaDriver.isNetworkConnected()) return;

    // A type stays 0 when the order has no sector (id 0) or when no entry in
    // TordaTiaDriver.getOrders() has that id.
    int startType = 0;
    int endType = 0;
    if(order.getStartSectorId() != 0){
      for(int i = 0; i < TordaTiaDriver.getOrders().size(); i++){
        if(TordaTiaDriver.getOrders().get(i).getId() == order.getStartSectorId()){
          startType = TordaTiaDriver.getOrders().get(i).getTypeId();
          break;
        }
      }
    }
    if(order.getEndSectorId() != 0){
      for(int i = 0; i < TordaTiaDriver.getOrders().size(); i++){
        if(TordaTiaDriver.getOrders().get(i).getId() == order.getEndSectorId()){
          endType = TordaTiaDriver.getOrders().get(i).getTypeId();
          break;
        }
      }
    }
    // Sectors of type 3 bypass the radius and sector filters
    if(startType != 3) if(!matchesRadius(order)) return;
    // Payment and city tariff filters apply whatever the sector types are.
    if(!matchesPaymentType(order)) return;
    if(startType != 3) if(!matchesStartSectors(order)) return;
    if(endType != 3) if(!matchesEndSectors(order)) return;
    if(!matchesCityTariff(order)) return;

    // Duplicates are found by the id from the broadcast, not by re-reading the order object.
    for(int i = 0; i < orders.size(); i++){
      if(orders.get(i).getId() == id){
        return;
      }
    }
    orders.add(order);
    sortOrders();

    // One intent is reused: the second broadcast overwrites "type" and "sound", so the first
    // carries the start sector id and the second the car type.
    Intent i = new Intent();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    i.setAction( "SOUND" );
    i.putExtra( "type", "freeOrderSector" );
    i.putExtra( "sound", String.valueOf(order.getStartSectorId()) );
    sendBroadcast(i);

    i.putExtra("type", "freeOrderCarType");
    i.putExtra("sound", String.valueOf(order.getCarType()));
    sendBroadcast(i);

    // The toast is skipped while the current tab is 2.
    if(TordaTiaDriver.getCityInfo().getFreeOrderTextAtBottom() && TordaTiaDriver.getCurrentTab() != 2) showOrderToast(order);
  }
  /**
   * Mode 0 keeps arrival order, and modes other than 0, 1 and 2 also leave the list as it is.
   * Collections.sort is stable, so mode 1 moves priority orders to the front while keeping arrival
   * order within each group. Mode 2 sorts by ascending distance.
   */
  private void sortOrders(){
    if(TordaTiaDriver.getCityInfo().getFreeOrdersAppearanceMode() == 0) return;
    if(TordaTiaDriver.getCityInfo().getFreeOrdersAppearanceMode() == 1) {
      Collections.sort(orders, new Comparator<FreeOrder>() {
        public int compare(FreeOrder o1, FreeOrder o2) {
          return comparePriority(o1, o2);
        }
        public int comparePriority(FreeOrder o1, FreeOrder o2) {
          if (o1.isPriority() == o2.isPriority()){
            return 0;
          }
          else return o1.isPriority() && !o2.isPriority() ? -1 : 1;
        }
      });
    }
    else if(TordaTiaDriver.getCityInfo().getFreeOrdersAppearanceMode() == 2) {
      Collections.sort(orders, new Comparator<FreeOrder>() {
        public int compare(FreeOrder o1, FreeOrder o2) {
          return compareByValue(o1, o2);
        }
        public int compareByValue(FreeOrder o1, FreeOrder o2) {
          if (o1.getDistance() == o2.getDistance()){
            return 0;
          }
          else return o1.getDistance() < o2.getDistance() ? -1 : 1;
        }
      });
    }
  }
  /**
   * Sends only the marker "update", not the orders; receivers are expected to read them through
   * getOrders.
   */
  private void notifyOrdersChanged(){
    if(!locked){
      Intent intent = new Intent();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      }
      intent.setAction("FREE_ORDERS");
      intent.putExtra("FREE_ORDERS", "update");
      sendBroadcast(intent);
    }
  }
  /**
   * Each part is HTML and is left out when its source field is empty. For example, an advanced
   * order with only a comment gives the red advanced-order text with its time, then a space, then
   * the blue bracketed comment and a trailing space.
   */
  private void showOrderToast(FreeOrder order){
    String textTime = "";
    String textEcar = "";
    String textComment = "";
    String textDescription = "";

    if(order.isAdvanced()){
      textTime = "<font color=\"#ec0828\">";
      textTime += getString(R.string.advancedOrder);
      textTime += " " + order.getTime();
      textTime += "</font>";
    }

    if(!order.getCarInfo().isEmpty()){
      textEcar = "<font color=\"#51ba7b\">(" + order.getCarInfo() + ")</font>";
    }
    if(!order.getComment().isEmpty()){
      textComment = "<font color=\"#3498CC\">[" + order.getComment() + "]</font>";
    }
    if(!order.getAddress().isEmpty()){
      textDescription = "" + order.getAddress();
      if(!order.getEntrance().isEmpty()) textDescription += " " + getString(R.string.entrance, order.getEntrance());
    }
    final String text =  (textTime.isEmpty() ? "" : textTime + " ") +
            (textEcar.isEmpty() ? "" : textEcar + " ") +
            (textComment.isEmpty() ? "" : textComment + " ") +
            (textDescription.isEmpty() ? "" : textDescription + " ");

    // The toast is built and shown on the main looper, whatever thread this method is called on.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Toast toast = Toast.makeText(TordaTiaDriver.getAppContext(), Html.fromHtml(text), Toast.LENGTH_LONG);
        // Assumes the toast's default view is a LinearLayout whose first child is its TextView,
        // which is then enlarged to 22 sp.
        LinearLayout layout = (LinearLayout) toast.getView();
        TextView tv = (TextView)layout.getChildAt(0);
        tv.setTextSize(22);
        toast.show();
      }
    });
  }
  // Great-circle distance in metres between two points given in degrees
  private double calculateDistance(double fLat1, double fLong1, double fLat2, double fLong2){
    // Converts degrees to radians by dividing by 57.2957…, takes the dot product of the two unit
    // vectors, and multiplies the acos angle by 6.366E06 metres. For example, two equator points
    // one degree of longitude apart give 0.017453 rad × 6.366E06 ≈ 111,107 m.
    double dDist =
            Math.acos(Math.cos( fLat1 / 57.29577951308232 ) * Math.cos( fLong1 / 57.29577951308232 ) *
                    Math.cos( fLat2 / 57.29577951308232 ) * Math.cos( fLong2 / 57.29577951308232 ) +
                    Math.cos( fLat1 / 57.29577951308232 ) * Math.sin( fLong1 / 57.29577951308232 ) *
                            Math.cos( fLat2 / 57.29577951308232 ) * Math.sin( fLong2 / 57.29577951308232 ) +
                            Math.sin( fLat1 / 57.29577951308232 ) * Math.sin( fLat2 / 57.29577951308232 ) ) * 6.366E06;
    return dDist;
  }
  /**
   * The check is skipped, and the order passes, when the radius setting is off, the radius is not
   * positive, or either point is exactly (0,0), which is read as having no fix. Otherwise the
   * radius is compared in metres. For example, radius 5000 with a distance of 7200 rejects the
   * order.
   */
  private boolean matchesRadius(FreeOrder order) {
    double driverLat = ServiceGpsData.getLatitude();
    double driverLon = ServiceGpsData.getLongitude();
    double riderLat = order.getLatitude();
    double riderLon = order.getLongitude();
    double radius = TordaTiaDriver.getSettings().getRadius();
    if(TordaTiaDriver.getSettings().isRadiusEnabled() && (driverLat != 0.0 || driverLon != 0.0) && (riderLat != 0.0 || riderLon != 0.0) && radius > 0.0) {
      double distance = calculateDistance(driverLat, driverLon, riderLat, riderLon);
      if(distance > radius){
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current radius: " + radius + " of " + distance);
        return false;
      }
    }
    return true;
  }
  /**
   * Applies only when payment filtering is on and at least one type is ticked. Codes 0 to 3 are
   * cash, card, bonus and non-cash, as the log lines show, and any other code passes. With only
   * cash ticked, an order with code 1 is rejected.
   */
  private boolean matchesPaymentType(FreeOrder order) {
    if(TordaTiaDriver.getSettings().isPaymentEnabled() &&
            ( TordaTiaDriver.getSettings().isCash() || TordaTiaDriver.getSettings().isCreditCard() || TordaTiaDriver.getSettings().isBonus() || TordaTiaDriver.getSettings().isNonCash())) {
      int currentOrderPayment = order.getPaymentType();
      if (!TordaTiaDriver.getSettings().isCash() && currentOrderPayment == 0) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current payment: cash");
        return false;
      } else if (!TordaTiaDriver.getSettings().isCreditCard() && currentOrderPayment == 1) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current payment: credit card");
        return false;
      } else if (!TordaTiaDriver.getSettings().isBonus() && currentOrderPayment == 2) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current payment: bonus");
        return false;
      } else if (!TordaTiaDriver.getSettings().isNonCash() && currentOrderPayment == 3) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current payment: non-cash");
        return false;
      }
    }
    return true;
  }
  /**
   * Passes when the filter is off, when no start sector is selected, or when the order has no
   * start sector (id 0). Otherwise a selected sector with the order's id is required; an
   * unselected sector with that id does not count.
   */
  private boolean matchesStartSectors(FreeOrder order) {
    int countSelectedStart = 0;
    for(int i = 0; i < TordaTiaDriver.getSettings().getStartSectors().size(); i++){
      if(TordaTiaDriver.getSettings().getStartSectors().get(i).isSelected()) countSelectedStart++;
    }
    if( TordaTiaDriver.getSettings().isStartSectorEnabled() &&  countSelectedStart > 0 && order.getStartSectorId() != 0) {
      boolean hasMatchInStartSectors = false;
      for (int i = 0; i < TordaTiaDriver.getSettings().getStartSectors().size(); i++) {
        if (TordaTiaDriver.getSettings().getStartSectors().get(i).getId() == order.getStartSectorId() && TordaTiaDriver.getSettings().getStartSectors().get(i).isSelected()) {
          hasMatchInStartSectors = true;
          break;
        }
      }
      if (!hasMatchInStartSectors) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current start sectors");
        return false;
      }
      return true;
    }
    return true;
  }
  /**
   * Same rule as matchesStartSectors, applied to the end sector list and the order's end sector
   * id.
   */
  private boolean matchesEndSectors(FreeOrder order){
    int countSelectedEnd = 0;
    for(int i = 0; i < TordaTiaDriver.getSettings().getEndSectors().size(); i++){
      if(TordaTiaDriver.getSettings().getEndSectors().get(i).isSelected()) countSelectedEnd++;
    }
    if(TordaTiaDriver.getSettings().isEndSectorEnabled() && countSelectedEnd > 0 && order.getEndSectorId() != 0) {
      boolean hasMatchInEndSectors = false;
      for (int i = 0; i < TordaTiaDriver.getSettings().getEndSectors().size(); i++) {
        if (TordaTiaDriver.getSettings().getEndSectors().get(i).getId() == order.getEndSectorId() && TordaTiaDriver.getSettings().getEndSectors().get(i).isSelected()) {
          hasMatchInEndSectors = true;
          break;
        }
      }
      if (!hasMatchInEndSectors) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match current end sectors");
        return false;
      }
      return true;
    }
    return true;
  }
  /**
   * Each setting is a minimum the order must reach. With priceMin 100 and an in-city price of 90,
   * the order is rejected; an equal value passes.
   */
  private boolean matchesCityTariff(FreeOrder order){
    if(TordaTiaDriver.getSettings().isPriceEnabled()) {
      if (TordaTiaDriver.getSettings().getPriceMin() > order.getPriceInCity()) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match minimum price in city");
        return false;
      }
      if (TordaTiaDriver.getSettings().getKmIncluded() > order.getDistanceInCity()) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match minimum distance in city");
        return false;
      }
      if (TordaTiaDriver.getSettings().getPricePerKmIn() > order.getPricePerKmInCity()) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match price per km in city");
        return false;
      }
      if (TordaTiaDriver.getSettings().getPricePerKmOut() > order.getPricePerKmOutOfCity()) {
        Log.d("ServiceFreeOrders", "ORDER id = " + order.getId() + " does not match price per km out of city");
        return false;
      }
    }
    return true;
  }

  /**
   * Runs for the service's lifetime, from registration in onCreate to unregistration in onDestroy.
   */
  private class OrderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent == null) return;
      if(intent.getExtras() == null) return;
      try {
        String action = intent.getStringExtra("ORDERS_DATA");
        String orderId = intent.getStringExtra("id");
        // The "data" extra is read for every action but used only by "add".
        FreeOrder order = (FreeOrder) intent.getExtras().getSerializable("data");
        // A missing action string makes the switch throw, and a non-numeric id makes parseInt
        // throw; both reach the catch below, which only logs them. Unknown actions fall through
        // and change nothing.
        switch (action){
          case "lock":
            lock();
            break;
          case "unlock":
            unlock();
            break;
          case "clear":
            clear();
            break;
          case "remove":
            if(orderId != null) removeOrder(Integer.parseInt(orderId));
            break;
          case "add":
            if(orderId != null && order != null) addOrder(Integer.parseInt(orderId), order);
            break;
        }
      }
      catch (Exception ex) {
        Log.e("ServiceFreeOrders", ex.toString());
      }
    }
  }
}
