/*
 * Shows the driver's sectors as a list or a grid and lets the driver join or leave a sector queue,
 * view a sector's details, give way to another driver and set a search radius. SectorsListTask
 * fetches sector JSON, SectorsParser feeds it to sectorsListener, which fills sectors, and
 * refreshList() builds an adapter over that list. Tapping an item stores its position in
 * selectedIndex and opens showSectorMenu(), whose buttons start background tasks with the sector's
 * id. Replies fill the shared sectors, sectorDetails, drivers and sectorsHtml fields, which the
 * dialogs then read. Receivers registered in onStart() reload sectors on a positions broadcast and
 * re-attach the fragment on a theme broadcast.
 */
package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.adapter.SectorGridAdapter;
import com.tordatia.fastaxidriver.adapter.SectorListAdapter;
import com.tordatia.fastaxidriver.callbacks.ShiftListener;
import com.tordatia.fastaxidriver.callbacks.SyncListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.models.Sector;
import com.tordatia.fastaxidriver.models.SectorDetail;
import com.tordatia.fastaxidriver.parser.SectorDetailsParser;
import com.tordatia.fastaxidriver.parser.SectorsParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * The lifecycle sets the call order: onCreateView() inflates the themed layout,
 * onActivityCreated() wires the views and starts loading, onStart() registers the receivers, and
 * onDestroy() unregisters them.
 */
public class SectorsFragment extends Fragment {

    /**
     * HTML message for the details dialog. detailsListener.build() appends to it, reset() sets it
     * back to an empty string, and showInfoDialog() renders it.
     */
    private String sectorsHtml;
    private ListView listView;
    private GridView gridView;
    /**
     * Null means no receiver is registered, so each field also acts as its registration flag.
     */
    private PositionsReceiver positionsReceiver = null;
    private ThemeReceiver themeReceiver = null;

    /**
     * Position in sectors of the last tapped item. It stays -1 until the first tap, and
     * showSectorMenu() returns early while it is negative.
     */
    private int selectedIndex = -1;
    /**
     * Caps how many delayed re-runs loadData() schedules. Starting at 1 allows at most one extra
     * run per fragment instance.
     */
    private int retriesLeft = 1;
    /**
     * Current search radius, in the units shown by the meter labels. It is set from the profile in
     * setupViews(), changed by the seek bar, and read by RadiusTask when it runs.
     */
    private int radius = 0;

    /**
     * The adapters are built over this same list object, and adapter position i is used directly
     * as sectors.get(i).
     */
    private ArrayList<Sector> sectors = new ArrayList<>();
    /**
     * Details of the sector last asked for, filled by detailsListener and turned into sectorsHtml
     * by build().
     */
    private ArrayList<SectorDetail> sectorDetails = new ArrayList<>();
    /**
     * Driver codes from the last DriversListTask reply, in reply order. The give-way spinner shows
     * them by position.
     */
    private ArrayList<Integer> drivers = new ArrayList<>();

    /**
     * Receives parsed sectors. reset() empties the list, and each addSector() call appends one
     * Sector, so call order becomes list position.
     */
    private final ShiftListener sectorsListener = new ShiftListener() {
        @Override
        public void reset() {
            sectors.clear();
        }

        @Override
        public void addSector(int id, String name, String color, int driversCount, int position) {
            Sector sector = new Sector(id, name, color, driversCount, position);
            sectors.add(sector);
        }
    };

    /**
     * Collects sector detail rows and renders them. reset() clears both the rows and sectorsHtml,
     * so a build() that follows starts from an empty message.
     */
    private final SyncListener detailsListener = new SyncListener() {
        @Override
        public void reset() {
            sectorDetails.clear();
            sectorsHtml = "";
        }

        @Override
        public void addDetail(int label, String title, String descr, int color) {
            SectorDetail detail = new SectorDetail(label, title, descr, color);
            sectorDetails.add(detail);
        }

        // Adds one HTML line per detail, in list order, to sectorsHtml. Because it appends instead
        // of assigning, lines pile up unless reset() ran in between.
        @Override
        public void build() {
            for (int i = 0; i < sectorDetails.size(); i++) {
                String colorStart;
                String colorEnd;

                // Codes 1, 2 and 3 wrap the line in a red, blue or green font tag. Any other code,
                // 0 included, leaves the line uncoloured.
                switch (sectorDetails.get(i).getColorCode()) {
                    case 1: colorStart = "<font color=\"#FF4040\">";
                            colorEnd = "</font>";
                            break;
                    case 2: colorStart = "<font color=\"#3498CC\">";
                            colorEnd = "</font>";
                            break;
                    case 3: colorStart = "<font color=\"#00CC00\">";
                            colorEnd = "</font>";
                            break;
                    default:
                        colorStart = "";
                        colorEnd = "";
                }
                // Each line is label, the detail in quotes, then the value, ending with <br>. For
                // example, code 2 gives <font color="#3498CC">label: "detail": value</font><br>.
                sectorsHtml += colorStart + sectorDetails.get(i).getLabel() +
                        ": \"" + sectorDetails.get(i).getDetail() +
                        "\": " + sectorDetails.get(i).getValue() + colorEnd +
                        "<br>";
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper;
        // The theme flag is read each time the view is created. A re-attach from ThemeReceiver
        // therefore picks up a changed theme.
        if (TordaTiaDriver.getCityInfo().isDayTheme()) {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppThemeDay);
        } else {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
        }
        LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return localInflater.inflate(R.layout.fragment_sectors, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setupViews() must run before loadData(): the reply handler calls refreshList(), which
        // uses the listView and gridView fields set there.
        super.onActivityCreated(savedInstanceState);

        setupViews();
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Null checks keep repeated calls from registering a receiver twice; onDestroy() clears the fields
        // so the next call registers again.
        if (positionsReceiver == null) {
            positionsReceiver = new PositionsReceiver();
            // Only senders holding TordaTiaDriver.BROADCAST_PERMISSION can deliver to this
            // receiver, and it only reacts to intents with the "POSITIONS_DATA" action.
            getActivity().registerReceiver(positionsReceiver, new IntentFilter("POSITIONS_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
        if (themeReceiver == null) {
            themeReceiver = new ThemeReceiver();
            // Theme changes arrive as "THEME" broadcasts under the same permission.
            getActivity().registerReceiver(themeReceiver, new IntentFilter("THEME"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity the receivers were registered on, then clears each
        // field so a later onStart() registers again.
        if (themeReceiver != null) {
            getActivity().unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        if (positionsReceiver != null) {
            getActivity().unregisterReceiver(positionsReceiver);
            positionsReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads the sector list when another part of the app broadcasts a positions update.
     */
    private class PositionsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "POSITIONS_DATA" extra selects the update type; only "sectors" triggers a
            // reload, and only while isAdded() is true.
            String action = intent.getStringExtra("POSITIONS_DATA");
            if (action.equals("sectors") && isAdded()) {
                loadSectors();
            }
        }
    }

    /**
     * Detaching and re-attaching makes the fragment create its view again, so onCreateView()
     * re-reads the day or night flag.
     */
    private class ThemeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Detach and re-attach the fragment so the new theme is applied
            getFragmentManager().beginTransaction().detach(SectorsFragment.this).attach(SectorsFragment.this).commit();
        }
    }

    /**
     * Wires the radius controls from the profile and route settings. Views are found through the
     * activity, so the fragment's layout must already be in the activity's hierarchy, which holds
     * by onActivityCreated().
     */
    private void setupViews() {
        radius = TordaTiaDriver.getCurrentProfile().getRadius();
        // Turns the stored radius into a 0–100 seek bar position. For example, a radius of 500
        // with a maximum of 2000 gives 500 * 100 / 2000 = 25.
        int progress = radius * 100 / TordaTiaDriver.getRouteInfo().getMaxRadius();

        listView = (ListView) getActivity().findViewById(R.id.listView);
        gridView = (GridView) getActivity().findViewById(R.id.gridView);

        LinearLayout radiusLayout = (LinearLayout) getActivity().findViewById(R.id.radiusLayout);
        // The whole radius block is hidden when the route info disables radius search.
        if (TordaTiaDriver.getRouteInfo().isRadiusEnabled()) {
            radiusLayout.setVisibility(View.VISIBLE);
        } else {
            radiusLayout.setVisibility(View.GONE);
        }

        TextView minDistance = (TextView) getActivity().findViewById(R.id.minDistanceTv);
        // The bounds labels are fixed at 0 and the route's maximum radius.
        minDistance.setText(getString(R.string.concatMeters, "0"));

        TextView maxDistance = (TextView) getActivity().findViewById(R.id.maxDistanceTv);
        maxDistance.setText(getString(R.string.concatMeters, String.valueOf(
                TordaTiaDriver.getRouteInfo().getMaxRadius())));

        final TextView currentDistance = (TextView) getActivity().findViewById(R.id.currentDistanceTv);
        final SeekBar distanceSeekBar = (SeekBar) getActivity().findViewById(R.id.distanceSeekBar);
        // The listener is attached after setProgress(), so setting the starting position does not
        // fire it. No radius is saved or sent at setup.
        distanceSeekBar.setProgress(progress);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Maps the 0–100 position back to a radius, rounded down by integer division. For
                // example, a maximum of 1500 at position 33 gives 1500 * 33 / 100 = 495.
                radius = TordaTiaDriver.getRouteInfo().getMaxRadius() * i / 100;
                // Every change, including each step while dragging, saves the radius to the
                // profile and starts a separate RadiusTask.
                TordaTiaDriver.getCurrentProfile().setRadius(radius);
                updateRadius();
                currentDistance.setText(getString(R.string.concatMeters, String.valueOf(radius)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });
    }

    /**
     * Loads the sector list right away. If there are no orders yet and a retry is left, it also
     * schedules one more full run a second later.
     */
    private void loadData() {
        if (TordaTiaDriver.getOrders().size() == 0 && retriesLeft > 0) {
            retriesLeft--;

            // The Handler is bound to the looper of the calling thread, which is the main thread
            // when called from onActivityCreated(), so the delayed run happens there too.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 1000);
        }
        // Runs on every call, whether or not a retry was scheduled, so the first load is never
        // delayed.
        loadSectors();
    }

    /**
     * View mode 1 shows the list layout; any other mode shows the grid. Exceptions are logged
     * and the refresh is dropped.
     */
    private void refreshList() {
        int viewMode = TordaTiaDriver.getCityInfo().getSectorsViewMode();
        if (viewMode == 1) {
            try {
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (listView != null) {
                    // The first visible position and the top child's pixel offset are saved so the
                    // scroll position survives the new adapter.
                    int index = listView.getFirstVisiblePosition();
                    View view = listView.getChildAt(0);
                    // The offset is measured from inside the padding. With no child, the list is
                    // restored to the top of that item.
                    int top = (view == null) ? 0 : view.getTop() - listView.getPaddingTop();
                    if (sectors != null) {
                        // A new adapter is built on each refresh instead of notifying the old one,
                        // which resets the list's scroll, so it is restored below.
                        listView.setAdapter(new SectorListAdapter(getContext(), sectors));
                    }
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The clicked position is stored before the menu opens, because
                            // showSectorMenu() reads the sector through selectedIndex.
                            selectedIndex = i;
                            showSectorMenu();
                        }
                    });
                    // Returning false leaves the long press unconsumed, so it does not block other
                    // handling.
                    listView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return false;
                        }
                    });
                    // Restores the saved item and pixel offset. clearChoices() then drops any
                    // checked state carried over from the old adapter.
                    listView.setSelectionFromTop(index, top);
                    listView.clearChoices();
                    listView.requestLayout();
                }
            } catch(Exception e) {
                Log.d("FragmentSectors", e.toString());
            }
        } else {
            try {
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                if (gridView != null) {
                    // The grid keeps only the first visible index and not a pixel offset, so after
                    // a refresh it lines up at that item.
                    int index = gridView.getFirstVisiblePosition();
                    if (sectors != null) {
                        gridView.setAdapter(new SectorGridAdapter(getContext(), sectors));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                selectedIndex = i;
                                showSectorMenu();
                            }
                        });
                        gridView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                return false;
                            }
                        });
                        gridView.setSelection(index);
                    }
                }
            } catch(Exception e) {
                Log.d("FragmentSectors", e.toString());
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showSectorMenu() {
        if (selectedIndex < 0)
            return;
        // The sector id is captured when the menu opens, so the buttons act on that sector even if
        // the list changes while the menu is up.
        final int sectorId = sectors.get(selectedIndex).getId();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
        if (inflater != null) {
            layout = inflater.inflate(R.layout.dialog_sector_menu, null);
        }
        // If no inflater is returned, the layout stays null and the dialog gets no custom view.
        dialogBuilder.setView(layout);

        dialogBuilder.setCancelable(true);
        final AlertDialog dialog = dialogBuilder.create();
        // The dialog is shown before its views are looked up, because its content is only put in
        // place when it is shown.
        dialog.show();

        TextView sectorName = (TextView) dialog.findViewById(R.id.sectorNameTv);
        sectorName.setText(sectors.get(selectedIndex).getName() +
                ": " + sectors.get(selectedIndex).getInfo());

        Button addQueue = (Button) dialog.findViewById(R.id.addQueue);
        // Clearing the transformation method turns off the button's automatic text transformation,
        // such as all caps, so labels show as written.
        addQueue.setTransformationMethod(null);
        Button leaveQueue = (Button) dialog.findViewById(R.id.leaveQueue);
        leaveQueue.setTransformationMethod(null);
        Button showQueue = (Button) dialog.findViewById(R.id.showQueue);
        showQueue.setTransformationMethod(null);
        Button giveWay = (Button) dialog.findViewById(R.id.giveWayQueue);
        giveWay.setTransformationMethod(null);

        // The give-way option appears only when the route info enables it.
        if (TordaTiaDriver.getRouteInfo().isGiveWayEnabled()) {
            giveWay.setVisibility(View.VISIBLE);
        } else {
            giveWay.setVisibility(View.GONE);
        }

        // A positive queue position means the driver is already in that sector's queue. Then only
        // Leave is offered; otherwise only Add is.
        if (sectors.get(selectedIndex).getQueuePosition() > 0) {
            addQueue.setVisibility(View.GONE);
            leaveQueue.setVisibility(View.VISIBLE);
        } else {
            addQueue.setVisibility(View.VISIBLE);
            leaveQueue.setVisibility(View.GONE);
        }

        addQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The sector is the one the menu opened for, even if a reload reordered the list.
                addToQueue(sectorId);
            }
        });

        leaveQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Leaving needs a confirmation first, so this opens a dialog instead of calling
                // leaveQueue() directly.
                showLeaveDialog(sectorId);
            }
        });

        showQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Details are fetched first. SectorDetailsTask opens the info dialog only if the
                // reply yields at least one detail.
                loadSectorInfo(sectorId);
            }
        });

        giveWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The driver list is fetched first. DriversListTask opens the give-way dialog only
                // if it finds at least one driver.
                loadDrivers(sectorId);
            }
        });
    }

    /**
     * Asks the driver to confirm leaving the queue. Only the positive button calls leaveQueue(),
     * with the id captured by showSectorMenu().
     */
    private void showLeaveDialog(final int sectorId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        TextView titleView = new TextView(getContext());
        titleView.setPadding(10,10,10,10);
        titleView.setGravity(Gravity.CENTER);

        // The bold font is applied as a span over the whole title, from 0 to its length, because a
        // custom title TextView does not take the dialog's own title styling.
        Typeface roboto = TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(roboto);

        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(getString(R.string.leaveSector));
        title.setSpan(
                typefaceSpan,
                0,
                getString(R.string.leaveSector).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.setText(title, TextView.BufferType.SPANNABLE);
        titleView.setTextSize(22);

        dialogBuilder.setCustomTitle(titleView);
        dialogBuilder.setMessage(R.string.leaveSectorQ);

        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setPositiveButton(R.string.queueLeave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                leaveQueue(sectorId);
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // These lookups use the platform ids for the dialog's message, positive (button1),
        // negative (button2) and neutral (button3) views, after show() has created them.
        TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);
        dialogMessage.setTextSize(18);

        Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
        positiveButton.setTextSize(18);
        positiveButton.setTransformationMethod(null);
        positiveButton.setTextColor(getResources().getColor(R.color.colorRed));

        Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);
        negativeButton.setTransformationMethod(null);

        Button close = (Button) dialog.findViewById(android.R.id.button3);
        close.setTextSize(18);
    }

    /**
     * Shows the selected sector's details, using selectedIndex for the title and sectorsHtml for
     * the body. It also offers joining the queue when the driver is not in it.
     */
    private void showInfoDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        TextView titleView = new TextView(getContext());
        titleView.setPadding(10,10,10,10);
        titleView.setGravity(Gravity.CENTER);

        Typeface roboto = TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(roboto);

        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(sectors.get(selectedIndex).getName());
        title.setSpan(
                typefaceSpan,
                0,
                sectors.get(selectedIndex).getName().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.setText(title, TextView.BufferType.SPANNABLE);
        titleView.setTextSize(22);

        dialogBuilder.setCustomTitle(titleView);

        // The body is parsed as HTML so the font colour tags added by build() take effect.
        dialogBuilder.setMessage(android.text.Html.fromHtml(sectorsHtml));
        dialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The Add button is only added when the queue position is exactly 0.
        if (sectors.get(selectedIndex).getQueuePosition() == 0) {
            dialogBuilder.setPositiveButton(getString(R.string.queueAdd), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Reads selectedIndex again when tapped, not at the time the dialog was built.
                    addToQueue(sectors.get(selectedIndex).getId());
                }
            });
        }

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);
        dialogMessage.setTextSize(18);

        Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
        positiveButton.setTextSize(18);
        positiveButton.setTransformationMethod(null);
        positiveButton.setTextColor(getResources().getColor(R.color.colorRed));

        Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);
        negativeButton.setTransformationMethod(null);

        Button close = (Button) dialog.findViewById(android.R.id.button3);
        close.setTextSize(18);
    }

    /**
     * Lets the driver pick a driver code from drivers and give way to that driver in the given
     * sector.
     */
    @SuppressLint("InflateParams")
    private void showGiveWayDialog(final int sectorId) {

        // One-element array so the anonymous listeners below can change the selection despite the
        // final local. It holds the chosen driver's code, the first driver's until the spinner
        // reports a pick.
        final int[] driverSelection = {0};
        // If drivers is empty, the selection stays 0. DriversListTask only opens this dialog when
        // the list is non-empty.
        if (!drivers.isEmpty()) {
            driverSelection[0] = drivers.get(0);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
        if (inflater != null) {
            layout = inflater.inflate(R.layout.dialog_give_way, null);
        }

        TextView titleView = new TextView(getContext());
        titleView.setPadding(10,10,10,10);
        titleView.setGravity(Gravity.CENTER);

        Typeface roboto = TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(roboto);

        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(sectors.get(selectedIndex).getName());
        title.setSpan(
                typefaceSpan,
                0,
                sectors.get(selectedIndex).getName().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.setText(title, TextView.BufferType.SPANNABLE);
        titleView.setTextSize(22);

        dialogBuilder.setCustomTitle(titleView);

        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(getString(R.string.giveWayQueue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Sends the sector id captured by the menu along with whatever code the spinner
                // last reported.
                giveWay(sectorId, driverSelection[0]);
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        Spinner driversSpinner = (Spinner) dialog.findViewById(R.id.driversSpinner);

        // Spinner labels are the driver codes as text, in the same order as drivers, so a spinner
        // position indexes drivers directly.
        String[] spinnerValues = new String[drivers.size()];
        for (int j = 0; j < drivers.size(); j++) {
            spinnerValues[j] = String.valueOf(drivers.get(j));
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerValues);

        spinnerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        driversSpinner.setAdapter(spinnerAdapter);
        driversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {
                // For example, with drivers [12, 34], picking the second entry sets the selection
                // to 34.
                driverSelection[0] = drivers.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });

        Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
        positiveButton.setTextSize(18);
        positiveButton.setTransformationMethod(null);
        positiveButton.setTextColor(getResources().getColor(R.color.colorRed));
        Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);
        negativeButton.setTransformationMethod(null);
        Button close = (Button) dialog.findViewById(android.R.id.button3);
        close.setTextSize(18);
    }

    /**
     * Sends the sector id as a string, and AddQueueTask parses it back to an int. Above Honeycomb
     * the task goes to BackgroundTask's shared pool executor. If the executor rejects the task,
     * the rejection is logged and the request is dropped.
     */
    private void addToQueue(int selection) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new AddQueueTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(selection));
            } else {
                new AddQueueTask().execute(String.valueOf(selection));
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    /**
     * Leaves the queue of the given sector. Submission and rejection work as in addToQueue().
     */
    private void leaveQueue(int selection) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new LeaveQueueTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(selection));
            } else {
                new LeaveQueueTask().execute(String.valueOf(selection));
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    /**
     * Fetches details for one sector. The parsed result replaces sectorDetails and may open the
     * info dialog.
     */
    private void loadSectorInfo(int selection) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new SectorDetailsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(selection));
            } else {
                new SectorDetailsTask().execute(String.valueOf(selection));
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    /**
     * Takes no arguments. SectorsListTask fetches the full sector list for the current profile.
     */
    private void loadSectors() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new SectorsListTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new SectorsListTask().execute();
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    private void loadDrivers(int selection) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new DriversListTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(selection));
            } else {
                new DriversListTask().execute(String.valueOf(selection));
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    /**
     * The argument order matters: GiveWayTask reads the sector id from the first string and the
     * driver code from the second.
     */
    private void giveWay(int sectorId, int driverId) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new GiveWayTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(sectorId), String.valueOf(driverId));
            } else {
                new GiveWayTask().execute(String.valueOf(sectorId), String.valueOf(driverId));
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    /**
     * Starts one RadiusTask per call. The task reads the radius field when it runs, not when it is
     * queued.
     */
    private void updateRadius() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new RadiusTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new RadiusTask().execute();
            }
        } catch (RejectedExecutionException re) {
            Log.e("FragmentSectors", re.toString());
        }
    }

    /**
     * Joins a sector queue. No result handling is defined in this class, so the reply is not shown
     * to the driver here.
     */
    private class AddQueueTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Without a network, the task returns null and no request is made.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            return TordaTiaDriver.getProfile().enterSector(Integer.parseInt(strings[0]));
        }
    }

    private class LeaveQueueTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            return TordaTiaDriver.getProfile().leaveSector(Integer.parseInt(strings[0]));
        }
    }

    private class SectorDetailsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            return TordaTiaDriver.getProfile().getSectorDetailsJson(Integer.parseInt(strings[0]));
        }

        @Override
        protected void onPostExecute(String json) {
            // Stops on an empty or missing reply, or when isAdded() is false, before touching dialogs.
            if (json == null || json.isEmpty() || !isAdded()) return;

            // The parser fills sectorDetails through detailsListener. The dialog opens only when
            // at least one detail was added.
            SectorDetailsParser.parse(json, detailsListener);
            if (!sectorDetails.isEmpty()) {
                showInfoDialog();
            }
        }
    }

    private class SectorsListTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            return TordaTiaDriver.getProfile().getSectorsJson();
        }

        @Override
        protected void onPostExecute(String json) {
            if (json == null || json.isEmpty() || !isAdded()) return;

            // The parser updates sectors through sectorsListener, then refreshList() rebuilds the
            // visible adapter from it.
            SectorsParser.parse(json, sectorsListener);
            refreshList();
        }
    }

    /**
     * Fetches the drivers in a sector for the give-way dialog. The sector id is stored in a field
     * in doInBackground() and read back in onPostExecute().
     */
    private class DriversListTask extends BackgroundTask<String, String, String> {
        private int sectorId = 0;
        private ProgressDialog dialog = null;

        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            // The id is kept so onPostExecute() can pass it to showGiveWayDialog().
            sectorId = Integer.parseInt(strings[0]);

            return TordaTiaDriver.getProfile().getDriversJson(Integer.parseInt(strings[0]));
        }

        @Override
        protected void onProgressUpdate(String...strings) {
            super.onProgressUpdate(strings);

            // Creates the wait dialog at most once per task, however many progress updates arrive.
            if (dialog == null) {
                dialog = new ProgressDialog(getContext());
                dialog.setTitle(R.string.pleaseWait);
                dialog.setIndeterminate(true);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(String json) {
            // Any wait dialog is dismissed and drivers cleared before the reply is checked, so a
            // failed or empty reply leaves no stale codes behind.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            drivers.clear();

            if (json == null || json.isEmpty() || !isAdded()) return;

            try {
                JSONObject rootObject = new JSONObject(json);
                String jDrivers = rootObject.getString("packet");
                // A packet that is the text "null" means there are no drivers, and no dialog
                // opens. Otherwise the packet is a JSON array in string form.
                if (!jDrivers.equals("null")) {
                    JSONArray driversArray = new JSONArray(jDrivers);
                    for (int i = 0; i < driversArray.length(); i++) {
                        JSONObject driverObject = driversArray.getJSONObject(i);
                        // Each array element carries the driver code under "f1". For example,
                        // [{"f1":12},{"f1":34}] gives drivers [12, 34].
                        int drvCode = driverObject.getInt("f1");
                        drivers.add(drvCode);
                    }
                    if (!drivers.isEmpty()) {
                        showGiveWayDialog(sectorId);
                    }
                }
            } catch (JSONException je) {
                Log.e("FragmentSectors", je.toString());
            }
        }
    }

    private class GiveWayTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            int sectorId = Integer.parseInt(strings[0]);
            int driverId = Integer.parseInt(strings[1]);

            return TordaTiaDriver.getProfile().sendSectorTransfer(sectorId, driverId);
        }

        @Override
        protected void onPostExecute(String json) {
            if (json == null || json.isEmpty() || !isAdded()) return;

            try {
                JSONObject rootObject = new JSONObject(json);
                String jPacket = rootObject.getString("packet");
                if (!jPacket.equals("null")) {
                    // The packet holds a numeric result code as text. The text "null" shows
                    // nothing at all.
                    int result = Integer.parseInt(jPacket);
                    // Code 0 means success and shows an enlarged toast. -1 and -2 show their own
                    // error dialogs. Any other value is put into the interval error message, so 45
                    // shows that message with "45".
                    if (result == 0) {
                        Toast toast = Toast.makeText(getContext(), getString(R.string.giveWaySuccess),
                                Toast.LENGTH_LONG);
                        LinearLayout toastLayout = (LinearLayout) toast.getView();
                        TextView messageTextView = (TextView) toastLayout.getChildAt(0);
                        messageTextView.setTextSize(22);
                        toast.show();
                    } else if (result == -1) {
                        new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                                getString(R.string.giveWayError));
                    } else if (result == -2) {
                        new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                                getString(R.string.giveWayErrorPriority));
                    } else {
                        new DialogHelper().showCustomDialog(getContext(), getString(R.string.error),
                                getString(R.string.giveWayErrorInterval, String.valueOf(result)));
                    }
                }
            } catch (JSONException je) {
                Log.e("FragmentSectors", je.toString());
            }
        }
    }

    /**
     * Sends the current radius to get nearby orders. No result handling is defined in this class.
     */
    private class RadiusTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            if (!TordaTiaDriver.isNetworkAvailable()) return null;

            return TordaTiaDriver.getProfile().getNearbyOrders(radius);
        }
    }

}
