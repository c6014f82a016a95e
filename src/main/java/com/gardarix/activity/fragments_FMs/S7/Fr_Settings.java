/*
 * Settings screen for one unit, with three tabs: event thresholds, differential pairing and the
 * group (slave) list. The fragment keeps local copies of three PGN configuration structures.
 * analyseMessage decodes incoming packets into these copies and refreshes the views. User edits
 * change the same copies and send the whole encoded structure through setProfilePGNData. Packets
 * from other devices also record last-message dates, which colour the signal icons of the group
 * rows and of the differential pair. While the fragment is resumed, a self-rescheduling runnable
 * animates a row of dots and the device list helper keeps updating.
 */
package com.gardarix.activity.fragments_FMs.S7;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.fragments_FMs.FrBaseS7;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.dialogs.DeviceListDialogFragment;
import com.gardarix.dialogs.SerialDialogFragment;
import com.gardarix.myclasses.DeviceListHelper;
import com.gardarix.myclasses.FuelRateHelper;
import com.gardarix.myclasses.Profile;
import com.gardarix.myclasses.SettingField;
import com.gardarix.myclasses.UnitsConverter;
import com.gardarix.myclasses.ViewHandler;
import com.gardarix.views.AnimatedTabHostListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class Fr_Settings extends FrBaseS7 implements SettingField.SettingValueChangeListener, DeviceListHelper.DeviceListGroupOnItemClickListener {
    /**
     * Delay in milliseconds between dot animation steps, as passed to Handler.postDelayed.
     */
    private static final int DOTS_UPDATE_TIME = 250;
    /**
     * Tab indices follow the order in which initTabs adds the tabs. The group tab is index 2 and
     * has no constant.
     */
    private static final byte TAB_EVENTS = 0;
    private static final byte TAB_DIFF = 1;
    private TabHost tabHost;
    /**
     * Survives view recreation because it is a fragment field, and initTabs uses it to restore the
     * selected tab. It starts at 0, the events tab.
     */
    private byte currentTab;
    /**
     * One remote device: its MAC string and the date of its last seen packet. dateLast stays null
     * until a packet or a device-list pick sets it.
     */
    private static class SlaveInfo{
        private String address;
        private Date dateLast;
        private void setAddress(byte[] address){
            this.address = Common.getMACFromBytes(address);
        }
    }
    private TableLayout tL_groupList, tL_diffPair;
    /**
     * The single paired slave used by differential master mode, kept apart from the group slaves
     * in slaveInfoList.
     */
    private final SlaveInfo diffSlaveInfo;
    private EditText eT_diffCorCoeff, eT_smoothingCapacity;
    private SwitchCompat switch_masterMode;
    private DeviceListDialogFragment deviceListDialogFragment;
    private DeviceListHelper deviceListHelper;
    private enum ROW_TYPE{
        ROW_HEADER,
        ROW_LIST
    }
    /**
     * Losing focus commits the typed value, so leaving the field without pressing Done still saves
     * it.
     */
    private final View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        if(!hasFocus) editTextEditingFinished(v.getId());
    };
    /**
     * Because && binds tighter than ||, this fires on (non-null event with Enter) or on the Done
     * action. Returning false leaves the default editor handling in place.
     */
    private final TextView.OnEditorActionListener editorActionListener = (v, actionId, event) -> {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE){
            editTextEditingFinished(v.getId());}
        return false;
    };
    /**
     * Kept aligned with the group table: slaveInfoList[i] belongs to table row i + 1, because row
     * 0 is this unit. Rebuilt only by updateSlaveListFromPgn.
     */
    private final ArrayList<SlaveInfo> slaveInfoList = new ArrayList<>(0);
    private TextView tV_dots;
    private ImageButton but_rename;
    /**
     * Index 0 is the cheating event and index 1 the interference event. The index is also the
     * threshold slot and the bit number in eventsDetectMask.
     */
    private final SettingField[] eventSettingsFields =
            {new SettingField(), new SettingField()};
    private final MyType.TPGN_EVENTS_CONFIG pgn_events_config = new MyType.TPGN_EVENTS_CONFIG();
    private final MyType.TPGN_FLOW_DIFF_OPERATION_MODE pgn_flow_diff_operation_mode = new MyType.TPGN_FLOW_DIFF_OPERATION_MODE();
    private final MyType.TPGN_SUM_CONFIG pgn_sum_config = new MyType.TPGN_SUM_CONFIG();

    /**
     * Sets the title and layout resources the base class uses, and creates fuelRateHelper, a
     * base-class field.
     */
    public Fr_Settings(){
        title = R.string.setting;
        layout = R.layout.frag_settings;

        fuelRateHelper = new FuelRateHelper();
        diffSlaveInfo = new SlaveInfo();
    }

    private final Handler dotsHandler = new Handler(Looper.getMainLooper());

    /**
     * Each tick adds one dot and resets to a single dot once five are shown, so the text cycles
     * through 1 to 5 dots. The runnable reposts itself and stops only when onPause removes its
     * callbacks.
     */
    private Runnable dotsRunnable = () -> {
        String dots = tV_dots.getText().toString();
        if (dots.length() >= 5) dots = "";
        dots += ".";
        tV_dots.setText(dots);
        dotsHandler.postDelayed(this.dotsRunnable, DOTS_UPDATE_TIME);
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initTabs(v);

        // The helper is created once per fragment instance and survives view recreation, so only
        // its context, views and listener are rebound here.
        if (deviceListHelper == null)
            deviceListHelper = new DeviceListHelper(R.layout.item_device_list_group_settings);
        deviceListHelper.updateContext(getActivity());
        deviceListHelper.initViews(v);
        deviceListHelper.setGroupListener(this);

        // Picks up a device dialog that the child fragment manager restored after recreation, so
        // isDeviceListFragmentShown and the search button reuse it instead of stacking a new one.
        deviceListDialogFragment = (DeviceListDialogFragment) getChildFragmentManager()
                .findFragmentByTag(DeviceListDialogFragment.DEVICE_DIALOG_TAG);

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with the two stop calls in onPause, so polling and dots run only while the screen
        // is visible and are never posted twice.
        deviceListHelper.startUpdatingList();
        dotsHandler.postDelayed(dotsRunnable, DOTS_UPDATE_TIME);
    }

    @Override
    public void onPause(){
        super.onPause();
        deviceListHelper.stopUpdatingList();
        dotsHandler.removeCallbacks(dotsRunnable);
    }

    @Override
    protected void initViews(View v) {
        tV_serialName = v.findViewById(R.id.tV_settings_serialName);
        but_rename = v.findViewById(R.id.but_settings_rename);
        // The rename button shows only on the events tab while the unit is online. The tab
        // listener applies the same rule on every tab switch.
        ViewHandler.setVisibility(but_rename, currentTab == TAB_EVENTS && unit.isOnline());
        but_rename.setOnClickListener((v2) -> createNewNameDialog(this, unit.getAddress()));

        eventSettingsFields[0].setView(getActivity(), v.findViewById(R.id.edV_settings_cheating));
        eventSettingsFields[0].initName(getString(R.string.eventNameCheating));
        eventSettingsFields[1].setView(getActivity(),v.findViewById(R.id.edV_settings_interference));
        eventSettingsFields[1].initName(getString(R.string.eventNameInterference));

        // The thresholds are fuel volumes in 0.001 L, as the unit's fuel counters are; the range
        // 0 to 1000 L is a choice.
        for (SettingField settingField: eventSettingsFields) {
            settingField.setListener(this);
            settingField.setParameters(0, 1000, 0.001, 0);
        }

        switch_masterMode = v.findViewById(R.id.sW_settings_masterMode);
        eT_diffCorCoeff = v.findViewById(R.id.eT_settings_ValDiffCorCoeff);
        eT_smoothingCapacity = v.findViewById(R.id.eT_settings_ValSmoothingCapacity);
        // Differential controls are wired only for units that are not differential; for
        // differential units initTabs hides the diff tab.
        if (!unit.isDiff) {
            // Toggling the switch stores the flag, sends the whole operation-mode structure and
            // enables or disables the master-mode table to match.
            switch_masterMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                pgn_flow_diff_operation_mode.masterMode = isChecked;
                setProfilePGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE, pgn_flow_diff_operation_mode.getPGNDataBytes());
                ViewHandler.viewSetEnable(v.findViewById(R.id.tL_settings_masterMode), isChecked);
            });
            v.findViewById(R.id.but_settings_changeSlave).setOnClickListener((v2)->{
                SerialDialogFragment serialDialogFragment = new SerialDialogFragment();
                Bundle arguments = new Bundle();
                // The suggested serial comes from the current paired slave address with an
                // increment of 1.
                arguments.putString(SerialDialogFragment.SUGGESTED_SERIAL, Common.getSerialFromMAC(diffSlaveInfo.address, 1L));
                serialDialogFragment.setArguments(arguments);
                serialDialogFragment.setListener((serial) -> {
                    if(getActivity() != null){
                        // Writes the 6 MAC bytes over slaveAddress in place. The getActivity check
                        // skips the update when the fragment is already detached.
                        System.arraycopy(Common.getBytesFromMAC(
                                Common.getMACFromSerial(serial)), 0,
                                pgn_flow_diff_operation_mode.slaveAddress, 0,
                                6);
                        setProfilePGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE, pgn_flow_diff_operation_mode.getPGNDataBytes());
                    }
                });
                serialDialogFragment.show(getChildFragmentManager(), SerialDialogFragment.SERIAL_DIALOG_TAG);
            });
            v.findViewById(R.id.but_settings_searchSlave).setOnClickListener((v2) -> {
                // The dialog object is reused. Its listener is only set when the dialog is not
                // already attached.
                if(deviceListDialogFragment == null)
                    deviceListDialogFragment = new DeviceListDialogFragment();
                if(!isDeviceListFragmentShown() && getActivity()!= null) {
                    deviceListDialogFragment.setListener((address, date) -> {
                        if(getActivity() != null) {
                            // A device picked from the list becomes the slave, and its last-seen
                            // date is copied so the pair icon is coloured right away, without
                            // waiting for a packet.
                            System.arraycopy(Common.getBytesFromMAC(
                                    address), 0, pgn_flow_diff_operation_mode.slaveAddress, 0,
                                    6);
                            diffSlaveInfo.dateLast = date;
                            setProfilePGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE, pgn_flow_diff_operation_mode.getPGNDataBytes());
                            updateDiffPairLastMessageStatus();
                        }
                    });
                }
                deviceListDialogFragment.show(getChildFragmentManager(), DeviceListDialogFragment.DEVICE_DIALOG_TAG);
            });
            eT_diffCorCoeff.setOnFocusChangeListener(focusChangeListener);
            eT_diffCorCoeff.setOnEditorActionListener(editorActionListener);
            eT_smoothingCapacity.setOnFocusChangeListener(focusChangeListener);
            eT_smoothingCapacity.setOnEditorActionListener(editorActionListener);
        }
        tL_diffPair = v.findViewById(R.id.tL_settings_diffPair);
        tL_groupList = v.findViewById(R.id.tL_settings_groupList);
        tV_dots = v.findViewById(R.id.tV_settings_dots);
        v.findViewById(R.id.but_settings_addNew).setOnClickListener((v2)-> butNewClick());
        // Searching for nearby devices only makes sense online, so the searching row and the list
        // are hidden for an offline unit.
        v.findViewById(R.id.tR_settings_searching).setVisibility(unit.isOnline()?View.VISIBLE:View.GONE);
        v.findViewById(R.id.swRL_devList).setVisibility(unit.isOnline()?View.VISIBLE:View.GONE);
    }

    @Override
    public void showProfileData(Profile prof) {
        super.showProfileData(prof);
        // Redisplays both thresholds after the profile data is shown, so the fields match the
        // loaded values.
        for(SettingField settingField: eventSettingsFields)
            settingField.updateValue();
    }

    @Override
    public void analyseMessage(MyType.TMessageAdv pkt) {
        super.analyseMessage(pkt);
        // Only packets from other devices go to the device list and last-seen tracking; this
        // unit's own packets skip this block.
        if(!pkt.address.equals(unit.getAddress()) && isAdded()) {
            deviceListHelper.addMessage(pkt);

            // The search dialog lists only non-differential devices. Its list is changed on the UI
            // thread through runOnUiThread.
            if(isDeviceListFragmentShown() && !Common.isDifferential(pkt.address)) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> deviceListDialogFragment.addItem(pkt));
            }

            // If the sender is a group slave, its row icon will use this packet date on the next
            // status refresh.
            int slavePosition = isSlave(pkt.address);
            if(slavePosition >= 0)
                slaveInfoList.get(slavePosition).dateLast = pkt.date;

            if(pgn_flow_diff_operation_mode.masterMode && pgn_flow_diff_operation_mode.address.equals(pkt.address))
                diffSlaveInfo.dateLast = pkt.date;
        }

        // Decoding runs for every packet, including this unit's own, selected by PGN number.
        switch (pkt.pgn){
            case PGN.PGN_EVENTS_CONFIG: {
                // Payload layout: bytes 0 to 3 hold the mask, then one 4-byte threshold per event.
                pgn_events_config.eventsDetectMask =
                        Common.fromByteArray(pkt.data, 0, 4);
                for (byte i = 0, offset = 4; i < 2; i++) {
                    // Arguments are evaluated left to right, so the calls receive (4, 8) and then
                    // (8, 12), and offset advances by 4 each pass.
                    pgn_events_config.threshold[i] =
                            Common.fromByteArray(pkt.data, offset, offset += 4);
                }
                for (byte i = 0; i < 2; i++) {
                    // Bit i enables event i. For example, mask 2 (binary 10) leaves cheating
                    // disabled and enables interference.
                    boolean enabled = (pgn_events_config.eventsDetectMask & (1L << i)) > 0;
                    eventSettingsFields[i].setCurrentValue(pgn_events_config.threshold[i], enabled);
                }
                break;
            }
            case PGN.PGN_FLOW_DIFF_OPERATION_MODE: {
                // Views are refreshed only when setPGNDataBytes reports that the payload was
                // accepted.
                if (pgn_flow_diff_operation_mode.setPGNDataBytes(pkt.data)) {
                    // The raw coefficient is shown as raw × 0.1 − 100. For example, raw 1000 shows
                    // 0.0 and raw 1025 shows 2.5. editTextEditingFinished passes the matching
                    // −100..100, 0.1 and −100 arguments.
                    ViewHandler.textViewSetText(eT_diffCorCoeff, String.format(Locale.US, "%.1f",
                            pgn_flow_diff_operation_mode.diffCorrectionCoefficient * 0.1 - 100));
                    ViewHandler.textViewSetText(eT_smoothingCapacity, String.format(Locale.US, "%d",
                            (int)pgn_flow_diff_operation_mode.hydraCompensator));
                    ViewHandler.compoundButtonSetChecked(switch_masterMode, pgn_flow_diff_operation_mode.masterMode);
                    // The slave address is converted to a MAC string before updateDiffSlaveList
                    // uses it for the name lookup.
                    diffSlaveInfo.setAddress(pgn_flow_diff_operation_mode.slaveAddress);
                    updateDiffSlaveList();
                }
                break;
            }
            case PGN.PGN_SUM_CONFIG: {
                // After the group table is rebuilt, the member MAC strings are also handed to the
                // device list helper.
                if( pgn_sum_config.setPGNDataBytes(pkt.data)){
                    updateSlaveListFromPgn();
                    String[] addressArray = new String[pgn_sum_config.count];
                    for(byte i = 0; i < pgn_sum_config.count; i++)
                        addressArray[i] = Common.getMACFromBytes(pgn_sum_config.addresses[i]);
                    if(deviceListHelper!=null)
                        deviceListHelper.updateGroupList(addressArray);
                }
                break;
            }
        }
    }

    @Override
    public void setUnits(boolean flag) {
        super.setUnits(flag);
        for (SettingField settingField : eventSettingsFields) {
            // Rebinds both thresholds to the current volume units and redisplays them in those
            // units.
            settingField.setUnitsSettings(converter, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V);
            settingField.updateValue();
        }
    }

    @Override
    public void onSettingParametersChanged(int editTextName, long value, boolean status) {
        // i is the mask bit of the edited field: 1 (bit 0) for cheating, 2 (bit 1) for
        // interference. For example, with mask 3, switching interference off gives 3 & ~2 = 1.
        // Unknown ids return before anything is sent.
        long i;
        switch (editTextName){
            case R.id.edV_settings_cheating:{
                i = 1;
                pgn_events_config.threshold[0]=value;
                break;
            }
            case R.id.edV_settings_interference:{
                i = 2;
                pgn_events_config.threshold[1]=value;
                break;
            }
            default: return;
        }

        if(status)
            pgn_events_config.eventsDetectMask |= i;
        else
            pgn_events_config.eventsDetectMask &= ~i;
        // The whole structure is sent, so the other event's threshold and bit go out unchanged.
        setProfilePGNData(PGN.PGN_EVENTS_CONFIG, pgn_events_config.getPGNDataBytes());
    }

    @Override
    public void onButtonAddClick(String address) {
        // Appends into slot count and then increments it. When the group is full, only a toast is
        // shown and nothing is sent.
        if(pgn_sum_config.count < Const.MAX_SLAVE_COUNT){
            System.arraycopy(Common.getBytesFromMAC(address), 0,
                    pgn_sum_config.addresses[pgn_sum_config.count],
                    0, 6);
            pgn_sum_config.count++;
            setProfilePGNData(PGN.PGN_SUM_CONFIG, pgn_sum_config.getPGNDataBytes());
        }
        else Common.showToast(getActivity(), R.string.toast_maximumIsReached, Toast.LENGTH_SHORT);
    }

    /**
     * Tabs are added as events, diff, group, so they hold indices 0, 1 and 2. For a differential
     * unit only the diff tab's header is hidden, so the TAB constants keep their meaning.
     */
    private void initTabs(View v){
        tabHost = v.findViewById(R.id.tH_settings);
        tabHost.setup();

        TabHost.TabSpec tabSpecEvents = tabHost.newTabSpec("tag2");
        tabSpecEvents.setIndicator(getResources().getString(R.string.tab_flowmeter));
        tabSpecEvents.setContent(R.id.inc_settings_events);
        tabHost.addTab(tabSpecEvents);

        TabHost.TabSpec tabSpecDiff = tabHost.newTabSpec("tag3");
        tabSpecDiff.setIndicator(getResources().getString(R.string.tab_diff));
        tabSpecDiff.setContent(R.id.inc_settings_diff);
        tabHost.addTab(tabSpecDiff);
        if (unit.isDiff) tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
        else v.findViewById(R.id.inc_settings_diff).setOnTouchListener(this);

        TabHost.TabSpec tabSpecGroup = tabHost.newTabSpec("tag4");
        tabSpecGroup.setIndicator(getResources().getString(R.string.tab_group));
        tabSpecGroup.setContent(R.id.inc_settings_group);
        tabHost.addTab(tabSpecGroup);

        tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost) {
            @Override
            public void onTabChanged(String tabId) {
                super.onTabChanged(tabId);
                // Stores the selection so a recreated view reopens on the same tab. It also
                // scrolls the tab strip and updates the rename button.
                currentTab = (byte) tabHost.getCurrentTab();
                ViewHandler.scrollTabs(tabHost, v.findViewById(R.id.tabScroll_settings), currentTab);
                ViewHandler.setVisibility(but_rename, currentTab == TAB_EVENTS && unit.isOnline());
            }
        });

        // Restores the last selected tab, or the events tab on first creation.
        tabHost.setCurrentTab(currentTab);
    }

    /**
     * The new value is sent only when it differs from the stored one, so refocusing an unchanged
     * field sends nothing.
     */
    private void editTextEditingFinished(int id){
        if(id == R.id.eT_settings_ValDiffCorCoeff) {
            long newValue = getNewEditTextValue(
                    eT_diffCorCoeff,
                    pgn_flow_diff_operation_mode.diffCorrectionCoefficient,
                    -100.0, 100.0, 0.1, -100, 1);
            if(pgn_flow_diff_operation_mode.diffCorrectionCoefficient != newValue) {
                // Narrowed to short to fit the structure field.
                pgn_flow_diff_operation_mode.diffCorrectionCoefficient = (short)newValue;
            setProfilePGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE, pgn_flow_diff_operation_mode.getPGNDataBytes());}
        }
        else if(id == R.id.eT_settings_ValSmoothingCapacity) {
            long newValue = getNewEditTextValue(
                    eT_smoothingCapacity,
                    pgn_flow_diff_operation_mode.hydraCompensator,
                    0, 255, 1, 0 , 0);
            if(pgn_flow_diff_operation_mode.hydraCompensator != newValue) {
                pgn_flow_diff_operation_mode.hydraCompensator = (short) newValue;
                setProfilePGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE, pgn_flow_diff_operation_mode.getPGNDataBytes());
            }
        }
    }

    /**
     * Rebuilds the group table from pgn_sum_config. Row 0 is this unit (the header, index −1),
     * followed by one row per slave tagged with its index. slaveInfoList is rebuilt in the same
     * order, and then the signal icons are refreshed.
     */
    private void updateSlaveListFromPgn(){
        if(tL_groupList != null) {
            tL_groupList.removeAllViews();

            TableRow tR = createGroupRow(Common.getSavedName(getContext(), unit.getAddress()), -1);
            if(tR != null) {
                // Bottom padding separates the master row from the slave rows.
                tR.setPadding(0,0,0,(int) getResources().getDimension(R.dimen.lay_mar));
                tL_groupList.addView(tR);
            }
            slaveInfoList.clear();
            for (byte i = 0; i < pgn_sum_config.count; i++) {
                SlaveInfo slaveInfo = new SlaveInfo();
                slaveInfo.setAddress(pgn_sum_config.addresses[i]);

                tR = createGroupRow(Common.getSavedName(getContext(), slaveInfo.address), i);
                if(tR != null) tL_groupList.addView(tR);

                slaveInfoList.add(slaveInfo);
            }
            updateGroupListLastMessageStatus();
        }
    }

    /**
     * Expects tL_diffPair to hold at least two TableRows, each with a TextView first. The slave
     * row is made INVISIBLE rather than GONE when not in master mode.
     */
    private void updateDiffSlaveList(){
        if(tL_diffPair != null){
            TableRow tR = (TableRow) tL_diffPair.getChildAt(0);
            TextView name = (TextView) tR.getChildAt(0);
            name.setText(Common.getSavedName(getContext(), unit.getAddress()));
            tR = (TableRow) tL_diffPair.getChildAt(1);
            name = (TextView) tR.getChildAt(0);
            ViewHandler.setVisibility(tR, pgn_flow_diff_operation_mode.masterMode ? View.VISIBLE : View.INVISIBLE);
            if(pgn_flow_diff_operation_mode.masterMode)
                name.setText(Common.getSavedName(getContext(), diffSlaveInfo.address));
            updateDiffPairLastMessageStatus();
        }
    }

    /**
     * A negative indexOfSlave builds the header row for this unit; otherwise a slave row with a
     * cut button. Returns null when the fragment has no activity.
     */
    private TableRow createGroupRow(String serial, int indexOfSlave){
        TableLayout.LayoutParams params;
        TableRow tR;
        FragmentActivity ctx = getActivity();
        if(ctx != null) {
            tR = new TableRow(ctx);
            params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

            TextView tV = createSerialCell(serial, indexOfSlave < 0 ? ROW_TYPE.ROW_HEADER : ROW_TYPE.ROW_LIST);
            if (tV != null) tR.addView(tV);

            View view = createSecondCell(indexOfSlave);
            if (view != null) tR.addView(view);

            tR.setLayoutParams(params);
            return tR;
        }
        return null;
    }

    private TextView createSerialCell(String serial, ROW_TYPE rowType){
        TableRow.LayoutParams params;
        TextView tV;
        FragmentActivity ctx = getActivity();
        if(ctx != null) {
            Resources res = getResources();

            // Width 0 with weight 1 lets the name cell take all the space left over by the second
            // cell.
            params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            int marg = (int) res.getDimension(R.dimen.lay_mar);
            params.setMargins(0, 0, marg, 0);
            params.weight = 1;

            tV = new TextView(ctx);
            tV.setTypeface(Common.getTypeface(ctx));
            tV.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.middle_text_size));
            int color = rowType == ROW_TYPE.ROW_HEADER ? res.getColor(R.color.colorTextBlue) : res.getColor(R.color.colorTextGreen);
            tV.setCompoundDrawablePadding(marg);
            // Every row starts with the red signal drawable. The updateGroupListLastMessageStatus
            // and updateDiffPairLastMessageStatus methods replace it with the colour for the last
            // seen date.
            tV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(ctx, R.drawable.signal_red), null, null, null);
            tV.setTextColor(color);
            tV.setLayoutParams(params);

            tV.setText(serial);
            return tV;
        }
        return null;
    }

    /**
     * The header row gets the "master" label. Slave rows get a cut button whose tag is the slave
     * index that butCutClickListener reads back.
     */
    private View createSecondCell(int indexOFSlave){
        TextView tV;
        ImageButton button;
        TableRow.LayoutParams params;
        FragmentActivity ctx = getActivity();
        Resources res = getResources();
        params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        if(ctx != null) {
            if (indexOFSlave < 0) {
                tV = new TextView(ctx);
                tV.setLayoutParams(params);
                tV.setText(getString(R.string.settings_group_master));
                tV.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.middle_text_size));
                tV.setTextColor(res.getColor(R.color.colorTextBlue));
                tV.setTypeface(Common.getTypeface(ctx));
                return tV;
            } else {
                button = new ImageButton(getContext());
                button.setLayoutParams(params);
                button.setBackground(ContextCompat.getDrawable(ctx, R.drawable.ibutton_background_square));
                button.setOnClickListener(butCutClickListener);
                button.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_cut_green));
                button.setTag(indexOFSlave);
                return button;
            }
        }
        return null;
    }

    /**
     * Removes the tagged slave by shifting later addresses down one slot, zeroing the last used
     * slot and decrementing count. For example, with count 3 and index 0: slots 0 and 1 take the
     * old 1 and 2, slot 2 is zeroed, and count becomes 2.
     */
    private final View.OnClickListener butCutClickListener = (v) -> {
        int i = (Integer) v.getTag();

        for(; i < pgn_sum_config.count - 1; i++)
            System.arraycopy(pgn_sum_config.addresses[i + 1], 0, pgn_sum_config.addresses[i], 0, 6);
        Arrays.fill(pgn_sum_config.addresses[pgn_sum_config.count - 1], (byte)0);
        pgn_sum_config.count--;
        setProfilePGNData(PGN.PGN_SUM_CONFIG, pgn_sum_config.getPGNDataBytes());
    };

    /**
     * Returns the position of the address in slaveInfoList, or −1 when it is not there.
     */
    private int isSlave(String address){
        for(int i = 0; i < slaveInfoList.size(); i++){
            if(slaveInfoList.get(i).address.equals(address))
                return i;
        }
        return -1;
    }

    /**
     * Compares against each slave's serial as derived by the single-argument getSerialFromMAC.
     */
    private boolean searchSerial(String expectedValue){
        for(SlaveInfo slaveInfo: slaveInfoList){
            String serial = Common.getSerialFromMAC(slaveInfo.address);
            if(expectedValue.equals(serial))
                return true;
        }
        return false;
    }

    /**
     * Suggests the first serial, derived from this unit's address with increments 1, 2, 3 and so
     * on, that no group slave already uses. For example, if increments 1 and 2 are taken, 3 is
     * offered.
     */
    private void butNewClick(){
        if(pgn_sum_config.count < Const.MAX_SLAVE_COUNT){
            int serialIncrement = 1;
            String serial;
            do {
                serial = Common.getSerialFromMAC(unit.getAddress(), serialIncrement++);
            } while (searchSerial(serial));
            SerialDialogFragment serialDialogFragment = new SerialDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(SerialDialogFragment.SUGGESTED_SERIAL, serial);
            serialDialogFragment.setArguments(arguments);
            serialDialogFragment.setListener(new SerialDialogFragment.OnNewSerialEnteredListener() {
                @Override
                public void onSerialEntered(String serial) {
                    if(getActivity() != null){
                        // A null result adds nothing. A serial already in the group shows a toast
                        // and reopens the dialog with a fresh suggestion. Otherwise it is
                        // converted to a MAC and appended through onButtonAddClick, which checks
                        // the limit again.
                        if(serial == null) return;
                        if (searchSerial(serial)) {
                            Common.showToast(getActivity(), R.string.toast_serialExist, Toast.LENGTH_SHORT);
                            butNewClick();
                        } else onButtonAddClick(Common.getMACFromSerial(serial));
                    }
                }
            });
            serialDialogFragment.show(getChildFragmentManager(), SerialDialogFragment.SERIAL_DIALOG_TAG);
        } else Common.showToast(getActivity(), R.string.toast_maximumIsReached, Toast.LENGTH_LONG);
    }

    @Override
    protected void updateLastMessageStatus(){
        super.updateLastMessageStatus();
        updateGroupListLastMessageStatus();
        updateDiffPairLastMessageStatus();
    }

    private void updateGroupListLastMessageStatus(){
        if(getContext() != null) {
            // Row 0 uses this unit's own dateLast from the base class, and row i uses
            // slaveInfoList[i − 1], which relies on the alignment set up by
            // updateSlaveListFromPgn.
            for(int i = 0; i < tL_groupList.getChildCount(); i++) {
                TableRow tableRow = (TableRow) tL_groupList.getChildAt(i);
                TextView tV = (TextView) tableRow.getChildAt(0);
                ViewHandler.textViewSetDrawable(tV, ContextCompat.getDrawable(getContext(),
                        Common.getSignalColor(i == 0 ? dateLast : slaveInfoList.get(i - 1).dateLast)));
            }
        }
    }

    private void updateDiffPairLastMessageStatus(){
        if(getContext() != null){
            TableRow tableRow = (TableRow) tL_diffPair.getChildAt(0);
            TextView tV = (TextView) tableRow.getChildAt(0);
            ViewHandler.textViewSetDrawable(tV, ContextCompat.getDrawable(getContext(),
                    Common.getSignalColor(dateLast)));
            // The slave icon is updated only in master mode, matching when updateDiffSlaveList
            // shows that row.
            if(pgn_flow_diff_operation_mode.masterMode) {
                tableRow = (TableRow) tL_diffPair.getChildAt(1);
                tV = (TextView) tableRow.getChildAt(0);
                ViewHandler.textViewSetDrawable(tV, ContextCompat.getDrawable(getContext(),
                        Common.getSignalColor(diffSlaveInfo.dateLast)));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a rename request returns, the group table is rebuilt so the rows show the saved
        // names.
        if (requestCode == REQUEST_NEW_NAME)
            updateSlaveListFromPgn();
    }

    /**
     * The dialog counts as shown only when it exists and is attached to a fragment manager.
     */
    private boolean isDeviceListFragmentShown(){
        return deviceListDialogFragment != null && deviceListDialogFragment.isAdded();
    }
}
