/*
 * Turns incoming flowmeter messages into a dashboard of fuel-rate graphs, counters, an event list
 * and a list of devices in the group, and passes counter values on to a records listener.
 * analyseMessage is the entry point. It decodes each message by its PGN and updates the
 * GroupListItem for the sending address. Index 0 is this unit, and the other entries come from the
 * group configuration. It also updates the separate diffSlaveItem. In master mode, the master and
 * slave readings are fed into DiffModeCalculator, and a runnable on the main looper polls the
 * calculator every 5 seconds. Events found by each item's fuelRateHelper are queued for
 * checkEvents, while addNewEvent fills the displayed list. setRecordsDataChangeListener has to be
 * called before messages arrive, because the listener is called without a null check.
 */
package com.gardarix.activity.fragments_FMs.S7;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.activity.fragments_FMs.FrBaseS7;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.DiffModeCalculator;
import com.gardarix.myclasses.GroupListItem;
import com.gardarix.myclasses.MyLegendRenderer;
import com.gardarix.myclasses.Unit;
import com.gardarix.myclasses.UnitsConverter;
import com.gardarix.myclasses.ViewHandler;
import com.gardarix.views.AnimatedTabHostListener;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Fr_Dashboard extends FrBaseS7 implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Passed to appendData as the most points each series keeps. GraphView drops the oldest point
     * once a series holds 360.
     */
    private static final int MAX_POINTS_COUNT = 360;
    /**
     * Width of the visible X window in milliseconds, since X values are Date.getTime() timestamps:
     * 1800000 ms is 30 minutes.
     */
    private static final long SERIES_INTERVAL = 1800000;
    /**
     * App-settings keys that store the baseline for the clearable fuel and hours counters. The
     * shown value is the current total minus this baseline.
     */
    private static final String SET_KEY_FUEL_CONSUMPTION = "Total fuel used";
    private static final String SET_KEY_HOURS_OF_OPERATION = "Hours of operation";
    /**
     * Tab indices that follow the order in which initTabs adds the tabs: 0 data, 1 counters, 2
     * events, 3 difference, 4 group.
     */
    private static final byte TAB_EVENTS = 2;
    private static final byte TAB_DIFF = 3;
    private static final byte TAB_GROUP = 4;

    /**
     * Updated by the tab-change listener and restored in initTabs, so the selected tab survives
     * the view being rebuilt while this instance stays alive.
     */
    private byte currentTab;

    /**
     * Backing list of EventsListItemAdapter, filled only through addNewEvent. Its last element is
     * shown as the latest event.
     */
    private final ArrayList<MyType.TPGN_EVENT_SINGLE> events = new ArrayList<>();
    private EventsListItemAdapter eventsListAdapter;

    /**
     * Queue of events found locally by createNewEvent. checkEvents drains it, so each event is
     * handed out once.
     */
    private final ArrayList<MyType.TPGN_EVENT_SINGLE> eventsList;
    private final String filesLocation;

    /**
     * Backing list of GroupListAdapter. Entry 0 stays this unit for the whole lifetime, and the
     * remaining entries are rebuilt on each PGN_SUM_CONFIG.
     */
    private final ArrayList<GroupListItem> groupItemsList;
    private GroupListAdapter groupListAdapter;
    /**
     * Slave flowmeter of the differential pair, kept outside the group list because it need not be
     * a group member. It counts as unset while its address is null.
     */
    private final GroupListItem diffSlaveItem;
    private final DiffModeCalculator diffCalculator;

    /**
     * Mode names indexed by mode value. They are loaded in onCreateView, and until then the mode
     * text is skipped. Values of 15 or more show as not available.
     */
    private String[] modeArray;

    /**
     * Left edge of the graph X axis in milliseconds. setUnits resets it when a unit is
     * initialised.
     */
    private long startTime;

    /**
     * Series 0 holds the total fuel rate, 1 the feed chamber and 2 the reverse chamber. Series 1
     * and 2 are drawn only for units with isDiff set.
     */
    private final LineGraphSeries<DataPoint>[] seriesFuelRateMain;
    /**
     * Series for the difference tab: 0 is the master minus slave difference, 1 the master rate and
     * 2 the slave rate.
     */
    private final LineGraphSeries<DataPoint>[] seriesFuelRateDiff;

    private RecordsDataChangeListener recordsDataChangeListener;

    private TabHost tabHost;

    private GraphView
            graphFuelRateMain, graphFuelRateDiff,
            graphFuelRateMainCameras, graphFuelRateDiffCameras;

    private TextView tV_ValMode, tV_ValTemp, tV_ValDtc, tV_ValDtcDiff, tV_ValEvents;

    /**
     * Last decoded difference-mode setting. Its masterMode flag gates every difference calculation
     * in analyseMessage and in the polling runnable.
     */
    private final MyType.TPGN_FLOW_DIFF_OPERATION_MODE pgn_flow_diff_operation_mode;

    private TableLayout tL_diffErrors;
    private TableRow tR_diffError, tR_negativeConsumption;

    private TextView[] tV_hResEngineTotalFuelUsedArray, tV_flowmeterHoursOfOperationArray, tV_fuelConsumptionInCameras;
    private TextView tV_hResEngineTotalFuelUsedClearable, tV_flowmeterHoursOfOperationClearable;
    private TextView
            tV_hResEngineTotalFuelUsedDiff, tV_hResEngineTotalFuelUsedNegativeDiff,
            tV_flowmeterHoursOfOperationDiff, tV_flowmeterHoursOfOperationNegativeDiff;
    private TextView tV_fuelRateDiff, tV_fuelRateDiffFeed, tV_fuelRateDiffReverse;
    private TextView tV_totalEvents, tV_flowmeterHoursOfOperationInterference;

    private ListView listViewEvents;

    private LinearLayout lL_lastEvent;
    private TextView tV_lastEventName, tV_lastEventSensorName, tV_lastEventDate, tV_lastEventTime;

    private TextView tV_totalVolume;

    /**
     * Bound to the main looper, so the polling runnable touches views on the UI thread even if it
     * is posted from elsewhere.
     */
    private final Handler updateDiffHandler;
    private Runnable updateDiffRunnable;
    private Button but_clearDiff, but_clearDiffNegative;
    /**
     * OR of the alarm flags of all events created since the last checkAlarm call.
     */
    private boolean alarm;

    /**
     * Only builds state here; views are bound later in initViews. The context is used just to
     * build the DiffModeCalculator.
     */
    public Fr_Dashboard(String filesLocation, String deviceAddress, Context context) {
        super();

        layout = R.layout.frag_dashboard;

        eventsList = new ArrayList<>(0);
        this.filesLocation = filesLocation;

        groupItemsList = new ArrayList<>(0);
        // Puts this unit in at index 0 before any message arrives, so later code can call get(0)
        // without a size check. Only this item's helper gets initEvents.
        groupItemsList.add(new GroupListItem());
        groupItemsList.get(0).fuelRateHelper.initEvents();

        diffSlaveItem = new GroupListItem();
        diffCalculator = new DiffModeCalculator(context, deviceAddress);

        startTime = new Date().getTime();
        // Three series per array, matching the index limit of 0..2 that seriesAddPoint enforces.
        seriesFuelRateMain = new LineGraphSeries[]{
                new LineGraphSeries<>(), new LineGraphSeries<>(), new LineGraphSeries<>()
        };
        seriesFuelRateDiff = new LineGraphSeries[]{
                new LineGraphSeries<>(), new LineGraphSeries<>(), new LineGraphSeries<>()
        };
        pgn_flow_diff_operation_mode = new MyType.TPGN_FLOW_DIFF_OPERATION_MODE();

        updateDiffHandler = new Handler(Looper.getMainLooper());
        // The runnable polls the diff calculator and reposts itself every 5000 ms while the unit
        // is online. Once the unit goes offline the chain stops, and only the
        // PGN_FLOW_DIFF_OPERATION_MODE handler starts it again.
        updateDiffRunnable = () -> {
            if(pgn_flow_diff_operation_mode.masterMode) {
                // Record values are the calculator counters divided by 1000, while the display
                // multiplies by 0.000001. For example, a fuelConsumption of 2500000 sends 2500 to
                // the records and shows 2.5 in the converter's volume units.
                MyType.TCounters counters = diffCalculator.calculateDiffFuelConsumption();
                recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_DIFF, Fr_RecordsBook.FUEL_CONSUMPTION, counters.fuelConsumption / 1000);
                recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_DIFF, Fr_RecordsBook.FUEL_CONSUMPTION_NEG, counters.fuelConsumptionNegative / 1000);
                recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_DIFF, Fr_RecordsBook.WORKING_HOURS, counters.hoursOfOperations / 1000);
                recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_DIFF, Fr_RecordsBook.WORKING_HOURS_NEG, counters.hoursOfOperationsNegative / 1000);

                // When counters.mode is WAIT_DATA the records above are still sent, but no text or
                // visibility is changed. isAdded() keeps getActivity() and the views from being
                // used while the fragment is detached.
                if(isAdded() && counters.mode != MyConst.FuelRateMode.WAIT_DATA) {
                    String value;
                    value = counters.fuelConsumption != Const.NOT_VALID
                            ? converter.getCalculatedValue(counters.fuelConsumption * 0.000001, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true)
                            : Const.sNOT_AVAILABLE;
                    ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedDiff, value);

                    value = counters.fuelConsumptionNegative != Const.NOT_VALID
                            ? converter.getCalculatedValue(counters.fuelConsumptionNegative * 0.000001, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true)
                            : Const.sNOT_AVAILABLE;
                    ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedNegativeDiff, value);

                    // Hours counters divided by 1000 give seconds for sec2h_m_s, so 3600000 is
                    // passed as 3600 seconds.
                    value = Common.sec2h_m_s(getActivity(), counters.hoursOfOperations / 1000);
                    ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationDiff, value);

                    value = Common.sec2h_m_s(getActivity(), counters.hoursOfOperationsNegative / 1000);
                    ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationNegativeDiff, value);

                    // The error table and the difference DTC label appear for negative mode, error
                    // mode or a fuel-rate timeout. The two rows below then choose which reason is
                    // listed.
                    ViewHandler.setVisibility(tL_diffErrors, (counters.mode == MyConst.FuelRateMode.NEGATIVE_MODE || counters.mode == MyConst.FuelRateMode.ERROR || diffCalculator.isFuelRateTimeout()));
                    ViewHandler.setVisibility(tV_ValDtcDiff, (counters.mode == MyConst.FuelRateMode.NEGATIVE_MODE || counters.mode == MyConst.FuelRateMode.ERROR || diffCalculator.isFuelRateTimeout()));
                    ViewHandler.setVisibility(tR_diffError, (counters.mode == MyConst.FuelRateMode.ERROR || diffCalculator.isFuelRateTimeout()));
                    ViewHandler.setVisibility(tR_negativeConsumption, (counters.mode == MyConst.FuelRateMode.NEGATIVE_MODE));
                }
            }
            // This is the only place the runnable reposts itself, so when the unit is offline at
            // the end of a run the polling stops.
            if(unit.isOnline()) {
                updateDiffHandler.postDelayed(updateDiffRunnable, 5000);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // updateEventTable below uses eventsListAdapter and the event views, which are assigned in
        // initViews, so those must be set before it runs.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        initTabs(view);

        updateEventTable();

        // Loaded after the tabs are built. Any mode update that arrives before this point leaves
        // the mode text unchanged.
        modeArray = getResources().getStringArray(R.array.flowmeter_modes);

        return view;
    }

    @Override
    protected void initViews(View view) {
        tV_serialName = view.findViewById(R.id.tV_dashboard_serialName);

        graphFuelRateMain = view.findViewById(R.id.graph_dashboard_fuelRateMain);
        // The main graph always shows the total-rate series; the chamber graph is set up and shown
        // only for units with isDiff set.
        initGraphView(graphFuelRateMain, seriesFuelRateMain[0], getResources().getColor(R.color.colorChart));
        graphFuelRateMain.setTitle(getString(R.string.dfm_fuelRate));

        graphFuelRateMainCameras = view.findViewById(R.id.graph_dashboard_fuelRateMainCameras);
        if(unit.isDiff) {
            initGraphView(graphFuelRateMainCameras, seriesFuelRateMain[1], getResources().getColor(R.color.colorChartFeed));
            initGraphView(graphFuelRateMainCameras, seriesFuelRateMain[2], getResources().getColor(R.color.colorChartReverse));

            ViewHandler.setVisibility(graphFuelRateMainCameras, true);
        }

        tV_ValTemp = view.findViewById(R.id.tV_dashboard_ValTemperature);
        tV_ValEvents = view.findViewById(R.id.tV_dashboard_ValEvents);
        tV_ValEvents.setOnClickListener(this);
        tV_ValDtc = view.findViewById(R.id.tV_dashboard_ValDtc);
        tV_ValDtcDiff = view.findViewById(R.id.tV_dashboard_ValDtcDiff);
        tV_ValDtc.setOnClickListener(this);
        tV_ValDtcDiff.setOnClickListener(this);
        tV_ValMode = view.findViewById(R.id.tV_dashboard_ValMode);

        view.findViewById(R.id.iV_dashboard_dtc).setOnClickListener(this);
        view.findViewById(R.id.iV_dashboard_events).setOnClickListener(this);

        // The chamber counters and the negative row exist only on units with isDiff set.
        ViewHandler.setVisibility(view.findViewById(R.id.lL_dashboard_fuelConsumptionInCameras), unit.isDiff);
        ViewHandler.setVisibility(view.findViewById(R.id.tR_dashboard_negative), unit.isDiff);

        // The five views follow the order of the five 4-byte counters in the fuel-consumption PGN:
        // view i shows bytes 4i to 4i+3 and matches records position i.
        tV_hResEngineTotalFuelUsedArray = new TextView[]{
                view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsed),
                view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsedIdle),
                view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsedOptimal),
                view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsedOverload),
                view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsedCheat)
        };

        // Same layout as the fuel views: five 4-byte hour counters, shown through sec2h_m_s.
        tV_flowmeterHoursOfOperationArray = new TextView[]{
                view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperation),
                view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationIdle),
                view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationOptimal),
                view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationOverload),
                view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationCheat)
        };
        tV_flowmeterHoursOfOperationInterference = view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationInterference);

        // Ordered to match the five 4-byte counters of PGN_S7_FLOW_FUELCONSUMPTION_DIFF.
        tV_fuelConsumptionInCameras = new TextView[]{
                view.findViewById(R.id.tV_dfm_hResTotalFuelUsedFeed),
                view.findViewById(R.id.tV_dfm_hResTotalFuelUsedReverse),
                view.findViewById(R.id.tV_dfm_hResTotalFuelUsedNegative),
                view.findViewById(R.id.tV_dfm_hResTotalFuelUsedFeedCheating),
                view.findViewById(R.id.tV_dfm_hResTotalFuelUsedReverseCheating)
        };

        tV_hResEngineTotalFuelUsedClearable = view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsed_clearable);
        tV_flowmeterHoursOfOperationClearable = view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperation_clearable);

        Button clearCountersButton = view.findViewById(R.id.button_dashboard_clearCounters);
        // Enabled state is taken once, from the online status at view creation.
        clearCountersButton.setEnabled(unit.isOnline());
        clearCountersButton.setOnClickListener((v) -> {
            // Saves the current totals as the new baseline only when both are valid, so the
            // clearable counters fall back to zero on the next update. If either total is
            // NOT_VALID, the click does nothing.
            if (groupItemsList.get(0).fuelConsumption != Const.NOT_VALID
                    && groupItemsList.get(0).hoursOfOperation != Const.NOT_VALID) {
                Common.saveAppSettings(getActivity(), SET_KEY_FUEL_CONSUMPTION, groupItemsList.get(0).fuelConsumption);
                Common.saveAppSettings(getActivity(), SET_KEY_HOURS_OF_OPERATION, groupItemsList.get(0).hoursOfOperation);

                showCurrentMessage();
            }
        });

        lL_lastEvent = view.findViewById(R.id.lL_dashboard_lastEvent);
        lL_lastEvent.setOnClickListener(this);

        tV_lastEventName = view.findViewById(R.id.tV_eventsListItem_eventName);
        tV_lastEventSensorName = view.findViewById(R.id.tV_eventsListItem_sensorName);
        tV_lastEventDate = view.findViewById(R.id.tV_eventsListItem_date);
        tV_lastEventTime = view.findViewById(R.id.tV_eventsListItem_time);

        // Adapters live in fields and are created only once, so a rebuilt view reuses the same
        // lists and data.
        if(eventsListAdapter == null) {
            eventsListAdapter = new EventsListItemAdapter(getActivity());
        }

        listViewEvents = view.findViewById(R.id.lV_dashboard_eventsList);
        listViewEvents.setAdapter(eventsListAdapter);
        listViewEvents.setOnItemClickListener(this);

        tV_totalEvents = view.findViewById(R.id.tV_dashboard_totalEventsValue);

        tV_fuelRateDiff = view.findViewById(R.id.tV_dfm_fuelRateDiff);
        tV_fuelRateDiffFeed = view.findViewById(R.id.tV_dfm_fuelRateDiffFeed);
        tV_fuelRateDiffReverse = view.findViewById(R.id.tV_dfm_fuelRateDiffReverce);

        tV_hResEngineTotalFuelUsedDiff = view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsedDiff);
        tV_hResEngineTotalFuelUsedNegativeDiff = view.findViewById(R.id.tV_dfm_hResEngineTotalFuelUsedNegativeDiff);
        tV_flowmeterHoursOfOperationDiff = view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationDiff);
        tV_flowmeterHoursOfOperationNegativeDiff = view.findViewById(R.id.tV_dfm_flowmeterHoursOfOperationNegativeDiff);

        graphFuelRateDiff = view.findViewById(R.id.graph_dashboard_fuelRateDiff);
        initGraphView(graphFuelRateDiff, seriesFuelRateDiff[0], getResources().getColor(R.color.colorChart));
        graphFuelRateDiff.setTitle(getString(R.string.dfm_fuelRate));

        graphFuelRateDiffCameras = view.findViewById(R.id.graph_dashboard_fuelRateDiffCameras);
        // The difference tab is used only by units without isDiff (initTabs hides it otherwise),
        // so its chamber series are attached just in that case.
        if (!unit.isDiff) {
            initGraphView(graphFuelRateDiffCameras, seriesFuelRateDiff[1], getResources().getColor(R.color.colorChartFeed));
            initGraphView(graphFuelRateDiffCameras, seriesFuelRateDiff[2], getResources().getColor(R.color.colorChartReverse));
        }

        but_clearDiff = view.findViewById(R.id.button_dashboard_clearCountersDiff);
        but_clearDiff.setEnabled(unit.isOnline());
        // resetDiff clears the positive difference counters and resetDiffNegative clears the
        // negative ones; each button is enabled only if the unit was online when the view was
        // created.
        but_clearDiff.setOnClickListener((v) -> {
            diffCalculator.resetDiff();

            showCurrentMessage();
        });

        but_clearDiffNegative = view.findViewById(R.id.button_dashboard_clearCountersDiffNegative);
        but_clearDiffNegative.setEnabled(unit.isOnline());
        but_clearDiffNegative.setOnClickListener((v) -> {
            diffCalculator.resetDiffNegative();

            showCurrentMessage();
        });

        tL_diffErrors = view.findViewById(R.id.tL_dashboard_diffErrors);
        tR_diffError = view.findViewById(R.id.tR_dashboard_diffError);
        tR_negativeConsumption = view.findViewById(R.id.tR_dashboard_negativeConsumption);

        if(groupListAdapter == null) {
            groupListAdapter = new GroupListAdapter(getActivity());
        }

        ListView listViewGroup = view.findViewById(R.id.lV_dashboard_slavesList);
        listViewGroup.setAdapter(groupListAdapter);

        tV_totalVolume = view.findViewById(R.id.tV_dashboard_totalFuelUsedSum);
    }

    @Override
    public void analyseMessage(MyType.TMessageAdv message) {
        // The base class handles the message first. slaveIndex is the position of the sender in
        // the group list, or -1 if the sender is not in the group.
        super.analyseMessage(message);

        int slaveIndex = getSlaveIndex(message.address);
        switch (message.pgn) {
            case PGN.PGN_SUM_CONFIG: { // group configuration
                MyType.TPGN_SUM_CONFIG pgn_sum_config = new MyType.TPGN_SUM_CONFIG();

                // Keeps entry 0 and rebuilds the rest. If the configuration fails to decode, the
                // group shrinks to this unit alone.
                GroupListItem item = groupItemsList.get(0);
                groupItemsList.clear();
                groupItemsList.add(item);

                if (pgn_sum_config.setPGNDataBytes(message.data)) {
                    // One item per address, up to the decoded count; each new item is built with
                    // the files location.
                    for (byte i = 0; i < pgn_sum_config.count; i++) {
                        groupItemsList.add(new GroupListItem(pgn_sum_config.addresses[i], filesLocation));
                    }
                }

                updateGroupTable();
                break;
            }

            case PGN.PGN_S7_FLOW_PARAMETERS: { // flow parameters
                MyType.DfmFlowParameters dfmFlowPgn = new MyType.DfmFlowParameters(message.data);

                // Group members get all parameters. Only entry 0 drives the dashboard views, and
                // events are checked for every member.
                if (slaveIndex >= 0) {
                    groupItemsList.get(slaveIndex).fuelRateHelper.setCurrentParameters(
                            dfmFlowPgn.fuelRate,
                            dfmFlowPgn.fuelRateFeed,
                            dfmFlowPgn.fuelRateReverse,
                            dfmFlowPgn.temperature
                    );

                    groupItemsList.get(slaveIndex).setOtherParameters(
                            dfmFlowPgn.dtcMask,
                            dfmFlowPgn.eventsMask,
                            dfmFlowPgn.mode,
                            message.date
                    );

                    if(slaveIndex == 0) {
                        viewCurrentParameters(groupItemsList.get(0), dfmFlowPgn.interferenceTime);
                    }

                    checkGroupListEvents(groupItemsList.get(slaveIndex));
                }
                // The slave is matched separately because it may not be in the group. equals
                // returns false while its address is still null.
                if(message.address.equals(diffSlaveItem.address)) {
                    diffSlaveItem.fuelRateHelper.setCurrentParameters(dfmFlowPgn.fuelRate, dfmFlowPgn.temperature);
                }

                // Only a master needs the live difference rate; the sender's address picks the
                // master or the slave side.
                if(pgn_flow_diff_operation_mode.masterMode) {
                    updateMasterSlaveFuelRate(message.address);
                }
                break;
            }

            case PGN.PGN_S7_FLOW_PARAMETERS_4K: { // marine flow parameters
                // The marine variant passes an average rate instead of the feed and reverse rates.
                MyType.DfmMarineFlowParameters dfmFlowPgn = new MyType.DfmMarineFlowParameters(message.data);

                if (slaveIndex >= 0) {
                    groupItemsList.get(slaveIndex).fuelRateHelper.setCurrentParameters(
                            dfmFlowPgn.fuelRate,
                            dfmFlowPgn.fuelRateAvr,
                            dfmFlowPgn.temperature
                    );

                    groupItemsList.get(slaveIndex).setOtherParameters(
                            dfmFlowPgn.dtcMask,
                            dfmFlowPgn.eventsMask,
                            dfmFlowPgn.mode,
                            message.date
                    );

                    if(slaveIndex == 0) {
                        viewCurrentParameters(groupItemsList.get(0), dfmFlowPgn.interferenceTime);
                    }

                    checkGroupListEvents(groupItemsList.get(slaveIndex));
                }
                if(message.address.equals(diffSlaveItem.address)) {
                    diffSlaveItem.fuelRateHelper.setCurrentParameters(dfmFlowPgn.fuelRate, dfmFlowPgn.temperature);
                }

                if(pgn_flow_diff_operation_mode.masterMode) {
                    updateMasterSlaveFuelRate(message.address);
                }
                break;
            }

            case PGN.PGN_S7_FLOW_FUELCONSUMPTION: { // fuel used
                // Bytes 0 to 3 hold the total, and bytes 16 to 19, the fifth counter, go to the
                // cheating counter.
                long fuelConsumption = Common.fromByteArray(message.data, 0, 4);

                if (slaveIndex >= 0) {
                    groupItemsList.get(slaveIndex).fuelConsumption = fuelConsumption;
                    groupItemsList.get(slaveIndex).fuelRateHelper.setFuelConsumptionCheating(Common.fromByteArray(message.data, 16, 20));

                    // The views are null before initViews. The loop needs at least 20 bytes, one
                    // 4-byte counter per view.
                    if (slaveIndex == 0 && tV_hResEngineTotalFuelUsedArray != null) {
                        if (message.data.length >= tV_hResEngineTotalFuelUsedArray.length * 4) {
                            // i and index move together, and j is the byte offset: i = 2 reads
                            // bytes 8 to 11 into the optimal view and records position 2. Display
                            // values are scaled by 0.001.
                            for (int i = 0, j = 0, index = 0; i < tV_hResEngineTotalFuelUsedArray.length; i++, j += 4, index++) {
                                long value = Common.fromByteArray(message.data, j, j + 4);

                                String stringValue = value != Const.NOT_VALID
                                        ? converter.getCalculatedValue(value * 0.001, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true)
                                        : Const.sNOT_AVAILABLE;
                                ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedArray[i], stringValue);

                                recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_MAIN, index, value);
                            }
                        }

                        // Clearable value is the total minus the saved baseline, floored at zero.
                        // A total of 150000 with a baseline of 100000 shows 50 after the 0.001
                        // scale. A baseline larger than the total shows 0.
                        if (getActivity() != null && fuelConsumption != Const.NOT_VALID) {
                            long loadedFuelConsumption = Common.loadAppSettings(getActivity(), SET_KEY_FUEL_CONSUMPTION, 0L);
                            long clearableFuelConsumption = (fuelConsumption - loadedFuelConsumption) < 0 ? 0 : fuelConsumption - loadedFuelConsumption;
                            ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedClearable,
                                converter.getCalculatedValue(clearableFuelConsumption * 0.001, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true));
                        }
                    }
                }
                if(message.address.equals(diffSlaveItem.address)) {
                    diffSlaveItem.fuelConsumption = fuelConsumption;
                }

                if(pgn_flow_diff_operation_mode.masterMode) {
                    updateDiffFuelConsumption(message.address);
                }
                break;
            }

            case PGN.PGN_S7_FLOW_FUELCONSUMPTION_4K: { // marine fuel used
                // Marine counters are multiplied by 10 to match the standard scale: a raw 1234
                // becomes 12340, which shows as 12.34 after the 0.001 scale.
                long fuelConsumption = Common.fromByteArray(message.data, 0, 4) * 10;

                if (slaveIndex >= 0) {
                    groupItemsList.get(slaveIndex).fuelConsumption = fuelConsumption;
                    groupItemsList.get(slaveIndex).fuelRateHelper.setFuelConsumptionCheating(Common.fromByteArray(message.data, 16, 20) * 10);

                    if (slaveIndex == 0 && tV_hResEngineTotalFuelUsedArray != null) {
                        if (message.data.length >= tV_hResEngineTotalFuelUsedArray.length * 4) {
                            for (int i = 0, j = 0, index = 0; i < tV_hResEngineTotalFuelUsedArray.length; i++, j += 4, index++) {
                                // These per-field values are not yet scaled, so they are compared
                                // with NOT_VALID directly. They are then shown with 0.01 and
                                // recorded times 10, which matches the standard message.
                                long value = Common.fromByteArray(message.data, j, j + 4);

                                String stringValue = value != Const.NOT_VALID
                                        ? converter.getCalculatedValue(value * 0.01, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true)
                                        : Const.sNOT_AVAILABLE;
                                ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedArray[i], stringValue);

                                recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_MAIN, index, value * 10);
                            }
                        }
                        // fuelConsumption has already been multiplied by 10, so its invalid marker
                        // is NOT_VALID * 10.
                        if (getActivity() != null && fuelConsumption != Const.NOT_VALID * 10) {
                            long loadedFuelConsumption = Common.loadAppSettings(getActivity(), SET_KEY_FUEL_CONSUMPTION, 0L);
                            long clearableFuelConsumption = (fuelConsumption - loadedFuelConsumption) < 0 ? 0 : fuelConsumption - loadedFuelConsumption;
                            ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedClearable,
                                    converter.getCalculatedValue(clearableFuelConsumption * 0.001, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true));
                        }
                    }
                }
                if(message.address.equals(diffSlaveItem.address)) {
                    diffSlaveItem.fuelConsumption = fuelConsumption;
                }

                if(pgn_flow_diff_operation_mode.masterMode) {
                    updateDiffFuelConsumption(message.address);
                }
                break;
            }

            case PGN.PGN_S7_FLOW_HOURS_OPERATION: // hours of operation
            case PGN.PGN_S7_FLOW_HOURS_OPERATION_4K: { // marine hours of operation
                // Hour counters have the same scale in both variants, so one branch serves both.
                // Only entry 0 stores its hours; other group members do not.
                long hoursOfOperation = Common.fromByteArray(message.data, 0, 4);

                if(slaveIndex == 0) {
                    groupItemsList.get(slaveIndex).hoursOfOperation = hoursOfOperation;

                    if(tV_flowmeterHoursOfOperationArray != null && message.data.length >= tV_flowmeterHoursOfOperationArray.length * 4) {
                        for (int i = 0, j = 0; i < tV_flowmeterHoursOfOperationArray.length; i++, j += 4) {
                            long value = Common.fromByteArray(message.data, j, j + 4);

                            // Text is set only while attached, because sec2h_m_s needs the
                            // activity. Records are sent even when the fragment is detached.
                            if(isAdded()) {
                                String stringValue = value != Const.NOT_VALID
                                        ? Common.sec2h_m_s(getActivity(), value)
                                        : Const.sNOT_AVAILABLE;
                                ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationArray[i], stringValue);
                            }

                            // The five hour counters go to consecutive record positions starting
                            // at WORKING_HOURS.
                            recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_MAIN, Fr_RecordsBook.WORKING_HOURS + i, value);
                        }
                    }

                    // Same floor-at-zero baseline subtraction as the fuel counter, in seconds.
                    if(getActivity() != null && groupItemsList.get(slaveIndex).hoursOfOperation != Const.NOT_VALID) {
                        long loadedHoursOfOperation = Common.loadAppSettings(getActivity(), SET_KEY_HOURS_OF_OPERATION, 0L);
                        long clearableHoursOfOperation = (groupItemsList.get(slaveIndex).hoursOfOperation - loadedHoursOfOperation) < 0 ? 0 : groupItemsList.get(slaveIndex).hoursOfOperation - loadedHoursOfOperation;
                        ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationClearable,
                                Common.sec2h_m_s(getActivity(), clearableHoursOfOperation));
                    }
                }
                if(message.address.equals(diffSlaveItem.address)) {
                    diffSlaveItem.hoursOfOperation = hoursOfOperation;
                }

                if(pgn_flow_diff_operation_mode.masterMode) {
                    updateDiffHoursOfOperation(message.address);
                }
                break;
            }

            case PGN.PGN_S7_FLOW_FUELCONSUMPTION_DIFF: { // fuel consumption in cameras
                // Only this unit's chamber counters are shown. Bytes 8 to 11, the third counter,
                // are also recorded as negative consumption.
                if (slaveIndex == 0) {
                    long fuelConsumptionNegative = Common.fromByteArray(message.data, 8, 12);
                    recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_MAIN, Fr_RecordsBook.FUEL_CONSUMPTION_NEG, fuelConsumptionNegative);

                    if(message.data.length >= tV_fuelConsumptionInCameras.length * 4) {
                        for (int i = 0, j = 0; i < tV_fuelConsumptionInCameras.length; i++, j += 4) {
                            long value = Common.fromByteArray(message.data, j, j + 4);

                            String stringValue = value != Const.NOT_VALID
                                    ? converter.getCalculatedValue(value * 0.001, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true)
                                    : Const.sNOT_AVAILABLE;
                            ViewHandler.textViewSetText(tV_fuelConsumptionInCameras[i], stringValue);
                        }
                    }
                }
                break;
            }

            case PGN.PGN_FLOW_DIFF_OPERATION_MODE: { // diff operation mode
                if(pgn_flow_diff_operation_mode.setPGNDataBytes(message.data)) {
                    // The slave address arrives as MAC bytes and is turned into the same string
                    // form as message.address.
                    String address = Common.getMACFromBytes(pgn_flow_diff_operation_mode.slaveAddress);

                    //настройка главного и подчиненного расходомеров
                    if(diffSlaveItem.address == null) {
                        diffCalculator.init();
                    } else if(!diffSlaveItem.address.equals(address)) {
                        diffCalculator.reset();
                    }

                    diffSlaveItem.address = address;

                    //настройки разностных режимов работы
                    diffCalculator.setDiffSettings(
                            pgn_flow_diff_operation_mode.masterMode,
                            pgn_flow_diff_operation_mode.diffCorrectionCoefficient,
                            pgn_flow_diff_operation_mode.hydraCompensator
                    );

                    //настройка вкладки "разность"
                    updateDiffHandler.removeCallbacks(updateDiffRunnable);

                    // These views belong to the difference tab, which only units without isDiff
                    // show.
                    if (!unit.isDiff) {
                        ViewHandler.setVisibility(graphFuelRateDiff, pgn_flow_diff_operation_mode.masterMode);
                        ViewHandler.setVisibility(graphFuelRateDiffCameras, pgn_flow_diff_operation_mode.masterMode);

                        ViewHandler.setVisibility(but_clearDiff, pgn_flow_diff_operation_mode.masterMode);
                        ViewHandler.setVisibility(but_clearDiffNegative, pgn_flow_diff_operation_mode.masterMode);
                    }
                    if(pgn_flow_diff_operation_mode.masterMode) {
                        if (unit.isOnline()) {
                            updateDiffHandler.postDelayed(updateDiffRunnable, 5000);
                        }
                    } else {
                        ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedDiff, Const.sNOT_AVAILABLE);
                        ViewHandler.textViewSetText(tV_hResEngineTotalFuelUsedNegativeDiff, Const.sNOT_AVAILABLE);
                        ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationDiff, Const.sNOT_AVAILABLE);
                        ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationNegativeDiff, Const.sNOT_AVAILABLE);
                    }
                }
                break;
            }

            case PGN.PGN_EVENTS_CONFIG: { // events configuration
                MyType.TPGN_EVENTS_CONFIG eventConfigPgn = new MyType.TPGN_EVENTS_CONFIG();
                if(eventConfigPgn.setPGNDataBytes(message.data)) {
                    // Event settings go only to this unit's helper; other group members keep their
                    // own settings.
                    groupItemsList.get(0).fuelRateHelper.setEventsSettings(eventConfigPgn);
                }

                break;
            }
        }
    }

    @Override
    public void initUnit(Unit unit) {
        super.initUnit(unit);

        // Lets getSlaveIndex match this unit's own messages to entry 0.
        groupItemsList.get(0).address = unit.getAddress();
    }

    @Override
    public void setUnits(boolean isInitUnit) {
        // Y limits are recomputed on every call, because they go through the unit converter and
        // the serial's maximum flow rate.
        super.setUnits(isInitUnit);

        graphViewSetYLimits(graphFuelRateMain);

        if (!unit.isDiff) {
            graphViewSetYLimits(graphFuelRateDiff);
            graphViewSetYLimits(graphFuelRateDiffCameras);
        } else {
            graphViewSetYLimits(graphFuelRateMainCameras);
        }

        // On a new unit, the window restarts at now and all series are replaced, so points from
        // the previous unit are not shown.
        if(isInitUnit) {
            int[] colors = new int[]{
                    getResources().getColor(R.color.colorChart),
                    getResources().getColor(R.color.colorChartFeed),
                    getResources().getColor(R.color.colorChartReverse)
            };

            startTime = new Date().getTime();

            graphFuelRateMain.removeAllSeries();
            seriesFuelRateMain[0] = new LineGraphSeries<>();
            initGraphView(graphFuelRateMain, seriesFuelRateMain[0], colors[0]);

            if (unit.isDiff) {
                graphFuelRateMainCameras.removeAllSeries();
                seriesFuelRateMain[1] = new LineGraphSeries<>();
                seriesFuelRateMain[2] = new LineGraphSeries<>();
                initGraphView(graphFuelRateMainCameras, seriesFuelRateMain[1], colors[1]);
                initGraphView(graphFuelRateMainCameras, seriesFuelRateMain[2], colors[2]);
            } else {
                graphFuelRateDiff.removeAllSeries();
                graphFuelRateDiffCameras.removeAllSeries();

                // All three difference series are recreated, matching indices 0 to 2.
                for (byte i = 0; i <= 2; i++) {
                    seriesFuelRateDiff[i] = new LineGraphSeries<>();
                }

                initGraphView(graphFuelRateDiff, seriesFuelRateDiff[0], colors[0]);
                initGraphView(graphFuelRateDiffCameras, seriesFuelRateDiff[1], colors[1]);
                initGraphView(graphFuelRateDiffCameras, seriesFuelRateDiff[2], colors[2]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // DTC views open the self-diagnostics fragment, event views switch to the events tab, and
        // the difference DTC label opens the difference tab.
        switch(v.getId()) {
            case R.id.tV_dashboard_ValDtc:
            case R.id.iV_dashboard_dtc:
                setFragment(Const.FR_SELFD_INDEX);
                break;
            case R.id.iV_dashboard_events:
            case R.id.tV_dashboard_ValEvents:
            case R.id.lL_dashboard_lastEvent:
                tabHost.setCurrentTab(TAB_EVENTS);
                break;
            case R.id.tV_dashboard_ValDtcDiff:
                tabHost.setCurrentTab(TAB_DIFF);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Reads the event from the adapter, which is backed by events, and opens the event dialog
        // through MainActivity.
        MyType.TPGN_EVENT_SINGLE event = eventsListAdapter.getItem(position);
        if (event != null) {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity != null) {
                mainActivity.createDialogEvent(Common.getEventSensorName(mainActivity, event.address),
                                                event.spn,
                                                event.data,
                                                event.date);
            }
        }
    }

    /**
     * The tabs are added in a fixed order, and the TAB_ constants depend on that order. The tags
     * themselves are not used elsewhere in the shown code.
     */
    private void initTabs(View view){
        TabHost.TabSpec spec;

        tabHost = view.findViewById(R.id.tH_dashboard);
        tabHost.setup();

        spec = tabHost.newTabSpec("tag1");
        spec.setIndicator(getString(R.string.tab_data));
        spec.setContent(R.id.inc_dashboard_data);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag2");
        spec.setIndicator(getString(R.string.tab_counters));
        spec.setContent(R.id.inc_dashboard_counters);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag3");
        spec.setIndicator(getString(R.string.events_events));
        spec.setContent(R.id.inc_dashboard_events);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag4");
        spec.setIndicator(getResources().getString(R.string.tab_diff));
        spec.setContent(R.id.inc_dashboard_diff);
        tabHost.addTab(spec);
        // The difference tab is hidden for units with isDiff. For other units this fragment is
        // registered as the touch listener of its content.
        if(unit.isDiff) {
            tabHost.getTabWidget().getChildAt(TAB_DIFF).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.inc_dashboard_diff).setOnTouchListener(this);
        }

        spec = tabHost.newTabSpec("tag5");
        spec.setIndicator(getString(R.string.tab_group));
        spec.setContent(R.id.inc_dashboard_group);
        tabHost.addTab(spec);

        tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost) {
            @Override
            public void onTabChanged(String tabID) {
                super.onTabChanged(tabID);

                // Stores the tab so updateLastMessageStatus and the next initTabs know it. The
                // serial name is hidden on the group tab.
                currentTab = (byte) tabHost.getCurrentTab();

                ViewHandler.scrollTabs(tabHost, view.findViewById(R.id.tabScroll_dashboard), currentTab);

                ViewHandler.setVisibility(tV_serialName, currentTab != TAB_GROUP ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Restores the last selected tab; on first creation currentTab is 0, the data tab.
        tabHost.setCurrentTab(currentTab);
    }

    /**
     * An incoming event that matches existing ones (by equal) only refreshes the data of each
     * match. Otherwise it is appended, which makes it the latest event shown.
     */
    public void addNewEvent(MyType.TPGN_EVENT_SINGLE event) {
        boolean addEvent = true;

        for (MyType.TPGN_EVENT_SINGLE eventItem: events) {
            if (eventItem.equal(event)) {
                addEvent = false;
                eventItem.data = event.data;
            }
        }

        if (addEvent) {
            events.add(event);
        }

        // Before initViews the adapter is null, so events are only stored; onCreateView later
        // shows them through updateEventTable.
        if (eventsListAdapter != null) {
            updateEventTable();
        }
    }

    private void updateEventTable() {
        eventsListAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            // getString needs an attached fragment, so the total label is updated only while there
            // is an activity.
            tV_totalEvents.setText(String.format(Locale.US, "%s %d", getString(R.string.total), events.size()));
        }
        tV_ValEvents.setText(String.format(Locale.US, "%d", events.size()));

        // The last list element is taken as the latest event; the last-event panel stays hidden
        // while the list is empty.
        lL_lastEvent.setVisibility(events.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (events.size() > 0 && getActivity() != null) {
            tV_lastEventName.setText(Common.getStringEventName(events.get(events.size() - 1).spn, getActivity()));
            tV_lastEventSensorName.setText(Common.getEventSensorName(getActivity(), events.get(events.size() - 1).address));
            tV_lastEventDate.setText(new SimpleDateFormat(getString(R.string.default_dateFormat), Locale.getDefault()).format(events.get(events.size() - 1).date));
            tV_lastEventTime.setText(new SimpleDateFormat(getString(R.string.default_timeFormat), Locale.getDefault()).format(events.get(events.size() - 1).date));
        }
    }

    @Override
    protected void updateLastMessageStatus() {
        // On the group tab the base status update is skipped. The group list is always refreshed
        // so its signal icons follow each item's dateLast.
        if(currentTab != TAB_GROUP) {
            super.updateLastMessageStatus();
        }
        updateGroupTable();
    }

    private void updateGroupTable() {
        if(groupListAdapter != null) {
            groupListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Routes the sender's stored total to the master or slave input of the calculator. Messages
     * from any other address are ignored.
     */
    private void updateDiffFuelConsumption(String address) {
        if(address.equals(unit.getAddress())) {
            diffCalculator.setFuelConsumptionMaster(groupItemsList.get(0).fuelConsumption);
        } else if(address.equals(diffSlaveItem.address)) {
            diffCalculator.setFuelConsumptionSlave(diffSlaveItem.fuelConsumption);
        }
    }

    private void updateDiffHoursOfOperation(String address) {
        if(address.equals(unit.getAddress())) {
            diffCalculator.setHoursOfOperationMaster(groupItemsList.get(0).hoursOfOperation);
        } else if(address.equals(diffSlaveItem.address)) {
            diffCalculator.setHoursOfOperationSlave(diffSlaveItem.hoursOfOperation);
        }
    }

    /**
     * Each call updates one side: master rates go to series 1 and slave rates to series 2. Points
     * use the current wall-clock time, not the message date.
     */
    private void updateMasterSlaveFuelRate(String address) {
        if(address.equals(unit.getAddress()) || address.equals(diffSlaveItem.address)) {
            long date = new Date().getTime();
            if(address.equals(unit.getAddress())) {
                long value = groupItemsList.get(0).fuelRateHelper.getFuelRateRaw();
                diffCalculator.setFuelRateMaster(value);
                double dValue = value * 0.001;
                String fuelRateFeed = converter.getCalculatedValue(dValue, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, true);
                ViewHandler.textViewSetText(tV_fuelRateDiffFeed, fuelRateFeed);

                seriesAddPoint(
                        graphFuelRateDiffCameras, seriesFuelRateDiff,1, date, dValue
                );
            } else {
                long value = diffSlaveItem.fuelRateHelper.getFuelRateRaw();
                diffCalculator.setFuelRateSlave(value);
                double dValue = value * 0.001;
                String fuelRateReverse = converter.getCalculatedValue(dValue, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, true);
                ViewHandler.textViewSetText(tV_fuelRateDiffReverse, fuelRateReverse);

                seriesAddPoint(
                        graphFuelRateDiffCameras, seriesFuelRateDiff,2, date, dValue
                );
            }

            // The difference text is refreshed on every call, but a graph point is added only when
            // the calculator reports new values. This keeps one side from adding repeated points.
            boolean newValues = diffCalculator.isNewFuelRateValues();
            String strValue;
            long value = diffCalculator.getFuelRateDiff();
            // Raw rates are scaled by 0.001, so 12500 becomes 12.5 before unit conversion.
            double dValue = value * 0.001;
            strValue = value != Const.NOT_VALID
                    ? converter.getCalculatedValue(dValue, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, true)
                    : Const.sNOT_AVAILABLE;
            ViewHandler.textViewSetText(tV_fuelRateDiff, strValue);

            if(newValues) {
                seriesAddPoint(
                    graphFuelRateDiff, seriesFuelRateDiff,0, date, dValue
                );
            }
        }
    }

    /**
     * Hands the caller a copy and clears the queue, so each event is returned once. The list is
     * empty when nothing is pending.
     */
    public ArrayList<MyType.TPGN_EVENT_SINGLE> checkEvents() {
        ArrayList<MyType.TPGN_EVENT_SINGLE> list = new ArrayList<>(eventsList);
        eventsList.clear();

        return list;
    }

    private void checkGroupListEvents(GroupListItem item) {
        for(MyType.EventResult event: item.fuelRateHelper.checkEvents()) {
            // && binds tighter than ||: started events always count, and finished events count
            // only when they carry data.
            if(event.state == MyConst.EventState.EVENT_STATE_STARTED
                || event.state == MyConst.EventState.EVENT_STATE_FINISHED && event.data != null) {
                createNewEvent(item.address, event);
            }
        }
    }

    /**
     * Read-and-clear: each alarm is reported once, and the flag stays false until createNewEvent
     * sees another alarm.
     */
    public boolean checkAlarm() {
        boolean val = alarm;
        alarm = false;
        return val;
    }

    /**
     * The event is dated from its start time. Its alarm flag is ORed into alarm, and the event is
     * queued for checkEvents.
     */
    public void createNewEvent(String address, MyType.EventResult event) {
        MyType.TPGN_EVENT_SINGLE eventSingle = new MyType.TPGN_EVENT_SINGLE(event.spn);
        eventSingle.address = address;
        eventSingle.date = event.startTime.getTime();
        eventSingle.data = event.data;
        alarm |= event.alarm;

        eventsList.add(eventSingle);
    }

    /**
     * Linear search over the group in list order. The first match wins, and -1 means the sender is
     * not in the group.
     */
    private int getSlaveIndex(String serial) {
        for (int i = 0; i < groupItemsList.size(); i++) {
            if (groupItemsList.get(i).address.equals(serial)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Graph points use the item's last message date. Chamber rates are plotted only for units with
     * isDiff set.
     */
    private void viewCurrentParameters(GroupListItem item, int iTimeInt) {
        if (item.dateLast != null) {
            seriesAddPoint(
                    graphFuelRateMain,
                    seriesFuelRateMain,0,
                    item.dateLast.getTime(), item.getFuelRate());

            if (unit.isDiff) {
                seriesAddPoint(
                        graphFuelRateMainCameras,
                        seriesFuelRateMain,1,
                        item.dateLast.getTime(), item.fuelRateHelper.getFuelRateFeed());
                seriesAddPoint(
                        graphFuelRateMainCameras,
                        seriesFuelRateMain,2,
                        item.dateLast.getTime(), item.fuelRateHelper.getFuelRateReverse());
            }
        }

        // The interference time is recorded whether or not the fragment is attached. 0xFFFF is
        // shown as not available.
        recordsDataChangeListener.onRecordsDataChanged(Fr_RecordsBook.RECORD_MAIN, Fr_RecordsBook.WORKING_HOURS_INTER, iTimeInt);
        if(isAdded()) {
            item.fuelRateHelper.setInterferenceTimeCur((long) iTimeInt);

            String value = iTimeInt != 0xFFFF
                    ? Common.sec2h_m_s(getActivity(), iTimeInt)
                    : Const.sNOT_AVAILABLE;
            ViewHandler.textViewSetText(tV_flowmeterHoursOfOperationInterference, value);

            ViewHandler.textViewSetText(tV_ValDtc, getString(item.activeDTC ? R.string.activeDtc : R.string.default_ok));
            ViewHandler.textViewSetTextColor(tV_ValDtc, getResources().getColor(item.activeDTC ? R.color.colorTextRed : R.color.colorTextWhite));

            // Modes below 15 index modeArray; anything else shows not available. The colour
            // follows Common.getModeColor for the same mode.
            if (modeArray != null) {
                ViewHandler.textViewSetText(tV_ValMode,
                        item.fuelRateHelper.getMode() < 15
                        ? modeArray[item.fuelRateHelper.getMode()]
                        : Const.sNOT_AVAILABLE);
                tV_ValMode.setTextColor(Common.getModeColor(item.fuelRateHelper.getMode()));
            }

            if (item.fuelRateHelper.isTemperatureValid()) {
                ViewHandler.setSpannableString(tV_ValTemp, converter.getCalculatedValue(item.fuelRateHelper.getTemperature(), UnitsConverter.UNITS_TYPE_TEMP, UnitsConverter.UNITS_SUBTYPE_TEMP_T, false), converter.getUnitsName(UnitsConverter.UNITS_TYPE_TEMP, UnitsConverter.UNITS_SUBTYPE_TEMP_T));
            } else {
                ViewHandler.textViewSetText(tV_ValTemp, Const.sNOT_AVAILABLE);
            }
        }
    }

    /**
     * Fixes the X window to [startTime, startTime + 30 min] and turns on manual Y bounds. The
     * window moves only when seriesAddPoint sees a newer point.
     */
    private void initGraphView(GraphView graphViewTemp, LineGraphSeries<DataPoint> series, int color) {
        graphViewTemp.getViewport().setMinX(startTime);
        graphViewTemp.getViewport().setMaxX(startTime + SERIES_INTERVAL);
        graphViewTemp.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphViewTemp.getViewport().setXAxisBoundsManual(true);
        graphViewTemp.getViewport().setYAxisBoundsManual(true);
        graphViewTemp.setTitleTextSize(getResources().getDimension(R.dimen.main_text_size));

        //initial series
        series.setColor(color);
        series.setThickness(3);

        //legend
        graphViewTemp.setLegendRenderer(new MyLegendRenderer(graphViewTemp));
        graphViewTemp.getLegendRenderer().setTextSize(getResources().getDimension(R.dimen.little_text_size));

        graphViewTemp.addSeries(series);
    }

    /**
     * Indices above 2 are ignored. The point is appended even while detached; only the viewport
     * and legend updates need the fragment attached.
     */
    private void seriesAddPoint(GraphView view, LineGraphSeries<DataPoint>[] seriesArr, int index, double iDate, double dValue) {
        if(index > 2) return;

        double calculatedValue = converter.getCalculatedValue(dValue, UnitsConverter.UNITS_TYPE_VOLUME);
        if (isAdded()) {
            // Raises maxY to 1.1 times the highest value of any series. A max of 100 with a
            // highest value of 120 becomes 132. The check runs before the new point is appended,
            // so that point affects the limit on the next call.
            for(Series series: view.getSeries()) {
                double currentMax = series.getHighestValueY();
                if(currentMax > view.getViewport().getMaxY(false)) {
                    view.getViewport().setMaxY(currentMax * 1.1);
                }
            }

            // When a point lies past the right edge, the window jumps to end just after it: minX =
            // date - 1800000, maxX = date + 1.
            if(view.getViewport().getMaxX(false) < iDate) {
                view.getViewport().setMinX(iDate - (double) SERIES_INTERVAL);
                view.getViewport().setMaxX(iDate + 1);
            }

            // The series title becomes the legend entry, holding the current rate and a chamber
            // prefix for indices 1 and 2.
            String info = converter.getCalculatedValue(dValue, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_FR, true);
            if(index == 1) {
                info = String.format(Locale.US, "%s: %s", getString(R.string.dfm_feedChamber), info);
            } else if (index == 2) {
                info = String.format(Locale.US, "%s: %s", getString(R.string.dfm_reverseChamber), info);
            }

            seriesArr[index].setTitle(info);
        }

        // Passing false leaves the viewport to the manual window logic above, and older points are
        // dropped beyond MAX_POINTS_COUNT.
        seriesArr[index].appendData(new DataPoint(iDate, calculatedValue), false, MAX_POINTS_COUNT);
    }

    private void graphViewSetYLimits(GraphView view) {
        // The Y range runs from -1 up to the maximum flow rate for this serial, both converted
        // into the chosen volume unit.
        view.getViewport().setMinY(converter.getCalculatedValue(-1d, UnitsConverter.UNITS_TYPE_VOLUME));
        view.getViewport().setMaxY(converter.getCalculatedValue(Common.getDfmMaxFlowRate(unit.getSerial()), UnitsConverter.UNITS_TYPE_VOLUME));
    }

    public void setRecordsDataChangeListener(RecordsDataChangeListener listener) {
        recordsDataChangeListener = listener;
    }

    /**
     * group is RECORD_MAIN or RECORD_DIFF, and positionInGroup selects the counter within that
     * group.
     */
    public interface RecordsDataChangeListener {
        void onRecordsDataChanged(int group, int positionInGroup, long newValue);
    }

    /**
     * Adapter over groupItemsList itself, so changes to the list show after notifyDataSetChanged.
     */
    private class GroupListAdapter extends ArrayAdapter<GroupListItem> {
        private GroupListAdapter(Context context) {
            super(context, R.layout.item_device_list_group_dashboard, groupItemsList);
            setNotifyOnChange(true);
        }

        @Override
        public @NonNull View getView(int position, View v, @NonNull ViewGroup parent) {
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.item_device_list_group_dashboard, parent, false);
            }

            GroupListItem item = getItem(position);
            if (item != null) {
                String itemName = Common.getSavedName(getContext(), item.address);
                String itemSelfDiag;

                Resources res = getResources();

                ImageView iV_status = v.findViewById(R.id.iV_deviceListItem_status);
                ViewHandler.imageViewSetDrawable(
                        iV_status, ContextCompat.getDrawable(
                                getContext(), Common.getSignalColor(item.dateLast)));

                TextView tV_serial = v.findViewById(R.id.tV_deviceListItem_serial);
                tV_serial.setText(itemName);

                TextView tV_selfDiag = v.findViewById(R.id.tV_deviceListItem_selfDiag);
                // The part after the first space, the status word, is styled bold and coloured red
                // or white by the item's DTC state.
                itemSelfDiag = String.format(getString(R.string.groupList_selfdiagnostics), getString(item.activeDTC ? R.string.activeDtc : R.string.default_ok));
                SpannableString styledItemSelfDiag = new SpannableString(itemSelfDiag);
                styledItemSelfDiag.setSpan(new StyleSpan(Typeface.BOLD), itemSelfDiag.indexOf(" ") + 1, itemSelfDiag.length(), 0);
                styledItemSelfDiag.setSpan(new ForegroundColorSpan(res.getColor(item.activeDTC ? R.color.colorTextRed : R.color.colorTextWhite)), itemSelfDiag.indexOf(" ") + 1, itemSelfDiag.length(), 0);
                tV_selfDiag.setText(styledItemSelfDiag);

                TextView tV_engineMode = v.findViewById(R.id.tV_deviceListItem_engineMode);
                if (modeArray != null) {
                    ViewHandler.textViewSetText(tV_engineMode,
                            item.fuelRateHelper.getMode() < 15
                            ? modeArray[item.fuelRateHelper.getMode()]
                            : Const.sNOT_AVAILABLE);
                    tV_engineMode.setTextColor(Common.getModeColor(item.fuelRateHelper.getMode()));
                }

                TextView tV_totalFuelUsed = v.findViewById(R.id.tV_deviceListItem_totalFuelUsed);
                tV_totalFuelUsed.setText(converter.getCalculatedValue(item.getFuelConsumption(), UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true));
            }

            return v;
        }

        /**
         * After the refresh, the footer shows the sum of getFuelConsumption over every group item,
         * including this unit at index 0.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            double totalFuelUsed = 0;
            for (GroupListItem item : groupItemsList) {
                totalFuelUsed += item.getFuelConsumption();
            }

            if (isAdded()) {
                ViewHandler.textViewSetText(
                        tV_totalVolume, String.format(Locale.US, "%s: %s", getString(R.string.total), converter.getCalculatedValue(totalFuelUsed, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true)));
            }
        }
    }

    /**
     * Adapter over the events list, so rows follow addNewEvent directly; each row shows name,
     * sensor, date and time.
     */
    private class EventsListItemAdapter extends ArrayAdapter<MyType.TPGN_EVENT_SINGLE> {
        private EventsListItemAdapter(Context context) {
            super(context, R.layout.item_events_list, events);
            setNotifyOnChange(true);
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.item_events_list, parent, false);
            }

            MyType.TPGN_EVENT_SINGLE event = getItem(position);
            if(event != null) {
                TextView tV_eventName = v.findViewById(R.id.tV_eventsListItem_eventName);
                tV_eventName.setText(Common.getStringEventName(event.spn, getActivity()));

                TextView tV_sensorName = v.findViewById(R.id.tV_eventsListItem_sensorName);
                tV_sensorName.setText(Common.getEventSensorName(getActivity(), event.address));

                TextView tV_date = v.findViewById(R.id.tV_eventsListItem_date);
                tV_date.setText(new SimpleDateFormat(getString(R.string.default_dateFormat), Locale.getDefault()).format(event.date));

                TextView tV_time = v.findViewById(R.id.tV_eventsListItem_time);
                tV_time.setText(new SimpleDateFormat(getString(R.string.default_timeFormat), Locale.getDefault()).format(event.date));
            }

            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            // The list view is hidden while there are no events.
            super.notifyDataSetChanged();

            ViewHandler.setVisibility(listViewEvents, getCount() > 0);
        }
    }
}
