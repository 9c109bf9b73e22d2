/*
 * Shows the map screen: an osmdroid MapView with the current position, routes fetched from an OSRM
 * server, spoken turn prompts, and optional layers for nearby drivers, a radius circle and zones,
 * plus address search and offline tile download. Most input arrives through broadcasts registered
 * in onStart: GPS_DATA moves the position and refetches the route, ROAD_DATA sets an order's
 * points, CLEAR_ROUTE drops the route and DOWNLOAD_MAP caches tiles. A route request flows through
 * fetchRoute, RouteTask, drawRoutes and highlightRoute, which draws the steps and rotates the map,
 * and then playVoiceAnnouncements sends SOUND broadcasts. The fields destinationPoint, waypoints,
 * routes, routeOverlays and selectedRouteIndex are shared by all these paths. initViews must run
 * first because it creates the map, the overlays and the via-point list, and a background thread
 * polls driver locations every 10 seconds until onDestroy.
 */
package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.adapter.SearchResultAdapter;
import com.tordatia.fastaxidriver.callbacks.AlertListener;
import com.tordatia.fastaxidriver.callbacks.PositionListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.models.DriverLocation;
import com.tordatia.fastaxidriver.models.LookupEntry;
import com.tordatia.fastaxidriver.models.MapLabelOverlay;
import com.tordatia.fastaxidriver.models.SearchResultItem;
import com.tordatia.fastaxidriver.parser.AddressParser;
import com.tordatia.fastaxidriver.parser.DriverLocationsParser;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.storage.DriverUtils;
import com.tordatia.fastaxidriver.storage.PreferencesStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.osmdroid.bonuspack.overlays.GroundOverlay;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.bonuspack.routing.RoadNode;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Implements MapEventsReceiver so that the MapEventsOverlay added in initMap can pass taps and
 * long presses on the map to this fragment.
 */
public class MapFragment extends Fragment implements MapEventsReceiver {
    /**
     * Each receiver field stays null until onStart registers it and goes back to null in
     * onDestroy, so a repeated onStart never registers the same kind twice.
     */
    private ClearRouteReceiver clearRouteReceiver = null;
    private MapView mapView = null;
    /**
     * Set to false by a GPS_DATA broadcast whose flag is false. That also switches the location
     * overlay off, so fetchRoute then starts from currentLocation instead of the tracked point.
     */
    private boolean gpsEnabled = false;
    /**
     * Latest values parsed from GPS_DATA broadcasts or read from ServiceGpsData in initViews. A
     * missing extra leaves the previous value, and a latitude or longitude of 0 counts as no
     * position in drawRadiusOverlay.
     */
    private double gpsLatitude, gpsLongitude, gpsBearing, gpsSpeed, gpsAccuracy;
    /**
     * Position of the last handled broadcast. A GPS_DATA broadcast with the same coordinates is
     * skipped, so routes are requested again only when the position actually changes.
     */
    private double lastLatitude, lastLongitude;
    private DirectedLocationOverlay locationOverlay;
    private ImageButton centerMapButton;
    private IMapController mapController;
    /**
     * When true, every new position recentres the map. It starts on and is flipped by the centre
     * button.
     */
    private boolean autoCenter = true;

    /**
     * Holds one marker per step of the highlighted route. It is created once in initViews and
     * later emptied, never replaced, whenever the route changes.
     */
    private FolderOverlay routeStepsOverlay;
    /**
     * Polylines now on the map, index-aligned with routes, so that highlightRoute can pair
     * routes[i] with routeOverlays[i]; null when no route is drawn.
     */
    private Polyline[] routeOverlays;
    private Road[] routes;
    /**
     * Via points between the start and destinationPoint, in driving order. RoadDataReceiver fills
     * it, and every new destination chosen by hand clears it.
     */
    private ArrayList<GeoPoint> waypoints;
    /**
     * currentLocation is set only in initViews and serves as the start when the location overlay
     * is off. selectedPoint is the chosen search result, waiting for confirmDestination.
     */
    private GeoPoint currentLocation, destinationPoint, selectedPoint;
    /**
     * Index of the route the user tapped. drawRoutes resets it to 0 when a new result has fewer
     * routes.
     */
    private int selectedRouteIndex;

    private DownloadMapReceiver downloadReceiver;

    /**
     * Layer flags copied from the city settings in initViews and saved back by the toggle methods.
     */
    private boolean driversEnabled = false;
    private boolean radiusEnabled = false;
    private boolean zonesEnabled = false;

    /**
     * Filled by driverCallback while DriverPollTask parses a response, then read by drawDrivers to
     * place markers.
     */
    private ArrayList<DriverLocation> driverLocations = new ArrayList<>();
    /**
     * Backing list of addressAdapter; addressCallback replaces its contents with each search
     * response.
     */
    private ArrayList<SearchResultItem> addressResults = new ArrayList<>();
    private ImageButton toggleDriversButton, toggleRadiusButton, toggleZonesButton;
    private Button submitAddressButton;
    private EditText addressEditText;

    private CacheManager cacheManager;
    private ListView addressListView;
    private SearchResultAdapter addressAdapter;
    private InputMethodManager inputMethodManager;
    /**
     * Overlay lists kept so they can be removed later; null means no overlay of that kind is on
     * the map.
     */
    private ArrayList<Polygon> zonePolygons;
    private ArrayList<MapLabelOverlay> driverMarkers;
    private Polygon radiusOverlay;
    private ArrayList<GroundOverlay> zoneLabels;
    /**
     * Routes of the last accepted result. RouteTask uses them to reject small reroutes, and
     * playVoiceAnnouncements compares node counts with them to decide whether to speak.
     */
    private Road[] previousRoutes;
    /**
     * Set in onDestroy to end the loop in startDriverPolling.
     */
    private boolean destroyed = false;
    /**
     * Guards startDriverPolling so that only one polling thread runs per fragment instance, even
     * if initViews runs again.
     */
    private boolean threadStarted = false;
    /**
     * Set when announcements are sent and cleared by a timer thread 10 seconds after each accepted
     * route. While it is set, new routes are drawn but not spoken.
     */
    private boolean announcementPending = false;

    private GpsDataReceiver gpsReceiver = null;
    private RoadDataReceiver roadReceiver = null;

    private static final String TAG = "FragmentMap";

    @Override
    public boolean longPressHelper(final GeoPoint gp) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        TextView myMsg = new TextView(getContext());
        myMsg.setPadding(10, 10, 10, 10);
        myMsg.setGravity(Gravity.CENTER);
        // The title is a TextView whose whole text carries a bold font span loaded from the
        // assets, so the dialog title uses the bundled font at 22sp.
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.drawRoute));
        ssBuilder.setSpan(typefaceSpan, 0, getString(R.string.drawRoute).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMsg.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        myMsg.setTextSize(22);

        alertDialogBuilder.setCustomTitle(myMsg);
        alertDialogBuilder.setMessage(getString(R.string.drawRouteToPointQ));
        alertDialogBuilder.setPositiveButton(R.string.drawRoute, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Via points from an order are dropped as well, so the new route goes straight
                // from the start to the pressed point.
                destinationPoint = null;
                waypoints.clear();

                // Clear road overlays
                if (routeStepsOverlay != null && routeStepsOverlay.getItems() != null) {
                    routeStepsOverlay.getItems().clear();
                }

                List<Overlay> overlays = mapView.getOverlays();
                if (routeOverlays != null) {
                    // Removes every polyline of the old route. routeOverlays is nulled so that
                    // drawRoutes and highlightRoute never touch overlays that are no longer on the
                    // map.
                    overlays.removeAll(Arrays.asList(routeOverlays));
                    routeOverlays = null;
                }
                mapView.invalidate();

                // A copy of the pressed point becomes the destination, and fetchRoute then
                // requests a route from the current start.
                destinationPoint = new GeoPoint(gp.getLatitude(), gp.getLongitude());
                fetchRoute();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.close,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The message and button views of an AlertDialog exist only after show(), so sizes and
        // colours are applied here. button1 is the positive button, button2 the negative one, and
        // button3 the neutral button, which this dialog hides.
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(18);
        Button b1 = (Button) alertDialog.findViewById(android.R.id.button1);
        b1.setTextSize(18);
        b1.setTransformationMethod(null);
        b1.setTextColor(getResources().getColor(R.color.colorRed));
        Button b2 = (Button) alertDialog.findViewById(android.R.id.button2);
        b2.setTextSize(18);
        b2.setTransformationMethod(null);
        Button b3 = (Button) alertDialog.findViewById(android.R.id.button3);
        b3.setTextSize(18);
        b3.setVisibility(View.GONE);

        return false;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint gp) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TordaTiaDriver.setOrdersLoaded(true);

        // Only inflates here. initViews later finds its views through getActivity(), which works
        // once this layout has been attached to the activity.
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All map and widget setup happens here rather than in onCreateView, because initViews
        // looks views up with getActivity().findViewById.
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Receivers are registered with TordaTiaDriver.BROADCAST_PERMISSION, so only senders
        // holding that permission reach them. They stay registered from the first onStart through
        // any onStop until onDestroy.
        if (gpsReceiver == null) {
            gpsReceiver = new GpsDataReceiver();
            getActivity().registerReceiver(gpsReceiver, new IntentFilter("GPS_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }

        if (roadReceiver == null) {
            roadReceiver = new RoadDataReceiver();
            getActivity().registerReceiver(roadReceiver, new IntentFilter("ROAD_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }

        if (clearRouteReceiver == null) {
            clearRouteReceiver = new ClearRouteReceiver();
            getActivity().registerReceiver(clearRouteReceiver, new IntentFilter("CLEAR_ROUTE"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }

        if (downloadReceiver == null) {
            downloadReceiver = new DownloadMapReceiver();
            getActivity().registerReceiver(downloadReceiver, new IntentFilter("DOWNLOAD_MAP"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        // Set first so the polling thread stops at its next check, at most about 10 seconds later.
        destroyed = true;

        if (gpsReceiver != null) {
            // Each receiver is nulled after unregistering, so a later onStart would create and
            // register a fresh one.
            getActivity().unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }

        if (roadReceiver != null) {
            getActivity().unregisterReceiver(roadReceiver);
            roadReceiver = null;
        }

        if (clearRouteReceiver != null) {
            getActivity().unregisterReceiver(clearRouteReceiver);
            clearRouteReceiver = null;
        }

        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (mapView != null && mapController != null) {
                if (ServiceGpsData.getLatitude() != 0.0 || ServiceGpsData.getLongitude() != 0.0) {
                    // Set map center
                    GeoPoint centerPoint = new GeoPoint(ServiceGpsData.getLatitude(), ServiceGpsData.getLongitude());
                    mapController.setCenter(centerPoint);
                    mapView.invalidate();
                    // Only the arrow and the centre move here; tracking state and route are left
                    // to the next GPS_DATA broadcast.
                    locationOverlay.setLocation(centerPoint);
                }
            }
        }
    }

    /**
     * Applies each GPS_DATA broadcast: it parses the string extras and moves the location overlay,
     * and when the position changed it recentres, requests a new route and redraws the radius.
     * Broadcasts are ignored unless tab 1 is current, and any parse error is caught and printed.
     */
    private class GpsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TordaTiaDriver.getCurrentTab() != 1) return;

            try {
                float bearingFloat;

                // Every value arrives as a string extra. A missing one leaves its field unchanged,
                // except the enabled flag, which then falls back to ServiceGpsData, and the
                // bearing, which becomes 0.
                String _gpsEnabled = intent.getStringExtra("gpsEnabled");
                String _latitude = intent.getStringExtra("latitude");
                String _longitude = intent.getStringExtra("longitude");
                String _bearing = intent.getStringExtra("bearing");
                String _speed = intent.getStringExtra("speed");
                String _accuracy = intent.getStringExtra("accuracy");
                if (_gpsEnabled != null) {
                    gpsEnabled = Boolean.parseBoolean(_gpsEnabled);
                } else {
                    gpsEnabled = ServiceGpsData.isEnabled();
                }
                if (_latitude != null) {
                    gpsLatitude = Double.parseDouble(_latitude);
                }
                if (_longitude != null) {
                    gpsLongitude = Double.parseDouble(_longitude);
                }
                if (_bearing != null) {
                    gpsBearing = Double.parseDouble(_bearing);
                    bearingFloat = (float) gpsBearing;
                } else {
                    // A bearing of 0 means "no bearing" in the check below, so a missing extra
                    // never turns the arrow.
                    bearingFloat = 0;
                }
                if (_speed != null) {
                    gpsSpeed = Double.parseDouble(_speed);
                }
                if (_accuracy != null) {
                    gpsAccuracy = Double.parseDouble(_accuracy);
                }
                // Update views
                if (!gpsEnabled) {
                    // With GPS off the overlay stops tracking, and fetchRoute then uses
                    // currentLocation as its start.
                    locationOverlay.setEnabled(false); // Disable tracking
                } else {
                    if (gpsLatitude != lastLatitude || gpsLongitude != lastLongitude) {
                        // Current position
                        GeoPoint startPoint = new GeoPoint(gpsLatitude, gpsLongitude);
                        // The first position after tracking was off turns the overlay on and
                        // animates the map there once; later positions only move the arrow.
                        if (!locationOverlay.isEnabled()) {
                            locationOverlay.setEnabled(true); // Enable tracking if GPS data received
                            mapView.getController().animateTo(startPoint);
                        }
                        locationOverlay.setLocation(startPoint);
                        // The accuracy is cast to int for the overlay's accuracy circle, so 12.7
                        // becomes 12.
                        locationOverlay.setAccuracy((int) gpsAccuracy);
                        // Below a speed of 0.1 the bearing is not applied, so the arrow keeps its
                        // last direction while standing still.
                        if (gpsSpeed >= 0.1 && bearingFloat != 0.0f) {
                            locationOverlay.setBearing(bearingFloat);
                        }
                        // Move map if auto center is on
                        if (autoCenter) {
                            // With auto centre on the map follows every new position; when it is
                            // off, only the arrow moves.
                            mapController.setCenter(startPoint);
                            mapView.invalidate();
                        }
                        // Save current position
                        lastLatitude = gpsLatitude;
                        // The position is saved before fetchRoute and drawRadiusOverlay run, so a
                        // repeated broadcast with the same coordinates is skipped. Each real move
                        // sends a fresh route request to the server.
                        lastLongitude = gpsLongitude;
                        // Fetch the route
                        fetchRoute();
                        // Draw radius overlay
                        drawRadiusOverlay();
                    }
                }
            } catch (Exception e) {
                // Any failure, for example a non-numeric extra, is printed, and the rest of the
                // broadcast is not applied.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the map, the address search and the buttons, restores the layer toggles from the
     * city settings, shows the service's last position, and starts the first route, radius and
     * zone drawing. Order matters here: initMap creates mapView and locationOverlay, which the
     * position block uses, and waypoints and routeStepsOverlay must exist before fetchRoute and
     * drawRoutes run.
     */
    private void initViews() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Initialize map
        initMap();
        // Setup address autocomplete
        initAddressSearch();
        // Center Map Button
        centerMapButton = (ImageButton) getActivity().findViewById(R.id.centerMapButton);
        // Alpha 170 of 255 makes the map buttons partly see-through over the map.
        centerMapButton.getBackground().setAlpha(170);
        centerMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoCenter();
            }
        });
        // Voice Input Button
        ImageButton voiceInputButton = (ImageButton) getActivity().findViewById(R.id.voiceInputButton);
        voiceInputButton.getBackground().setAlpha(170);
        // Check if voice recognition is present
        PackageManager pm = getActivity().getPackageManager();
        // Hides the voice button when no installed activity handles speech recognition, because
        // starting the intent would then find no target.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0)
        {
            voiceInputButton.setVisibility(View.GONE);
        }
        voiceInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });

        // Clear Route Button
        ImageButton clearRouteButton = (ImageButton) getActivity().findViewById(R.id.clearRouteButton);
        clearRouteButton.getBackground().setAlpha(170);
        clearRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearRouteDialog();
            }
        });

        // Clear Address Field
        ImageButton clearAddressButton = (ImageButton) getActivity().findViewById(R.id.clearAddressButton);
        clearAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAddressField();
            }
        });

        // Toggle Drivers Button
        toggleDriversButton = (ImageButton) getActivity().findViewById(R.id.toggleDriversButton);
        toggleDriversButton.getBackground().setAlpha(170);
        toggleDriversButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrivers();
            }
        });
        // Set it to right position
        if (TordaTiaDriver.getCityInfo().isDriversVisible()) {
            driversEnabled = true;
            toggleDriversButton.setBackgroundResource(R.drawable.background_round_green);
        }

        // Toggle Zones Button
        toggleZonesButton = (ImageButton) getActivity().findViewById(R.id.toggleZonesButton);
        toggleZonesButton.getBackground().setAlpha(170);
        toggleZonesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleZones();
            }
        });
        // Set it to right position
        if (TordaTiaDriver.getCityInfo().isZonesEnabled() && TordaTiaDriver.getCityInfo().isZonesVisible()) {
            zonesEnabled = true;
            toggleZonesButton.setBackgroundResource(R.drawable.background_round_green);
        }

        // Toggle Radius Button
        toggleRadiusButton = (ImageButton) getActivity().findViewById(R.id.toggleRadiusButton);
        toggleRadiusButton.getBackground().setAlpha(170);
        toggleRadiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRadius();
            }
        });
        // Set it to right position
        if (TordaTiaDriver.getCityInfo().isRadiusEnabled()) {
            // The circle itself is drawn by drawRadiusOverlay further down, and only once a
            // position is known.
            radiusEnabled = true;
            toggleRadiusButton.setBackgroundResource(R.drawable.background_round_green);
        }

        // Update location if GPS is available
        gpsEnabled = ServiceGpsData.isEnabled();
        gpsLatitude = ServiceGpsData.getLatitude();
        gpsLongitude = ServiceGpsData.getLongitude();
        gpsSpeed = ServiceGpsData.getSpeed();
        gpsBearing = ServiceGpsData.getBearing();
        float bearingFloat = (float) gpsBearing;
        // Update location
        if (gpsEnabled && gpsLatitude != 0 && gpsLongitude != 0) {
            // Current position
            currentLocation = new GeoPoint(ServiceGpsData.getLatitude(), ServiceGpsData.getLongitude());
            // A position counts here only when GPS is on and both coordinates are non-zero. The
            // point is kept as currentLocation, the start fetchRoute uses when tracking is off.
            if (!locationOverlay.isEnabled()) {
                locationOverlay.setEnabled(true); // Enable tracking if GPS data received
                mapView.getController().animateTo(currentLocation);
            }
            locationOverlay.setLocation(currentLocation);
            locationOverlay.setAccuracy((int) gpsAccuracy);
            if (gpsSpeed >= 0.1 && bearingFloat != 0.0f) {
                locationOverlay.setBearing(bearingFloat);
            }
            // Move map if auto center is on
            if (autoCenter) {
                mapController.setCenter(currentLocation);
                mapView.invalidate();
            }
        }

        // Created before fetchRoute, which copies these points into every route request.
        waypoints = new ArrayList<>();

        // All step markers share one folder overlay, so clearing its items removes every step
        // marker at once.
        routeStepsOverlay = new FolderOverlay();
        routeStepsOverlay.setName("Route Steps");
        mapView.getOverlays().add(routeStepsOverlay);

        // Fetch the route
        fetchRoute();

        // Draw radius overlay
        drawRadiusOverlay();

        // Draw zones if needed
        drawZones();

        // Start thread for driver locations polling
        if (!threadStarted) {
            // threadStarted stops a second initViews call from starting another polling thread.
            startDriverPolling();
            threadStarted = true;
        }
    }

    /*
    * Resize list view to fit all its items
    */
    private static void setListViewHeight(ListView listView) {
        // Get list adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int adapterCount = listAdapter.getCount();
        // Measure child views and add
        for (int i = 0; i < adapterCount; i++) {
            // Each item view is built fresh by the adapter, without a recycled view, just to be
            // measured.
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each item reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // Update list height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapterCount - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Receives parsed driver positions from DriverLocationsParser. clear starts a new batch and
     * addLocation appends one driver, so after a poll driverLocations holds only the latest batch.
     */
    private final PositionListener driverCallback = new PositionListener() {
        @Override
        public void clear() {
            driverLocations.clear();
        }

        @Override
        public void addLocation(int id, int status, double latitude, double longitude) {
            // Add new driver location
            driverLocations.add(new DriverLocation(id, status, latitude, longitude));
        }
    };

    // Fetch search results
    private final AlertListener addressCallback = new AlertListener() {
        @Override
        public void clear() {
            addressResults.clear();
        }

        @Override
        public void addItem(String text, String number, String city, String area, double latitude, double longitude, int level) {
            // Add new address result
            addressResults.add(new SearchResultItem(text, number, city, area, latitude, longitude, level));
        }

        // Runs after AddressParser has refilled addressResults. The adapter is refreshed, then the
        // list is shown at half alpha and sized to fit every result, or hidden when the search
        // found nothing.
        @Override
        public void onComplete() {
            // Update list View
            addressAdapter.notifyDataSetChanged();
            try {
                if (addressListView.getVisibility() == View.VISIBLE) {
                    // A list that is already visible must be laid out again so it picks up the new
                    // item count.
                    addressListView.requestLayout();
                }
                if (!addressResults.isEmpty()) {
                    // Show list view
                    addressListView.setVisibility(View.VISIBLE);
                    addressListView.getBackground().setAlpha(128);
                    setListViewHeight(addressListView);
                } else {
                    addressListView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Configures the osmdroid tile cache from the city's cache size and creates the map with
     * Mapnik tiles at zoom 17. Overlays are added in a fixed order: rotation gestures, the
     * location arrow, then the tap receiver. drawRoutes later inserts route lines at index 1,
     * between the rotation overlay and the arrow.
     */
    private void initMap() {
        // Set/check map cache size
        long cacheSize = TordaTiaDriver.getCityInfo().getMapCacheSize() * 1024 * 1024;
        Configuration.getInstance().setTileFileSystemCacheTrimBytes((long) (cacheSize * 0.9));
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(cacheSize);
        Configuration.getInstance().setDebugMode(false);
        Configuration.getInstance().setMapViewHardwareAccelerated(true);

        mapView = (MapView) getActivity().findViewById(R.id.map);
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        mapController = mapView.getController();
        mapController.setZoom(17.0);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setFlingEnabled(false);
        mapView.setHorizontalMapRepetitionEnabled(false);
        mapView.setVerticalMapRepetitionEnabled(false);
        RotationGestureOverlay extraOverlay = new RotationGestureOverlay(mapView);
        extraOverlay.setEnabled(true);
        mapView.getOverlays().add(extraOverlay);
        // Create current location overlay
        locationOverlay = new DirectedLocationOverlay(getContext());
        mapView.getOverlays().add(locationOverlay);
        // Add tap and long tap actions
        MapEventsOverlay events = new MapEventsOverlay(this);
        mapView.getOverlays().add(events);
        // Set map center
        if (ServiceGpsData.getLatitude() != 0.0 || ServiceGpsData.getLongitude() != 0.0) {
            // Set map center
            GeoPoint centerPoint = new GeoPoint(ServiceGpsData.getLatitude(), ServiceGpsData.getLongitude());
            // Centres on the service's last position if it has one; otherwise the map keeps its
            // initial centre until GPS data arrives.
            mapController.setCenter(centerPoint);
        }
        mapView.invalidate();
    }

    /**
     * Wires the address box, the submit button and the result list. Every non-empty text change
     * starts a server search, a tap on a result goes to onAddressSelected, and the submit button
     * routes to the chosen result. A layout listener keeps the submit button hidden while the list
     * is showing.
     */
    private void initAddressSearch() {
        addressEditText = (EditText) getActivity().findViewById(R.id.addressEt);
        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Empty text, such as after clearAddressField, starts no search and leaves the
                // previous results as they were.
                if (!query.isEmpty()) {
                    searchAddress(query);
                }
            }
        });

        submitAddressButton = (Button) getActivity().findViewById(R.id.submitAddressButton);
        submitAddressButton.setVisibility(View.VISIBLE);
        // A null transformation method shows the label as written instead of in the theme's
        // capitals.
        submitAddressButton.setTransformationMethod(null);
        submitAddressButton.getBackground().setAlpha(128);
        submitAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDestination();
            }
        });

        addressListView = (ListView) getActivity().findViewById(R.id.addressLv);
        addressListView.setVisibility(View.GONE);
        // Add a tag to the list
        addressListView.setTag(addressListView.getVisibility());
        ViewTreeObserver vto = addressListView.getViewTreeObserver();
        // Runs after every layout pass, so the submit button always follows the visibility the
        // list just got from addressCallback or onAddressSelected.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Hide submit button while results list is shown
                if (addressListView.getVisibility() == View.VISIBLE) {
                    submitAddressButton.setVisibility(View.GONE);
                } else {
                    submitAddressButton.setVisibility(View.VISIBLE);
                }
            }
        });

        if (addressListView != null) {
            addressAdapter = new SearchResultAdapter(getContext(), addressResults);
            addressListView.setAdapter(addressAdapter);
        }
        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAddressSelected(position);
            }
        });
    }

    /**
     * Address selected
     */
    private void onAddressSelected(int position) {
        if (!addressResults.isEmpty()) {
            // Get address text
            String address = addressResults.get(position).getText();
            // Get address coordinates
            double latitude = addressResults.get(position).getLatitude();
            double longitude = addressResults.get(position).getLongitude();
            // Get address level
            int level = addressResults.get(position).getType();
            // 0 - if it's a type
            if (level == 0) {
                // If we click on type, then add a space char after that type
                address += " ";
                // For example, choosing a type entry "street" sets the text to "street " with the
                // cursor after the space, and that text change starts another search.
                addressEditText.setText(address);
                addressEditText.setSelection(addressEditText.getText().length());
            } else {
                if (latitude != 0.0 && longitude != 0.0) {
                    if (level > 0) {
                        // Hide results list and keyboard
                        addressListView.setVisibility(View.GONE);
                        // Remove focus
                        addressEditText.setFocusableInTouchMode(false);
                        // Toggling focusability off and on and then clearing focus takes focus out
                        // of the box before the keyboard is hidden below.
                        addressEditText.setFocusable(false);
                        addressEditText.setFocusableInTouchMode(true);
                        addressEditText.setFocusable(true);
                        addressEditText.clearFocus();
                        // Place text to EditText
                        addressEditText.setText(address);
                        addressEditText.setSelection(address.length());
                        inputMethodManager.hideSoftInputFromWindow(addressEditText.getWindowToken(), 0);
                        // Proceed with points
                        selectedPoint = new GeoPoint(latitude, longitude);
                        // Move map
                        mapController.setCenter(selectedPoint);
                        mapView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Confirm selected destination after clicking button
     */
    private void confirmDestination() {
        if (selectedPoint == null) return;
        destinationPoint = null;
        waypoints.clear();

        // Clear road overlays
        if (routeStepsOverlay != null && routeStepsOverlay.getItems() != null) {
            routeStepsOverlay.getItems().clear();
        }
        List<Overlay> overlays = mapView.getOverlays();
        if (routeOverlays != null) {
            overlays.removeAll(Arrays.asList(routeOverlays));
            routeOverlays = null;
        }
        mapView.invalidate();
        destinationPoint = new GeoPoint(selectedPoint.getLatitude(), selectedPoint.getLongitude());
        fetchRoute();
    }

    /**
     * A Task to fetch a route
     */
    private void fetchRoute() {
        GeoPoint finalPoint;
        GeoPoint startPoint;
        // If GPS available and tracking enabled - set start point to current location, else - to previous one
        if (locationOverlay.isEnabled() && locationOverlay.getLocation() != null) {
            startPoint = locationOverlay.getLocation();
        } else {
            if (currentLocation != null) {
                startPoint = currentLocation;
            } else {
                // No start point - exit
                startPoint = null;
            }
        }

        // No destination point - exit
        if (startPoint == null || destinationPoint == null) {
            routes = null;
            drawRoutes(routes);
            return;
        }

        // Prepare a list of points, including start point and possible via points
        final ArrayList<GeoPoint> waylist = new ArrayList<>(2);
        waylist.add(startPoint);
        waylist.addAll(waypoints);
        // Set final point
        finalPoint = destinationPoint;
        waylist.add(finalPoint);
        // Executor may reject the task
        try {
            // Above Honeycomb the task runs on BackgroundTask.THREAD_POOL_EXECUTOR so route
            // requests can run alongside other tasks. A rejected task is logged and that request
            // is dropped until the next position change asks again.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new RouteTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, waylist);
            } else {
                new RouteTask().execute(waylist);
            }
        } catch (RejectedExecutionException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Turns a ROAD_DATA broadcast into a destination with via points. Up to five coordinate pairs
     * arrive as string extras, in the order From, To, To2, To3, To4, and a missing or empty extra
     * counts as 0. The last pair with both values non-zero becomes destinationPoint, every earlier
     * pair becomes a via point in order, and fetchRoute requests the route.
     */
    private class RoadDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            double latFrom, latTo, latTo2, latTo3, latTo4;
            double lonFrom, lonTo, lonTo2, lonTo3, lonTo4;
            String _latFrom = intent.getStringExtra("latFrom");
            String _lonFrom = intent.getStringExtra("lonFrom");
            String _latTo = intent.getStringExtra("latTo");
            String _lonTo = intent.getStringExtra("lonTo");
            String _latTo2 = intent.getStringExtra("latTo2");
            String _lonTo2 = intent.getStringExtra("lonTo2");
            String _latTo3 = intent.getStringExtra("latTo3");
            String _lonTo3 = intent.getStringExtra("lonTo3");
            String _latTo4 = intent.getStringExtra("latTo4");
            String _lonTo4 = intent.getStringExtra("lonTo4");

            if (_latFrom != null && !_latFrom.isEmpty()) {
                latFrom = Double.parseDouble(_latFrom);
            } else {
                latFrom = 0;
            }
            if (_lonFrom != null && !_lonFrom.isEmpty()) {
                lonFrom = Double.parseDouble(_lonFrom);
            } else {
                lonFrom = 0;
            }
            if (_latTo != null && !_latTo.isEmpty()) {
                latTo = Double.parseDouble(_latTo);
            } else {
                latTo = 0;
            }
            if (_lonTo != null && !_lonTo.isEmpty()) {
                lonTo = Double.parseDouble(_lonTo);
            } else {
                lonTo = 0;
            }
            if (_latTo2 != null && !_latTo2.isEmpty()) {
                latTo2 = Double.parseDouble(_latTo2);
            } else {
                latTo2 = 0;
            }
            if (_lonTo2 != null && !_lonTo2.isEmpty()) {
                lonTo2 = Double.parseDouble(_lonTo2);
            } else {
                lonTo2 = 0;
            }
            if (_latTo3 != null && !_latTo3.isEmpty()) {
                latTo3 = Double.parseDouble(_latTo3);
            } else {
                latTo3 = 0;
            }
            if (_lonTo3 != null && !_lonTo3.isEmpty()) {
                lonTo3 = Double.parseDouble(_lonTo3);
            } else {
                lonTo3 = 0;
            }
            if (_latTo4 != null && !_latTo4.isEmpty()) {
                latTo4 = Double.parseDouble(_latTo4);
            } else {
                latTo4 = 0;
            }
            if (_lonTo4 != null && !_lonTo4.isEmpty()) {
                lonTo4 = Double.parseDouble(_lonTo4);
            } else {
                lonTo4 = 0;
            }

            // A new order's points replace the shown route's ones
            waypoints.clear();
            // For example, if From, To and To2 are filled and To3 and To4 are empty, the
            // destination is To2 and the via points are From and To. If every pair is zero,
            // waypoints stays empty, destinationPoint keeps its old value and no request is made.
            if (latTo4 != 0.0 && lonTo4 != 0.0) {
                destinationPoint = new GeoPoint(latTo4, lonTo4);
                waypoints.add(new GeoPoint(latFrom, lonFrom));
                waypoints.add(new GeoPoint(latTo, lonTo));
                waypoints.add(new GeoPoint(latTo2, lonTo2));
                waypoints.add(new GeoPoint(latTo3, lonTo3));
                fetchRoute();
            } else {
                if (latTo3 != 0.0 && lonTo3 != 0.0) {
                    destinationPoint = new GeoPoint(latTo3, lonTo3);
                    waypoints.add(new GeoPoint(latFrom, lonFrom));
                    waypoints.add(new GeoPoint(latTo, lonTo));
                    waypoints.add(new GeoPoint(latTo2, lonTo2));
                    fetchRoute();
                } else {
                    if (latTo2 != 0.0 && lonTo2 != 0.0) {
                        destinationPoint = new GeoPoint(latTo2, lonTo2);
                        waypoints.add(new GeoPoint(latFrom, lonFrom));
                        waypoints.add(new GeoPoint(latTo, lonTo));
                        fetchRoute();
                    } else {
                        if (latTo != 0.0 && lonTo != 0.0) {
                            destinationPoint = new GeoPoint(latTo, lonTo);
                            waypoints.add(new GeoPoint(latFrom, lonFrom));
                            fetchRoute();
                        } else {
                            if (latFrom != 0.0 && lonFrom != 0.0) {
                                destinationPoint = new GeoPoint(latFrom, lonFrom);
                                fetchRoute();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles CLEAR_ROUTE, which playVoiceAnnouncements also sends when the last step is 20 meters
     * or less. It drops the destination, the via points, the step markers and the route lines.
     * With destinationPoint null, later GPS updates call fetchRoute, which then only clears the
     * drawing instead of requesting a route.
     */
    private class ClearRouteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                destinationPoint = null;
                waypoints.clear();

                // Clear road overlays
                if (routeStepsOverlay != null && routeStepsOverlay.getItems() != null) {
                    routeStepsOverlay.getItems().clear();
                }

                List<Overlay> overlays = mapView.getOverlays();
                if (routeOverlays != null) {
                    overlays.removeAll(Arrays.asList(routeOverlays));
                    routeOverlays = null;
                }
                mapView.invalidate();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Fetches routes for a point list off the main thread and draws an accepted result. Requests
     * go to the OSRM route service on port 5000 of the server chosen by
     * TordaTiaDriver.getServerIndex(). onPostExecute filters out failed results and small reroutes
     * before drawing and announcing.
     */
    private class RouteTask extends BackgroundTask<Object, Void, Road[]> {
        @Override
        protected Road[] doInBackground(Object[] params) {
            return computeRoute(params);
        }

        protected Road[] computeRoute(Object... args) {
            // args[0] is the list built by fetchRoute: start, via points, destination. This local
            // list shadows the waypoints field, which is not read here.
            @SuppressWarnings("unchecked") final ArrayList<GeoPoint> waypoints = (ArrayList<GeoPoint>) args[0];
            final OSRMRoadManager osrm = new OSRMRoadManager(MapFragment.this.getContext());
            // OSRM Server address
            osrm.setService("http://" + TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()] + ":5000/route/v1/driving/");
            Road[] roads = null;
            // Retry until a route is received, three attempts at most: the next GPS update or route request asks again
            for (int attempt = 0; roads == null && attempt < 3; attempt++) {
                try {
                    roads = osrm.getRoads(waypoints);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
            return roads;
        }

        @Override
        protected void onPostExecute(Road[] result) {
            // Check if a route came with status code OK; else the shown routes stay
            if (result == null || result[0].mStatus != 0) return;
            // Ignore a new route that has one more step than the previous one and a first step shorter than 0.4
            if (previousRoutes != null) {
                // Node lengths are in kilometres, so 0.4 is 400 meters. For example, if the
                // previous route had 6 nodes and the new one has 7 with a first step of 0.3 km,
                // the result is dropped and the old route stays drawn.
                if (result[0].mNodes.size() == previousRoutes[0].mNodes.size() + 1) {
                    if (result[0].mNodes.get(0).mLength < 0.4) return;
                }
            }
            // Draw routes on map
            routes = result;
            // routes is set before drawRoutes because highlightRoute reads routes[index] to draw
            // the steps and rotate the map.
            drawRoutes(result);

            // Announcements are skipped while an earlier batch is in its 10-second pause, but the
            // route is still drawn. This runs before previousRoutes is replaced, so the new node
            // count is compared with the previous route's.
            if (!announcementPending) {
                playVoiceAnnouncements(routes[selectedRouteIndex]);
            }

            // Save current route as previous one
            previousRoutes = routes;

            // Allow announcements again after 10 sec
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each accepted route starts its own timer thread, and each one clears the
                        // flag 10 seconds after its route arrived, whether or not anything was
                        // spoken.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    }

                    announcementPending = false;
                }
            }).start();
        }
    }

    /**
     * Replaces the drawn routes. It closes open bubbles, empties the step markers, removes the old
     * polylines, then adds one polyline per route with a length and time title and a tap handler
     * that selects it. Passing null only clears. An exception is logged and leaves whatever had
     * been drawn up to that point.
     */
    private void drawRoutes(Road[] roads) {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        try {
            // Clear road overlays
            if (routeStepsOverlay != null) {
                routeStepsOverlay.getItems().clear();
            }

            List<Overlay> overlays = mapView.getOverlays();
            if (routeOverlays != null) {
                overlays.removeAll(Arrays.asList(routeOverlays));
                routeOverlays = null;
            }
            // If no routes - return
            if (roads == null) return;

            routeOverlays = new Polyline[roads.length];
            // Each polyline is inserted at index 1, above the rotation overlay and below the
            // location arrow. Later routes push earlier ones up, so routes[0] is drawn on top of
            // the alternatives.
            for (int i = 0; i < roads.length; i++) {
                // Build polyline for each route
                Polyline roadPolyline = RoadManager.buildRoadOverlay(roads[i]);
                // Save all routes in overlay array
                routeOverlays[i] = roadPolyline;
                // -1 asks bonuspack for the length and duration of the whole road rather than one
                // leg.
                String routeDistance = roads[i].getLengthDurationText(getContext(), -1);
                roadPolyline.setTitle(getString(R.string.route) + " - " + routeDistance);
                roadPolyline.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
                // Save route index as tag to Polyline
                roadPolyline.setRelatedObject(Integer.valueOf(i));
                roadPolyline.setOnClickListener(new Polyline.OnClickListener() {
                    @Override
                    public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                        // Tapping a line selects it, repaints the highlight and the steps, and
                        // opens its bubble at the tapped spot. Returning true consumes the tap.
                        selectedRouteIndex = (Integer) polyline.getRelatedObject();
                        highlightRoute(selectedRouteIndex);
                        polyline.setInfoWindowLocation(eventPos);
                        polyline.showInfoWindow();
                        return true;
                    }
                });
                // Add polyline under that marker
                overlays.add(1, roadPolyline);
            }
            // Reset index if it is out of range
            if (selectedRouteIndex >= roads.length) {
                // For example, if route 2 was selected and the new result has two routes, the
                // index falls back to 0.
                selectedRouteIndex = 0;
            }
            // Highlight selected route
            highlightRoute(selectedRouteIndex);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Shows the step markers of the chosen route and paints it 0x800000FF, while every other route
     * is painted 0x90666666, all at width 15. It then turns the map toward the route's first step.
     * It relies on routes and routeOverlays holding the same routes in the same order, as
     * drawRoutes sets them.
     */
    private void highlightRoute(int index) {
        // Show steps for that route
        drawRouteSteps(routes[index]);
        // Highlight route
        Paint p;
        for (int i = 0; i < routeOverlays.length; i++) {
            p = routeOverlays[i].getPaint();
            p.setStrokeWidth(15.0f);
            if (i == index) {
                p.setColor(0x800000FF);
            } else {
                p.setColor(0x90666666);
            }
        }
        mapView.invalidate();
        rotateMapToRoute(routes[index]);
    }

    /**
     * Puts one marker per route node into routeStepsOverlay, titled with its step number and
     * showing the instruction, the step's length and time, and a direction image. The image is
     * looked up in the direction_icons array by maneuver type; a type outside the array or mapped
     * to ic_empty leaves the marker without an image. All markers share one bubble instance.
     */
    private void drawRouteSteps(Road road) {
        // Clear array of route steps overlay
        routeStepsOverlay.getItems().clear();
        // Prepare marker drawable
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.marker_node, null);
        String instructions;
        Marker nodeMarker;
        int nodesCount = road.mNodes.size();
        // Bubble view
        MarkerInfoWindow bubble = new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView);
        // Get icons for steps
        TypedArray directionIcons = getResources().obtainTypedArray(R.array.direction_icons);
        // Iterate steps
        for (int i = 0; i < nodesCount; i++) {
            // Prepare road node
            RoadNode node = road.mNodes.get(i);
            // A node without instructions shows an empty snippet rather than null.
            if (node.mInstructions == null) {
                instructions = "";
            } else {
                instructions = node.mInstructions;
            }
            // Prepare step marker and add it to overlay
            nodeMarker = new Marker(mapView);
            nodeMarker.setTitle(getString(R.string.step) + " " + (i + 1));
            nodeMarker.setSnippet(instructions);
            nodeMarker.setSubDescription(Road.getLengthDurationText(getContext(), node.mLength, node.mDuration));
            nodeMarker.setPosition(node.mLocation);
            nodeMarker.setIcon(icon);
            nodeMarker.setInfoWindow(bubble);
            // Get marker icon
            int iconId = directionIcons.getResourceId(node.mManeuverType, R.drawable.ic_empty);
            // Don't use empty icon
            if (iconId != R.drawable.ic_empty) {
                nodeMarker.setImage(ResourcesCompat.getDrawable(getResources(), iconId, null));
            }
            routeStepsOverlay.add(nodeMarker);
        }
        // Clear icons for steps
        directionIcons.recycle();
    }

    /**
     * Rotate map along the first route step
     */
    private void rotateMapToRoute(Road road) {
        // Do not move map if only 1 point is present
        if (road.mNodes.size() < 2) return;
        // Movement angle between start and end point of the first step
        GeoPoint startPoint, endPoint;
        startPoint = road.mNodes.get(0).mLocation;
        endPoint = road.mNodes.get(1).mLocation;
        if (endPoint != null && startPoint != null) {
            double angle = calculateBearing(startPoint, endPoint);
            float hintAngle = (float) angle;
            // calculateBearing already returns the negated compass bearing, for example -45 for a
            // step to the north-east, and that value is passed as the map orientation.
            mapView.setMapOrientation(hintAngle);
        }
    }

    /**
     * Map GEO Points to screen angle
     */
    private double calculateBearing(GeoPoint p1, GeoPoint p2) {
        // Compute differences of longitude and latitude
        double diffLon = p2.getLongitude() - p1.getLongitude();
        double diffLat = p2.getLatitude() - p1.getLatitude();

        // Compute angle from latitude and longitude data
        double val = Math.toDegrees(Math.atan(diffLat / diffLon));
        double returnVal;
        if (diffLon >= 0 && diffLat >= 0) {
            returnVal = (90 - val);
            returnVal = -returnVal;
        } else {
            if (diffLon < 0 && diffLat >= 0) {
                returnVal = 90 - Math.abs(val);
            } else {
                if (diffLon >= 0 && diffLat < 0) {
                    returnVal = 90 + Math.abs(val);
                    returnVal = -returnVal;
                } else {
                    returnVal = (val + 90);
                }
            }
        }
        return returnVal;
    }

    /**
     * Address Search Task
     */
    private class AddressSearchTask extends BackgroundTask<String, Void, String> {
        /**
         * Sends one query to the server through the profile. A non-empty answer goes to
         * AddressParser, which refills addressResults through addressCallback; a null or empty
         * answer leaves the previous results and list as they were.
         */
        @Override
        protected String doInBackground(String... params) {
            return TordaTiaDriver.getProfile().searchAddress(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty()) {
                AddressParser.parse(result, addressCallback);
            }
        }
    }

    /**
     * Search address
     */
    private void searchAddress(String address) {
        // Executor may reject the task
        try {
            new AddressSearchTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, address);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Clear address field
     */
    private void clearAddressField() {
        addressEditText.setText("");
        addressEditText.setSelection(0);
    }

    /**
     * Initialize voice recognition
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Demo...");
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) return;

        //If Voice recognition is successful then it returns RESULT_OK
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                // Get extras
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String strSpeech = "";
                // Down to the first alternative, the most likely one, which is set last
                for (int i = results.size() - 1; i >= 0; i--) {
                    strSpeech = results.get(i) + " ";
                }
                // Remove trailing space
                strSpeech = strSpeech.trim();
                addressEditText.setText(strSpeech);
            }
        }
    }

    /**
     * Calculate way center (for user to see whole way at once)
     */
    private GeoPoint centerOf(List<GeoPoint> points) {
        if (points == null || points.isEmpty()) return null;
        double minLat = points.get(0).getLatitude(),
                maxLat = points.get(0).getLatitude(),
                minLon = points.get(0).getLongitude(),
                maxLon = points.get(0).getLongitude();
        for (int i=0; i<points.size(); i++) {
            if (points.get(i).getLatitude() < minLat) minLat = points.get(i).getLatitude();
            if (points.get(i).getLatitude() > maxLat) maxLat = points.get(i).getLatitude();
            if (points.get(i).getLongitude() < minLon) minLon = points.get(i).getLongitude();
            if (points.get(i).getLongitude() > maxLon) maxLon = points.get(i).getLongitude();
        }
        double lat = minLat + (maxLat - minLat) / 2;
        double lon = minLon + (maxLon - minLon) / 2;

        return new GeoPoint(lat, lon);
    }

    /**
     * Clear route dialog
     */
    private void showClearRouteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        TextView myMsg = new TextView(getContext());
        myMsg.setPadding(10, 10, 10, 10);
        myMsg.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.clearRoute));
        ssBuilder.setSpan(typefaceSpan, 0, getString(R.string.clearRoute).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMsg.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        myMsg.setTextSize(22);

        alertDialogBuilder.setCustomTitle(myMsg);
        alertDialogBuilder.setMessage(getString(R.string.clearRouteQ));
        alertDialogBuilder.setPositiveButton(R.string.clearRoute, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                destinationPoint = null;
                waypoints.clear();

                // Clear road overlays
                if (routeStepsOverlay != null && routeStepsOverlay.getItems() != null) {
                    routeStepsOverlay.getItems().clear();
                }

                List<Overlay> overlays = mapView.getOverlays();
                if (routeOverlays != null) {
                    overlays.removeAll(Arrays.asList(routeOverlays));
                    routeOverlays = null;
                }
                mapView.invalidate();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(18);

        Button b1 = (Button) alertDialog.findViewById(android.R.id.button1);
        b1.setTextSize(18);
        b1.setTransformationMethod(null);
        b1.setTextColor(getResources().getColor(R.color.colorRed));
        Button b2 = (Button) alertDialog.findViewById(android.R.id.button2);
        b2.setTextSize(18);
        b2.setTransformationMethod(null);
        Button b3 = (Button) alertDialog.findViewById(android.R.id.button3);
        b3.setTextSize(18);
        b3.setVisibility(View.GONE);
    }

    /**
     * Toggle auto center
     */
    private void toggleAutoCenter() {
        autoCenter = !autoCenter;
        String msg;
        // Enable/disable auto center and change button icon
        if (autoCenter) {
            centerMapButton.setBackgroundResource(R.drawable.background_round_green);
            msg = getString(R.string.autoCenterEnabled);
            if (ServiceGpsData.getLatitude() != 0.0 && ServiceGpsData.getLongitude() != 0.0) {
                // Set map center
                GeoPoint centerPoint = new GeoPoint(ServiceGpsData.getLatitude(), ServiceGpsData.getLongitude());
                mapController.setCenter(centerPoint);
                mapView.invalidate();
            }
        } else {
            centerMapButton.setBackgroundResource(R.drawable.background_round_grey);
            msg = getString(R.string.autoCenterDisabled);
        }
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
        // The toast's default view is a LinearLayout whose first child is the message TextView,
        // which is enlarged to 22sp here.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(22);
        toast.show();
    }

    /**
     * Toggle display nearby drivers
     */
    private void toggleDrivers() {
        driversEnabled = !driversEnabled;
        // Change button icon
        if (driversEnabled) {
            toggleDriversButton.setBackgroundResource(R.drawable.background_round_green);
        } else {
            // Clear drivers layer
            if (driverMarkers != null) {
                mapView.getOverlays().removeAll(driverMarkers);
                driverMarkers = null;
            }
            mapView.invalidate();
            toggleDriversButton.setBackgroundResource(R.drawable.background_round_grey);
        }
        // Save to settings
        TordaTiaDriver.getCityInfo().setDriversVisible(driversEnabled);
        PreferencesStore.savePreferences(TordaTiaDriver.getCityInfo());
    }

    /**
     * Toggle display zones
     */
    private void toggleZones() {
        zonesEnabled = !zonesEnabled;
        // Change button icon
        if (zonesEnabled) {
            drawZones();
            toggleZonesButton.setBackgroundResource(R.drawable.background_round_green);
        } else {
            // Clear zones layer
            if (zonePolygons != null) {
                mapView.getOverlays().removeAll(zonePolygons);
                zonePolygons = null;
            }
            if (zoneLabels != null) {
                mapView.getOverlays().removeAll(zoneLabels);
                zoneLabels = null;
            }
            mapView.invalidate();
            toggleZonesButton.setBackgroundResource(R.drawable.background_round_grey);
        }
        // Save to settings
        TordaTiaDriver.getCityInfo().setZonesEnabled(zonesEnabled);
        TordaTiaDriver.getCityInfo().setZonesVisible(zonesEnabled);
        PreferencesStore.savePreferences(TordaTiaDriver.getCityInfo());
    }

    /**
     * Toggle display radius around current position
     */
    private void toggleRadius() {
        radiusEnabled = !radiusEnabled;
        // Change button icon
        if (radiusEnabled) {
            toggleRadiusButton.setBackgroundResource(R.drawable.background_round_green);
        } else {
            // Clear radius
            if (radiusOverlay != null) {
                mapView.getOverlays().remove(radiusOverlay);
                radiusOverlay = null;
            }
            mapView.invalidate();
            toggleRadiusButton.setBackgroundResource(R.drawable.background_round_grey);
        }
        // Save to settings
        TordaTiaDriver.getCityInfo().setRadiusEnabled(radiusEnabled);
        PreferencesStore.savePreferences(TordaTiaDriver.getCityInfo());
    }

    /**
     * Draw radius overlay
     */
    private void drawRadiusOverlay() {
        if (gpsLatitude == 0 || gpsLongitude == 0) return;
        // Show radius if needed
        if (!radiusEnabled) return;
        // Remove old radius
        List<Overlay> overlays = mapView.getOverlays();
        if (radiusOverlay != null) {
            overlays.remove(radiusOverlay);
            radiusOverlay = null;
        }
        // Create radius overlay
        radiusOverlay = new Polygon();
        radiusOverlay.setStrokeColor(getResources().getColor(R.color.colorRed));
        radiusOverlay.setStrokeWidth(5.0F);
        radiusOverlay.setVisible(true);
        // Get radius
        double radius = TordaTiaDriver.getSettings().getRadius();
        // Circle points
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (float angle = 0; angle < 360; angle++) {
            points.add(new GeoPoint(gpsLatitude, gpsLongitude).destinationPoint(radius, angle));
        }
        radiusOverlay.setPoints(points);
        // Add overlay
        overlays.add(radiusOverlay);
    }

    /**
     * Draw zones
     */
    private void drawZones() {
        if (!zonesEnabled) return;
        if (TordaTiaDriver.getOrders() != null && !TordaTiaDriver.getOrders().isEmpty()) {
            List<Overlay> overlays = mapView.getOverlays();
            // Remove old zones if needed
            if (zonePolygons != null) {
                overlays.removeAll(zonePolygons);
                zonePolygons = null;
            }
            // Remove old zones labels if needed
            if (zoneLabels != null) {
                overlays.removeAll(zoneLabels);
                zoneLabels = null;
            }
            // Create arrays of zones and labels
            zonePolygons = new ArrayList<>();
            zoneLabels = new ArrayList<>();
            // Parse zones
            for (int i = 0; i < TordaTiaDriver.getOrders().size(); i++) {
                LookupEntry zone = (LookupEntry) TordaTiaDriver.getOrders().get(i);
                // Get zone border points
                List<GeoPoint> zonePoints = zone.getCoordinates();
                if (!zonePoints.isEmpty()) {
                    Polygon zonePolygon = new Polygon();
                    // Set contour
                    zonePolygon.setPoints(zonePoints);
                    // Set contour color
                    zonePolygon.setStrokeColor(Color.argb(255, 0, 0, 0));
                    // Set different background based on zone amount
                    if (zone.getAmount() > 0) {
                        // Yellow background
                        zonePolygon.setFillColor(Color.argb(64, 241, 238, 0));
                    } else {
                        // Green background
                        zonePolygon.setFillColor(Color.argb(64, 126, 213, 175));
                    }
                    // Set line width in pixels
                    zonePolygon.setStrokeWidth(3.0F);

                    // Draw zone label
                    Bitmap labelBitmap = Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(25);
                    Canvas canvas = new Canvas(labelBitmap);
                    // The label is drawn into a 400×50 bitmap with its baseline at 25px. The
                    // bitmap is then placed as a ground overlay at the centre of the zone's
                    // bounding box, so it sits in map coordinates rather than screen pixels.
                    canvas.drawText(zone.getLabel(), 0, labelBitmap.getHeight() / 2, paint);
                    BitmapDrawable labelDrawable = new BitmapDrawable(labelBitmap);
                    GroundOverlay zoneLabel = new GroundOverlay();
                    zoneLabel.setPosition(centerOf(zonePoints));
                    zoneLabel.setImage(labelDrawable.mutate());
                    // setDimensions(500) sets the label's width on the map.
                    zoneLabel.setDimensions(500.0f);
                    zoneLabels.add(zoneLabel);
                    // Add zone
                    zonePolygons.add(zonePolygon);
                }
            }
            // Add overlays
            overlays.addAll(zonePolygons);
            // Labels are added after the polygons, so they are drawn on top of them.
            overlays.addAll(zoneLabels);
            // Draw map
            mapView.invalidate();
        }
    }

    /**
     * Start drivers polling thread
     */
    private void startDriverPolling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!destroyed) {
                    if (driversEnabled && TordaTiaDriver.getCurrentTab() == 1) {
                        // Executor may reject the task
                        try {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                                new DriverPollTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new DriverPollTask().execute();
                            }
                        } catch (RejectedExecutionException ex) {
                            Log.e(TAG, ex.toString());
                        }
                    }
                    // Poll again after 10 sec
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * A Task to fetch nearby drivers locations
     */
    private class DriverPollTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            DriverLocationsParser.parse(TordaTiaDriver.getProfile().getDriverLocations(), driverCallback);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Draw drivers
            drawDrivers();
        }
    }

    /**
     * Draw drivers
     */
    private void drawDrivers() {
        try {
            List<Overlay> overlays = mapView.getOverlays();
            // Remove old ones if needed
            if (driverMarkers != null) {
                overlays.removeAll(driverMarkers);
                driverMarkers = null;
            }
            // Create list of driver markers
            driverMarkers = new ArrayList<>();
            int id, status;
            double latitude, longitude;
            MapLabelOverlay driverMarker;
            // Parse drivers
            for (int i = 0; i < driverLocations.size(); i++) {
                id = driverLocations.get(i).getId();
                status = driverLocations.get(i).getStatus();
                latitude = driverLocations.get(i).getLatitude();
                longitude = driverLocations.get(i).getLongitude();
                // Change bubbles color based on status
                driverMarker = new MapLabelOverlay(mapView, String.valueOf(id));
                // Anchor (0.5, 1.0) places the bubble's bottom centre on the driver's position.
                driverMarker.setAnchor(0.5F, 1.0F);
                // Status 3 gets a green bubble, 4 to 7 blue, 8 to 12 red, and 2 or any other value
                // yellow.
                switch (status) {
                    case 2:
                        driverMarker.setIcon(getResources().getDrawable(R.drawable.bubble_yellow));
                        break;
                    case 3:
                        driverMarker.setIcon(getResources().getDrawable(R.drawable.bubble_green));
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        driverMarker.setIcon(getResources().getDrawable(R.drawable.bubble_blue));
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        driverMarker.setIcon(getResources().getDrawable(R.drawable.bubble_red));
                        break;
                    // Default
                    default:
                        driverMarker.setIcon(getResources().getDrawable(R.drawable.bubble_yellow));
                        break;
                }
                // Draw driver label
                driverMarker.setPosition(new GeoPoint(latitude, longitude));
                // Set status
                driverMarker.setText(DriverUtils.statusText(status));
                mapView.getOverlays().add(driverMarker);
                // Add driver locations
                driverMarkers.add(driverMarker);
                overlays.add(driverMarkers.get(i));
            }
            // Draw map
            mapView.invalidate();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Broadcast sound announcements for the route
     *
     * @param road - Route
     */
    private void playVoiceAnnouncements(Road road) {
        // Do not play anything if we don't have a route
        if (road == null) return;

        Road previousRoad;
        int previousIndex = 0;

        // previousRoutes still holds the earlier result here. With no earlier route previousIndex
        // stays 0, so any route of two or more nodes is announced.
        if (previousRoutes != null) {
            previousRoad = previousRoutes[selectedRouteIndex];
            previousIndex = previousRoad.mNodes.size();
        }

        // Play announcements only if a route recalculated
        int index = road.mNodes.size();
        if (index < 2 || index == previousIndex) return;

        announcementPending = true;

        // Play announcements
        Intent broadcastIntent = new Intent();
        // Allow intent to be received by stopped application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        broadcastIntent.setAction("SOUND");

        double distance;
        double distance2;
        int maneuver, maneuver2;
        String announcement, announ2;

        // General announcement where to turn on last segment of way
        if (index == 2) {
            // Length in meters
            distance = road.mNodes.get(0).mLength * 1000;

            // Two nodes mean only the final step is left. For example, 0.015 km is 15 m, which is
            // within 20 m, so the route is cleared through CLEAR_ROUTE and only "finished" is
            // sent.
            if (distance <= 20) {
                // Clear route
                Intent broadcastIntent1 = new Intent();
                // Allow intent to be received by stopped application
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    broadcastIntent1.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                broadcastIntent1.setAction("CLEAR_ROUTE");
                getActivity().sendBroadcast(broadcastIntent1);

                broadcastIntent.putExtra("type", "finished");
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
            } else {
                // Farther than 20 m, it sends "in", the rounded distance and "finished"; for
                // example, 0.13 km is 130 m and is spoken as 150. index is reused here to hold the
                // rounded meters.
                index = distanceToRoundedMeters(distance);

                // In
                broadcastIntent.putExtra("type", "in");
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
                // Distance
                broadcastIntent.putExtra("type", "distance");
                broadcastIntent.putExtra("sound", String.valueOf(index));
                getActivity().sendBroadcast(broadcastIntent);
                // Finished type
                broadcastIntent.putExtra("type", "finished");
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
            }

            return;
        }

        // Length in meters
        distance = road.mNodes.get(0).mLength * 1000;
        // Past the checks above, the route has at least three nodes, so node 2 exists. Node 1 is
        // the next manoeuvre, reached after node 0's length, and node 2 comes after it, reached
        // after node 1's length.
        distance2 = road.mNodes.get(1).mLength * 1000;

        // Get maneuver type
        maneuver = road.mNodes.get(1).mManeuverType;
        maneuver2 = road.mNodes.get(2).mManeuverType;

        announcement = turnTypeToSound(maneuver);
        announ2 = turnTypeToSound(maneuver2);
        // For example, with node 0 at 0.06 km, node 1 of type 7 and 0.3 km long, and node 2 of
        // type 4, the parts sent are in, 50, turn_right, after, in, 300, turn_left. A "continue"
        // manoeuvre skips the "in" before its distance.
        if (!announcement.isEmpty()) {
            if (!announcement.equals("continue")) {
                // In
                broadcastIntent.putExtra("type", "in");
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
            }
            // Round distance to announced meters
            index = distanceToRoundedMeters(distance);
            // Distance
            broadcastIntent.putExtra("type", "distance");
            broadcastIntent.putExtra("sound", String.valueOf(index));
            getActivity().sendBroadcast(broadcastIntent);
            // Turn type
            broadcastIntent.putExtra("type", announcement);
            broadcastIntent.putExtra("sound", "");
            getActivity().sendBroadcast(broadcastIntent);
            // Next turn type
            if (!announ2.isEmpty()) {
                // After
                broadcastIntent.putExtra("type", "after");
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
                if (!announ2.equals("continue")) {
                    // In
                    broadcastIntent.putExtra("type", "in");
                    broadcastIntent.putExtra("sound", "");
                    getActivity().sendBroadcast(broadcastIntent);
                }
                // Round distance to announced meters
                index = distanceToRoundedMeters(distance2);
                // Distance
                broadcastIntent.putExtra("type", "distance");
                broadcastIntent.putExtra("sound", String.valueOf(index));
                getActivity().sendBroadcast(broadcastIntent);
                // Turn type
                broadcastIntent.putExtra("type", announ2);
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
            }
        } else {
            // When the next manoeuvre has no sound, the one after it is announced with both
            // distances added; for example, 0.2 km plus 0.3 km is 500 m, spoken as 500.
            if (!announ2.isEmpty()) {
                // In
                broadcastIntent.putExtra("type", "in");
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
                // Round distance to announced meters
                index = distanceToRoundedMeters(distance + distance2);
                // Distance
                broadcastIntent.putExtra("type", "distance");
                broadcastIntent.putExtra("sound", String.valueOf(index));
                getActivity().sendBroadcast(broadcastIntent);
                // Turn type
                broadcastIntent.putExtra("type", announ2);
                broadcastIntent.putExtra("sound", "");
                getActivity().sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Maps a node's maneuver type to the name of a sound for the SOUND broadcast. Types not listed
     * give an empty string, which playVoiceAnnouncements treats as nothing to say.
     */
    private static String turnTypeToSound(int maneuver) {
        String announcement;

        switch (maneuver) {
            case 1:
                announcement = "continue";
                break;
            case 3:
                announcement = "slight_left";
                break;
            case 4:
                announcement = "turn_left";
                break;
            case 5:
                announcement = "sharp_left";
                break;
            case 6:
                announcement = "slight_right";
                break;
            case 7:
                announcement = "turn_right";
                break;
            case 8:
                announcement = "sharp_right";
                break;
            case 24:
                announcement = "finished";
                break;
            case 12:
                announcement = "u-turn";
                break;
            case 27:
                announcement = "roundabout1";
                break;
            case 28:
                announcement = "roundabout2";
                break;
            case 29:
                announcement = "roundabout3";
                break;
            case 30:
                announcement = "roundabout4";
                break;
            case 31:
                announcement = "roundabout5";
                break;
            case 32:
                announcement = "roundabout6";
                break;
            case 33:
                announcement = "roundabout7";
                break;
            case 34:
                announcement = "roundabout8";
                break;
            default:
                announcement = "";
        }
        return announcement;
    }

    /**
     * Rounds meters to a value that can be spoken: 10 to 50 in steps of 10, 100 to 500 in steps of
     * 50, 600 to 1000 in steps of 100, then 1200, 1500, 2000, and 3000 to 10000 in steps of 1000,
     * with 10000 covering anything longer. Most bounds are midpoints between neighbours, so 125
     * gives 100 and 126 gives 150. Only NaN, which fails every comparison, returns 0.
     */
    private static int distanceToRoundedMeters(double distance) {
        int rounded = 0;

        if (distance <= 15) rounded = 10;
        else if (distance <= 25) rounded = 20;
        else if (distance <= 35) rounded = 30;
        else if (distance <= 45) rounded = 40;
        else if (distance <= 75) rounded = 50;
        else if (distance <= 125) rounded = 100;
        else if (distance <= 175) rounded = 150;
        else if (distance <= 225) rounded = 200;
        else if (distance <= 275) rounded = 250;
        else if (distance <= 325) rounded = 300;
        else if (distance <= 375) rounded = 350;
        else if (distance <= 425) rounded = 400;
        else if (distance <= 475) rounded = 450;
        else if (distance <= 550) rounded = 500;
        else if (distance <= 650) rounded = 600;
        else if (distance <= 750) rounded = 700;
        else if (distance <= 850) rounded = 800;
        else if (distance <= 950) rounded = 900;
        else if (distance <= 1100) rounded = 1000;
        else if (distance <= 1300) rounded = 1200;
        else if (distance <= 1750) rounded = 1500;
        else if (distance <= 2500) rounded = 2000;
        else if (distance <= 3500) rounded = 3000;
        else if (distance <= 4500) rounded = 4000;
        else if (distance <= 5500) rounded = 5000;
        else if (distance <= 6500) rounded = 6000;
        else if (distance <= 7500) rounded = 7000;
        else if (distance <= 8500) rounded = 8000;
        else if (distance <= 9500) rounded = 9000;
        else if (distance > 9500) rounded = 10000;

        return rounded;
    }

    /**
     * Handles DOWNLOAD_MAP by caching map tiles for the box and zoom range from
     * TordaTiaDriver.getRouteInfo(), with a progress dialog whose stop button cancels the
     * download. It returns without action when there is no route info, when any edge is 0, or when
     * the box is empty or inverted, for example north 47.0 with south 47.5.
     */
    private class DownloadMapReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("InflateParams")
        public void onReceive(final Context context, Intent intent) {
            if (TordaTiaDriver.getRouteInfo() == null) return;

            double northEdge = TordaTiaDriver.getRouteInfo().getNorth();
            double eastEdge = TordaTiaDriver.getRouteInfo().getEast();
            double southEdge = TordaTiaDriver.getRouteInfo().getSouth();
            double westEdge = TordaTiaDriver.getRouteInfo().getWest();
            int zoomMin = TordaTiaDriver.getRouteInfo().getMinZoom();
            int zoomMax = TordaTiaDriver.getRouteInfo().getMaxZoom();

            if (northEdge == 0.0 || eastEdge == 0.0 || southEdge == 0.0 || westEdge == 0.0) return;
            if (northEdge <= southEdge) return;
            if (eastEdge <= westEdge) return;

            try {
                // Set current locale
                final Locale locale = getContext().getResources().getConfiguration().locale;
                // Set bounding box
                final BoundingBox boundingBox = new BoundingBox(northEdge, eastEdge, southEdge, westEdge);
                // Initialize cache manager
                cacheManager = new CacheManager(mapView);
                // Show dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                // Set message
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View viewInflated = inflater != null ? inflater.inflate(R.layout.dialog_download_map_cache, null) : null;

                TextView myMsg = new TextView(getContext());
                myMsg.setPadding(10, 10, 10, 10);
                myMsg.setGravity(Gravity.CENTER);
                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(),"fonts/Roboto-Bold.ttf"));
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
                ssBuilder.append(getContext().getString(R.string.downloadMapCache));
                ssBuilder.setSpan(typefaceSpan, 0, getContext().getString(R.string.downloadMapCache).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                myMsg.setText(ssBuilder, TextView.BufferType.SPANNABLE);
                myMsg.setTextSize(22);

                alertDialogBuilder.setCustomTitle(myMsg);
                alertDialogBuilder.setView(viewInflated);
                // Stop downloading button
                alertDialogBuilder.setNegativeButton(getContext().getString(R.string.stopDownloading), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissing the dialog alone would leave the download running;
                        // cancelAllJobs stops the remaining tile jobs.
                        cacheManager.cancelAllJobs();
                    }
                });
                // Create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();
                // Show it
                alertDialog.show();
                Button b1 = (Button) alertDialog.findViewById(android.R.id.button1);
                b1.setTextSize(18);
                Button b2 = (Button) alertDialog.findViewById(android.R.id.button2);
                b2.setTextSize(18);
                b2.setTransformationMethod(null);
                b2.setTextColor(getContext().getResources().getColor(R.color.colorRed));
                Button b3 = (Button) alertDialog.findViewById(android.R.id.button3);
                b3.setTextSize(18);

                final TextView tvCacheUsage = (TextView) alertDialog.findViewById(R.id.cacheUsageTv);
                final TextView tvDownloadProgress = (TextView) alertDialog.findViewById(R.id.downloadProgressTv);
                final ProgressBar progressBarDownload = (ProgressBar) alertDialog.findViewById(R.id.downloadProgressBar);
                // Fill progress dialog
                final int cacheTotal = cacheManager.possibleTilesInArea(boundingBox, zoomMin, zoomMax);
                // Start task
                cacheManager.downloadAreaAsync(getContext(), boundingBox, zoomMin, zoomMax, new CacheManager.CacheManagerCallback() {
                            @Override
                            public void onTaskComplete() {
                                // Dismiss dialog
                                alertDialog.dismiss();
                                // Show message that download finished
                                new DialogHelper().showCustomDialog(MapFragment.this.getContext(), MapFragment.this.getContext().getString(R.string.downloadMapCache), MapFragment.this.getContext().getString(R.string.cacheDownloadedSuccessfully));
                            }

                            @Override
                            public void updateProgress(int progress, int currentZoomLevel, int minZoom, int maxZoom) {
                                // Get used and available cache
                                float cacheUsed = cacheManager.currentCacheUsage() / 1024 / 1024;
                                float cacheAvailable = cacheManager.cacheCapacity() / 1024 / 1024;
                                // Set textviews
                                String cacheUsage = MapFragment.this.getContext().getString(R.string.cacheUsage, String.format(locale, "%.0f", cacheAvailable), String.format(locale, "%.0f", cacheUsed));
                                String downloadProgress = String.valueOf(progress) + "/" + String.valueOf(cacheTotal);
                                // Set progress bar
                                int percentage = progress * 100 / cacheTotal;
                                progressBarDownload.setProgress(percentage);
                                tvCacheUsage.setText(cacheUsage);
                                tvDownloadProgress.setText(downloadProgress);
                            }

                            @Override
                            public void onTaskFailed(int errors) {
                                // Dismiss dialog
                                alertDialog.dismiss();
                                // Show error message
                                new DialogHelper().showCustomDialog(MapFragment.this.getContext(), MapFragment.this.getContext().getString(R.string.error), MapFragment.this.getContext().getString(R.string.cacheDownloadedFailed, String.valueOf(errors)));
                            }

                            @Override
                            public void setPossibleTilesInArea(int finishedTiles) {

                            }

                            @Override
                            public void downloadStarted() {

                            }
                        }
                );
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
