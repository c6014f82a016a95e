/*
 * Tracks and shows self-diagnostic state for one S7 unit from its advertising messages.
 * analyseMessage ignores messages from other addresses; it reads a 32-bit trouble-code mask and a
 * battery charge byte from either flow-parameter layout, then fills serial, type, RSSI and
 * firmware fields. updateDTC compares each mask with activeDtcMask. Newly set bits append a
 * DiagnosticTroubleCode stamped with the message date, and cleared bits mark matching entries as
 * disappeared. DTCAdapter shows dtcList directly and switches between the list and the empty-text
 * view whenever it is notified. modeStr and unitDTC are only filled in onCreateView, so code that
 * runs earlier must tolerate modeStr being null.
 */
package com.gardarix.activity.fragments_FMs.S7;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.fragments_FMs.FrBaseS7;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.ViewHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Fr_SelfDiagnostic extends FrBaseS7 {

    /**
     * Indices into modeStr, matching the order in which onCreateView builds that array.
     */
    private final static byte MODE_MANUFACTURING = 0;
    private final static byte MODE_OPERATING = 1;

    /**
     * Backing list of dtcAdapter; entries are only appended here, and a cleared code stays in the
     * list with disappeared set, so the list keeps every code seen by this fragment instance.
     */
    private final ArrayList<DiagnosticTroubleCode> dtcList = new ArrayList<>();

    private TextView tV_mode;
    private TextView tV_rssi, tV_type, tV_serial, tV_fw, tV_batteryChargeLevel, tV_empty;
    private ListView lV_dtc;
    private String[] unitDTC, modeStr;
    private DTCAdapter dtcAdapter;
    /**
     * Bit i is set while code i has a live entry not yet marked disappeared; each incoming mask is
     * compared against it to find codes that appeared or cleared.
     */
    private long activeDtcMask;

    public Fr_SelfDiagnostic() { layout = R.layout.frag_selfdiagnostic; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Indexed by the trouble-code bit number; getView shows codes at or beyond its length as
        // unknown errors.
        unitDTC = getResources().getStringArray(R.array.dtcMask);
        modeStr = new String[]{getString(R.string.selfDiag_manufacturing), getString(R.string.selfDiag_modeOperating)};
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows and recomputes whether the list or the empty text is visible.
        dtcAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews(View view) {
        tV_rssi = view.findViewById(R.id.tV_selfDiag_rssiVal);
        tV_mode = view.findViewById(R.id.tV_selfDiag_mode);
        tV_type = view.findViewById(R.id.tV_selfDiag_type);
        tV_serial = view.findViewById(R.id.tV_selfDiag_serial);
        tV_serialName = view.findViewById(R.id.tV_selfDiag_serialName);
        tV_fw = view.findViewById(R.id.tV_selfDiag_fw);
        tV_batteryChargeLevel = view.findViewById(R.id.tV_selfDiag_batteryChargeLevel);
        lV_dtc = view.findViewById(R.id.lV_selfDiag_dtc);
        tV_empty = view.findViewById(R.id.tV_selfDiag_empty);

        // The adapter is created only once, so the code history survives view recreation and only
        // gets bound to the new ListView.
        if (dtcAdapter == null) dtcAdapter = new DTCAdapter(getActivity());
        lV_dtc.setAdapter(dtcAdapter);
        setListVisibility(dtcAdapter.isEmpty());
    }

    @Override
    public void analyseMessage(MyType.TMessageAdv message) {
        super.analyseMessage(message);
        if (!unit.getAddress().equals(message.address)) return;
        long val;
        switch (message.pgn) {
            case PGN.PGN_S7_FLOW_PARAMETERS:
                // Standard layout: the mask comes from bytes 11 to 15 and the charge from byte 19;
                // the 4K layout below reads each field one byte later.
                val = Common.fromByteArray(message.data, 11, 15);
                updateDTC(val, message.date);
                // Masking turns the signed byte into 0..255; values at or above NOT_AVAILABLE_BIT8
                // are shown as not available.
                val = message.data[19] & 0xff;
                ViewHandler.textViewSetText(tV_batteryChargeLevel, (val < Const.NOT_AVAILABLE_BIT8) ?
                                String.format(Locale.US, "%d", val) : Const.sNOT_AVAILABLE);
                break;

            case PGN.PGN_S7_FLOW_PARAMETERS_4K:
                val = Common.fromByteArray(message.data, 12, 16);
                updateDTC(val, message.date);
                val = message.data[20] & 0xff;
                ViewHandler.textViewSetText(tV_batteryChargeLevel, (val < Const.NOT_AVAILABLE_BIT8) ?
                        String.format(Locale.US, "%d", val) : Const.sNOT_AVAILABLE);
                break;
        }

        // The fields below need getString and a context, so a detached fragment stops here, after
        // trouble-code tracking has already run.
        if (getActivity() == null) return;
        String serial = Common.getSerialFromMAC(message.address);
        ViewHandler.textViewSetText(tV_serial, serial);
        ViewHandler.textViewSetText(tV_type, Common.getDfmType(serial));
        // An RSSI of 0 is treated as no reading.
        ViewHandler.textViewSetText(tV_rssi, (message.rssi != 0) ?
                String.format(getString(R.string.rssi_val), message.rssi) : Const.sNOT_AVAILABLE);
        ViewHandler.textViewSetText(tV_fw, String.valueOf(message.fwVer));
    }

    /**
     * Exactly one of the list and the empty-state text is visible at any time.
     */
    private void setListVisibility(boolean isEmpty) {
        ViewHandler.setVisibility(lV_dtc, isEmpty ? View.GONE : View.VISIBLE);
        ViewHandler.setVisibility(tV_empty, isEmpty ? View.VISIBLE : View.GONE);
    }

    private void updateDTC(long activeMask, Date date) {
        // A mask at or above the not-available marker skips the whole update, leaving the mode
        // text and list unchanged.
        if (activeMask >= Const.NOT_AVAILABLE_BIT32) return;
        // Operating mode is shown first and is overwritten in the loop when the manufacturing bit
        // is set.
        if (modeStr != null)
            ViewHandler.textViewSetText(tV_mode, modeStr[MODE_OPERATING]);

        boolean active;
        long mask;
        // Example: activeDtcMask 0b101 and incoming 0b110. Bit 0 cleared, so entry 0 is marked
        // disappeared; bit 1 is new, so an entry is appended; bit 2 is unchanged; activeDtcMask
        // ends as 0b110.
        for (int i = 0; i < 32; i++) {
            mask = 1L << i;
            // The shift is done on a long, so every bit from 0 to 31 gives a positive mask and the
            // > 0 test is valid.
            active = (activeMask & mask) > 0;
            // bit 24 carries the manufacturing/operating mode flag, not a trouble code
            if (mask == Const.DTC_MANUFACTURING_MODE) {
                if (modeStr != null)
                    ViewHandler.textViewSetText(tV_mode, (active) ? modeStr[MODE_MANUFACTURING] : modeStr[MODE_OPERATING]);
            } else if (active && (activeDtcMask & mask) == 0) {
                dtcList.add(new DiagnosticTroubleCode((byte) i, date));
                if (dtcAdapter != null) dtcAdapter.notifyDataSetChanged();
                // Recording the bit stops the same code from being appended again on every message
                // while it stays set.
                activeDtcMask |= mask;
            } else if (!active && (activeDtcMask & mask) > 0 && dtcAdapter != null) {
                // If the code is set again later, a new red entry is appended and the old entry
                // stays blue.
                dtcAdapter.remove((byte) i);
                activeDtcMask &= ~mask;
            }
        }
    }

    private class DTCAdapter extends ArrayAdapter<DiagnosticTroubleCode> {
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_dtc_list, parent, false);
            }

            DiagnosticTroubleCode dtc = getItem(position);
            if (dtc != null) {
                TextView tV_dtc = convertView.findViewById(R.id.tV_dtcListItem_dtc);
                // A bit number beyond the name table is shown with its bit value; for example, bit
                // 5 shows "(32)".
                String text = (dtc.dtc < unitDTC.length) ? unitDTC[dtc.dtc] :
                        String.format(Locale.US, "%s (%d)", getString(R.string.unknownError), 1 << dtc.dtc);
                tV_dtc.setText(text);
                ImageView iV_status = convertView.findViewById(R.id.iV_dtcListItem_status);
                // Blue marks a code that has cleared, and red marks one that is still active.
                ViewHandler.imageViewSetDrawable(iV_status, ContextCompat.getDrawable(getContext(), (dtc.disappeared) ?
                        R.drawable.signal_blue : R.drawable.signal_red));
                TextView tV_date = convertView.findViewById(R.id.tV_dtcListItem_date);
                tV_date.setText(new SimpleDateFormat(getString(R.string.default_dateFormat), Locale.getDefault()).format(dtc.date));
                TextView tV_time = convertView.findViewById(R.id.tV_dtcListItem_time);
                tV_time.setText(new SimpleDateFormat(getString(R.string.default_timeFormat), Locale.getDefault()).format(dtc.date));
            }
            return convertView;
        }

        private DTCAdapter(Context context) {
            // Passing dtcList as the backing list lets updateDTC append to it directly; rows
            // appear once notifyDataSetChanged runs.
            super(context, R.layout.item_dtc_list, dtcList);
            setNotifyOnChange(true);
        }

        @Override
        public void add(DiagnosticTroubleCode object) {
            super.add(object);
            notifyDataSetChanged();
        }

        /**
         * Scans the whole list because a recurring code has several entries, and all of them with
         * that number are marked.
         */
        public void remove(byte dtc) {
            for (int i = (getCount() - 1); i >= 0; i--)
                if (dtcList.get(i).dtc == dtc) dtcList.get(i).disappeared = true;

            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // This override runs on every change, including ArrayAdapter's own add, so visibility
            // always follows the item count.
            setListVisibility(isEmpty());
            super.notifyDataSetChanged();
        }
    }

    /**
     * One list row: the bit number of the code, the date of the message that first showed it, and
     * whether it has since cleared.
     */
    private static class DiagnosticTroubleCode {
        private final byte dtc;
        private final Date date;
        boolean disappeared;

        private DiagnosticTroubleCode(byte number, Date date) {
            this.dtc = number;
            this.date = date;
            this.disappeared = false;
        }
    }
}
