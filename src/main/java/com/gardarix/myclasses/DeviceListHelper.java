/*
 * Drives a device list screen. Messages come in through addMessage, and the inner adapter either
 * replaces the entry with the same address or appends a new one. getView draws the address, the
 * saved name and the signal, and for the two fuel/temperature PGNs also the converted fuel rate,
 * temperature and self-diagnostic state. updateContext must come before initViews, and initViews
 * before any list call, because the adapter, handler and runnable are built there. Clicks, refresh
 * and count changes go to the main listener, and the add button goes to the group listener.
 */
package com.gardarix.myclasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.data.MyConst;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;

import java.util.ArrayList;

public class DeviceListHelper implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    /**
     * Period in milliseconds of the self-rescheduling redraw, so values computed at draw time,
     * such as the signal icon derived from item.date, are recomputed every five seconds.
     */
    private static final long UPDATE_HANDLER_TIMEOUT = 5000L;
    /**
     * Compared against TMessageAdv.pgn in getView; the ISOBUS value selects a byte layout with
     * different offsets from the other one.
     */
    private static final int PGN_FUEL_TEMP = -2249,
            PGN_FUEL_TEMP_ISOBUS = -2019;
    /**
     * Type and dimension codes passed to UnitsConverter.getCalculatedValue; temperature is
     * converted with dimension 0.
     */
    private static final int CONVERTER_TYPE_TEMPERATURE = 0,
            CONVERTER_TYPE_FUEL_VOLUME = 1,
            CONVERTER_DIMENSION_HOUR = 1;
    /**
     * Shared by every add button; the row position comes from the view tag set in getView, and the
     * bound check skips clicks on rows that have since been removed by a clear.
     */
    private final View.OnClickListener buttonAddOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(groupListener != null) {
                Integer position = (Integer) v.getTag();
                if (position < devicesList.size()) {
                    groupListener.onButtonAddClick(devicesList.get(position).address);
                }
            }
        }
    };
    private DeviceListMainOnItemClickListener mainListener;
    private DeviceListGroupOnItemClickListener groupListener;
    private ListView listView;
    private TextView tV_Empty;
    private RelativeLayout search;
    private SwipeRefreshLayout swRL;
    private final int layoutId;
    /**
     * Backing list given to the adapter's constructor, so the adapter's add and clear and the
     * direct devicesList.set calls all change the same data.
     */
    private final ArrayList<MyType.TMessageAdv> devicesList;
    private final FuelRateHelper fuelRateHelper;
    private UnitsConverter converter;
    private String[] groupList;
    private Runnable updateRunnable;
    private Handler updateHandler;
    private DeviceListAdapter bTDeviceListAdapter;
    private Context context;

    /**
     * Only stores the layout and creates the list; views, handler and adapter stay null until
     * initViews.
     */
    public DeviceListHelper(int layoutId){
        this.layoutId = layoutId;
        devicesList = new ArrayList<>(0);
        fuelRateHelper = new FuelRateHelper();
    }

    public void updateContext(Context context){
        this.context = context;
    }

    public void initViews(View root){
        listView = root.findViewById(R.id.lV_deviceList);
        // The group-settings layout gets no click or long-click handling; its rows are acted on
        // only through the add button.
        if(layoutId != R.layout.item_device_list_group_settings){
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }
        tV_Empty = root.findViewById(R.id.tV_empty);
        search = root.findViewById(R.id.rL_devList_searching);
        swRL = root.findViewById(R.id.swRL_devList);
        swRL.setOnRefreshListener(this);
        // The adapter is kept across repeated initViews calls, so rows already collected survive;
        // it holds the context that was current when it was first created.
        if(bTDeviceListAdapter == null)
        bTDeviceListAdapter = new DeviceListAdapter(context);
        listView.setAdapter(bTDeviceListAdapter);

        updateHandler = new Handler(Looper.getMainLooper());
        // Reposts itself after each redraw, so one startUpdatingList call starts an endless 5 s
        // cycle that only stopUpdatingList ends; calling start twice runs two cycles, and
        // removeCallbacks removes both.
        updateRunnable = () -> {
            bTDeviceListAdapter.notifyDataSetChanged();
            updateHandler.postDelayed(updateRunnable, UPDATE_HANDLER_TIMEOUT );
        };
        // Shows the empty text instead of the list when nothing has been collected yet.
        setListVisibility(bTDeviceListAdapter.isEmpty());
    }

    public void setMainListener(DeviceListMainOnItemClickListener mainListener){
        this.mainListener = mainListener;
    }

    public void setGroupListener(DeviceListGroupOnItemClickListener groupListener){
        this.groupListener = groupListener;
    }

    public void addMessage(MyType.TMessageAdv message){
        bTDeviceListAdapter.add(message);
    }

    public void updateGroupList(String[] groupList){
        // Copies the array so later changes by the caller don't reach isInGroup, then redraws so
        // add buttons hide for addresses that are newly grouped.
        this.groupList = groupList.clone();
        notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Stops the spinner at once, lets the owner restart scanning, then empties the list so it
        // refills from fresh messages.
        swRL.setRefreshing(false);
        if(mainListener != null){
            mainListener.onRefreshList();
        }
        clearList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mainListener != null) {
            // The message is read before clear(), which empties devicesList and would leave the
            // position pointing at nothing.
            mainListener.onItemClick(devicesList.get(position));
            bTDeviceListAdapter.clear();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the address from the row's drawn text view, not from devicesList.
        TextView address = view.findViewById(R.id.tV_deviceListItem_address);
        if(mainListener != null){
            mainListener.onItemLongClick(address.getText().toString());
        }
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }

    public void startUpdatingList(){
        updateHandler.postDelayed(updateRunnable, UPDATE_HANDLER_TIMEOUT);
    }

    public void stopUpdatingList(){
        updateHandler.removeCallbacks(updateRunnable);
    }

    public void clearList(){
        bTDeviceListAdapter.clear();
    }

    public void notifyDataSetChanged(){
        bTDeviceListAdapter.notifyDataSetChanged();
    }

    private boolean isInGroup(String address){
        // With no group list yet, no address counts as grouped, so every add button is shown.
        if(groupList == null ) return false;
        for(String group : groupList){
            if(group.equals(address)) return true;
        }
        return false;
    }

    private class DeviceListAdapter extends ArrayAdapter<MyType.TMessageAdv> {
        private DeviceListAdapter(@NonNull Context context) {
            super(context, layoutId, devicesList);
            // With this set, add and clear call notifyDataSetChanged themselves, which runs the
            // override below and updates visibility and the count.
            setNotifyOnChange(true);
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given; the service icon, add button and three
            // data fields have their visibility set on each call, so a reused row doesn't keep
            // them from an earlier item.
            View view = convertView;
            if(view == null){
                view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            }
            MyType.TMessageAdv item = getItem(position);
            if(item != null){
                String serial = Common.getSavedName(getContext(), item.address);
                // Shortened-name and complete-name adverts show only identity and the service
                // icon; any other ad type is treated as a data packet with readings.
                boolean isAdv = item.adType == MyConst.ADType.AD_SHORTENED_LOCAL_NAME;
                boolean isServer = item.adType == MyConst.ADType.AD_COMPLETE_LOCAL_NAME;
                ViewHandler.imageViewSetDrawable(view.findViewById(R.id.iV_deviceListItem_status),
                        ContextCompat.getDrawable(getContext(), Common.getSignalColor(item.date)));
                ((TextView)view.findViewById(R.id.tV_deviceListItem_address)).setText(item.address);
                ((TextView)view.findViewById(R.id.tV_deviceListItem_serial)).setText(serial);
                ((TextView)view.findViewById(R.id.tV_deviceListItem_rssi))
                        .setText(String.format(context.getString(R.string.rssi_val), item.rssi));

                ImageView iV_bootloaderService = view.findViewById(R.id.iV_deviceListItem_bootloaderService);
                if(isServer){
                    ViewHandler.imageViewSetDrawable(iV_bootloaderService,
                            ContextCompat.getDrawable(context, R.drawable.ic_service));
                }
                ViewHandler.setVisibility(iV_bootloaderService, (isAdv || isServer));

                ImageButton b_add = view.findViewById(R.id.but_deviceListItem_add);
                if(b_add != null){
                    boolean isInGroup = isInGroup(item.address);
                    ViewHandler.setVisibility(b_add, !isInGroup);
                    // Tag and listener are set only for visible buttons; the shared listener
                    // resolves the row from the tag.
                    if(!isInGroup)
                    {
                        b_add.setTag(position);
                        b_add.setOnClickListener(buttonAddOnclickListener);
                    }
                }

                TextView[] tV_temp = new TextView[]{
                        view.findViewById(R.id.tV_deviceListItem_fuelRate),
                        view.findViewById(R.id.tV_deviceListItem_temp),
                        view.findViewById(R.id.tV_deviceListItem_selfDiag),
                };
                TextView tV_mode = view.findViewById(R.id.tV_deviceListItem_mode);
                for (TextView textView : tV_temp) {
                    ViewHandler.setVisibility(textView, !isAdv && !isServer);
                }
                if(!isAdv && !isServer){
                    // Only the two fuel/temperature PGNs are decoded here; for other data PGNs the
                    // three fields are made visible but are not written.
                    if(item.pgn == PGN_FUEL_TEMP || item.pgn == PGN_FUEL_TEMP_ISOBUS){
                        boolean isOldISOBus = item.pgn == PGN_FUEL_TEMP_ISOBUS;
                        // The layouts differ in offsets passed to Common.fromByteArray: ISOBUS
                        // reads fuel rate at 0–4, temperature at 9–10 and the diagnostic word at
                        // 12–16, the other layout at 0–2, 8–9 and 11–15.
                        if(isOldISOBus) {
                            fuelRateHelper.setCurrentParameters(Common.fromByteArray(item.data, 0, 4),
                                    (short) Common.fromByteArray(item.data, 9, 10));
                        }else{
                            fuelRateHelper.setCurrentParameters((int) Common.fromByteArray(item.data, 0, 2),
                                    (short) Common.fromByteArray(item.data, 8, 9));
                        }
                        if(tV_temp[0] != null && context != null) {
                            String volume = Const.sNOT_AVAILABLE;
                            // Falls back to the not-available text when the helper reports an
                            // invalid rate; otherwise the converter formats the rate with the
                            // volume type and the hour dimension code.
                            if (fuelRateHelper.isFuelRateValid()) {
                                volume = converter.getCalculatedValue(
                                        fuelRateHelper.getFuelRate(),
                                        (byte) CONVERTER_TYPE_FUEL_VOLUME,
                                        (byte) CONVERTER_DIMENSION_HOUR,
                                        true);
                            }
                            tV_temp[0].setText(volume);
                        }
                        if(tV_temp[1] != null){
                            String temperature = Const.sNOT_AVAILABLE;
                            if (fuelRateHelper.isTemperatureValid()) {
                                temperature = converter.getCalculatedValue(
                                        fuelRateHelper.getTemperature(),
                                        (byte) CONVERTER_TYPE_TEMPERATURE,
                                        (byte) 0,
                                        true);
                            }
                            tV_temp[1].setText(temperature);
                        }
                        // The same diagnostic word drives both the status text and the mode line
                        // below.
                        long selfDiagDTC = Common.fromByteArray(item.data,
                                (isOldISOBus ? 12 : 11), (isOldISOBus ? 16 : 15));
                        if(tV_temp[2] != null && context != null){
                            boolean selfDiagStatus = Common.checkDTCStatus(selfDiagDTC);
                            String string = String.format(
                                    context.getString(R.string.groupList_selfdiagnostics),
                                    context.getString(selfDiagStatus ? R.string.activeDtc : R.string.default_ok));
                            SpannableString spanString = new SpannableString(string);
                            spanString.setSpan(new ForegroundColorSpan(
                                            context.getResources().getColor(selfDiagStatus
                                                    ? R.color.colorTextRed
                                                    : R.color.colorTextWhite)),
                                    string.indexOf(" ") + 1,
                                    string.length(), 0);
                            tV_temp[2].setText(spanString);
                        }
                        if(tV_mode != null){
                            // Bit 0x1000000 of the diagnostic word chooses the mode; for example,
                            // 0x01000000 shows manufacturing mode in red, and 0 shows operating
                            // mode in green.
                            boolean selfDiagMode = (selfDiagDTC & 0x1000000) > 0;
                            ViewHandler.setVisibility(tV_mode, true);
                            tV_mode.setText(context.getString(
                                    selfDiagMode ? R.string.selfDiag_manufacturingMode
                                            : R.string.selfDiag_modeOperatingMode));
                            tV_mode.setTextColor(context.getResources().getColor(
                                    selfDiagMode ? R.color.colorTextRed
                                            : R.color.colorTextGreen));
                        }
                    }
                }else{
                    // Adverts carry no diagnostic data, so the mode line is hidden.
                    ViewHandler.setVisibility(tV_mode, false);
                }
            }
            return view;
        }

        @Override
        public void add(@Nullable MyType.TMessageAdv message) {
            // A linear search by address keeps one row per device: a repeated message replaces the
            // old entry in place at the same position instead of adding a duplicate.
            boolean isAdd = true;
            for (int i = 0; i < getCount(); i++) {
                MyType.TMessageAdv item = getItem(i);
                if(item != null){
                    if(message.address.equals(item.address)){
                        isAdd = false;
                        devicesList.set(i, message);
                        notifyDataSetChanged();
                        // Converts the adapter position into a child index relative to the first
                        // visible row; getChildAt gives null when that row is scrolled off screen.
                        View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                        ViewHandler.viewSetEnable(view, true);
                        break;
                    }
                }
            }
            if(isAdd) {
                // Goes through ArrayAdapter.add, which with notifyOnChange set triggers the
                // override below.
                super.add(message);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every data change also toggles the empty text and reports the new count, so the
            // owner's counter follows adds, replacements and clears.
            setListVisibility(isEmpty());
            if(mainListener != null){
                mainListener.onCountChanged(getCount());
            }
        }
    }
    private void setListVisibility(boolean isEpty){
        ViewHandler.setVisibility(listView, isEpty ? View.GONE : View.VISIBLE);
        ViewHandler.setVisibility(tV_Empty, isEpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws rows so values already shown use the new units; getView calls the converter for fuel
     * packets, so this must be set before such messages are drawn.
     */
    public void setUnitsConverter(UnitsConverter unitsConverter) {
        this.converter = unitsConverter;
        notifyDataSetChanged();
    }

    public interface DeviceListMainOnItemClickListener{
        void onCountChanged(int count);
        void onRefreshList();
        void onItemClick(MyType.TMessageAdv message);
        void onItemLongClick(String address);
    }
    public interface DeviceListGroupOnItemClickListener{
        void onButtonAddClick(String address);
    }
}
