/*
 * Maintains a book of snapshots of counter values, namely fuel used and working hours, each split
 * by operating mode. The snapshots are kept as CSV lines, in one file per unit and record type.
 * The dashboard pushes the latest counters into recordValues through onRecordsDataChanged. The add
 * button copies the current type's row into a new RecordLine; write() then rewrites the whole file
 * from recordLines, and read() reloads the list from disk. onItemSelected sets recordType and
 * fileName, which the add, clear and read paths depend on, and initUnit allocates recordValues.
 * Rows are listed in a ListView, and a tap opens a dialog showing every stored value.
 */
package com.gardarix.activity.fragments_FMs.S7;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.fragments_FMs.FrBaseS7;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.FileHandler;
import com.gardarix.myclasses.Profile;
import com.gardarix.myclasses.Unit;
import com.gardarix.myclasses.UnitsConverter;
import com.gardarix.myclasses.ViewHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Fr_RecordsBook extends FrBaseS7 implements Fr_Dashboard.RecordsDataChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Appended to the path given to the constructor to form the folder that holds all record
     * files.
     */
    private static final String RECORDS_DIRECTORY = "/Records/";
    private static final String FILTER_RECORD = ".csv";
    private static final String EMPTY_VALUE = "";
    /**
     * Indexed by record type: the main record file gets no suffix and the differential one gets
     * "_DIFF", giving for example "<serial>_DIFF.csv".
     */
    private static final String[] DIFF_POSTFIX = {EMPTY_VALUE, "_DIFF"};
    /**
     * These two indexes select a row of recordValues and a DIFF_POSTFIX entry, and RECORD_TYPES
     * bounds both.
     */
    public static final int RECORD_MAIN = 0;
    public static final int RECORD_DIFF = 1;
    private static final int RECORD_TYPES = 2;

    /**
     * These indexes are shared positions in recordValues rows, RecordLine.values, the CSV columns
     * after the date, and parametersNames. Indexes 0–5 are fuel volumes and 6–12 are durations in
     * seconds. getParameterStringValue depends on this order through its <= comparisons.
     */
    public static final int FUEL_CONSUMPTION = 0;
    public static final int FUEL_CONSUMPTION_IDLE = 1;
    public static final int FUEL_CONSUMPTION_OPT = 2;
    public static final int FUEL_CONSUMPTION_OVER = 3;
    public static final int FUEL_CONSUMPTION_CHEAT = 4;
    public static final int FUEL_CONSUMPTION_NEG = 5;
    public static final int WORKING_HOURS = 6;
    public static final int WORKING_HOURS_IDLE = 7;
    public static final int WORKING_HOURS_OPT = 8;
    public static final int WORKING_HOURS_OVER = 9;
    public static final int WORKING_HOURS_CHEAT = 10;
    public static final int WORKING_HOURS_NEG = 11;
    public static final int WORKING_HOURS_INTER = 12;
    public static final int RECORD_PARAMS_COUNT = 13;


    private Spinner spinnerRecord;
    private TextView tV_noRecords;
    private ListView lV_records;

    private final String recordPath;
    private int recordType;
    private String fileName;

    /**
     * The adapter is built on this same list. Adding to it or clearing it changes the displayed
     * rows once notifyDataSetChanged runs.
     */
    private final ArrayList<RecordLine> recordLines;
    private RecordLinesAdapter recordLinesAdapter;

    /**
     * Holds the latest counter values as decimal strings, indexed [recordType][parameter]. Entries
     * stay EMPTY_VALUE until the dashboard reports them.
     */
    private String[][] recordValues;
    private String[] parametersNames;


    public Fr_RecordsBook(String path) {
        layout = R.layout.frag_records;
        recordPath = path + RECORDS_DIRECTORY;
        recordLines = new ArrayList<>();

    }

    @Override
    protected void initViews(View v) {
        tV_serialName = v.findViewById(R.id.tV_records_serialName);
        spinnerRecord = v.findViewById(R.id.spinner_records);
        tV_noRecords = v.findViewById(R.id.tV_recordsEmpty);
        lV_records = v.findViewById(R.id.lV_records);

        // The adapter is created once and reused when the view is rebuilt, so it keeps pointing at
        // the same recordLines.
        if (getActivity() != null) {
            if (recordLinesAdapter == null)
                recordLinesAdapter = new RecordLinesAdapter(getActivity());
            lV_records.setAdapter(recordLinesAdapter);

            lV_records.setOnItemClickListener((parent, view, position, id) -> {
                if (position < recordLines.size())
                    createRecordDialog(recordLines.get(position));
            });
        }

        Button but_recAdd = v.findViewById(R.id.but_recording_add);
        if (unit.isOnline())
            but_recAdd.setOnClickListener(view -> {
                // The new line copies the current type's values into its own array, so later
                // dashboard updates do not change the saved snapshot. Writing and then reading
                // makes the list match the file contents, and the button is disabled for 5 seconds
                // to space out snapshots.
                final RecordLine recordLine = new RecordLine(new Date());
                System.arraycopy(recordValues[recordType], 0, recordLine.values, 0, RECORD_PARAMS_COUNT);
                recordLines.add(recordLine);
                write();
                read();
                but_recAdd.setEnabled(false);
                new Handler().postDelayed(() -> but_recAdd.setEnabled(true), 5000);
            });
        else
            but_recAdd.setEnabled(false);

        Button but_recReset = v.findViewById(R.id.but_recording_clear);
        if (unit.isOnline())
            but_recReset.setOnClickListener(view -> {
                // Clearing writes an empty file rather than deleting it, so read() still finds the
                // file and shows no rows.
                recordLines.clear();
                write();
                read();
            });
        else
            but_recReset.setEnabled(false);

        // Names are in parameter-index order. Mode names repeat for the fuel group (1–5) and the
        // hours group (7–11), because the dialog shows them indented under headers 0 and 6.
        parametersNames = new String[]{
                getString(R.string.dfm_pgnFlowmeterTotalFuelUsedLowercase),  // utilized lower case for selected parameters

                getString(R.string.dfm_idle),
                getString(R.string.dfm_optimal),
                getString(R.string.dfm_overload),
                getString(R.string.dfm_cheat),
                getString(R.string.dfm_negative),
                getString(R.string.dfm_pgnFlowmeterHoursOfOperationLowercase),

                getString(R.string.dfm_idle),
                getString(R.string.dfm_optimal),
                getString(R.string.dfm_overload),
                getString(R.string.dfm_cheat),
                getString(R.string.dfm_negative),
                getString(R.string.dfm_interference)
        };
    }

    @Override
    public void onRecordsDataChanged(int recordType, int paramType, long value) {
        // Stores the counter as a decimal string, for example 12345 becomes "12345", ready to be
        // copied into a snapshot.
        recordValues[recordType][paramType] = String.valueOf(value);
    }

    @Override
    public void showProfileData(Profile profile) {
        // Replays the profile's stored operation-mode data through analyseMessage, so the
        // record-type spinner is set up without a live message.
        analyseMessage(new MyType.TMessageAdv(unit.getAddress(), PGN.PGN_FLOW_DIFF_OPERATION_MODE,
                profile.getPGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE)));
    }

    @Override
    public void analyseMessage(MyType.TMessageAdv fbMessage) {
        super.analyseMessage(fbMessage);
        if (fbMessage.pgn == PGN.PGN_FLOW_DIFF_OPERATION_MODE) {
            MyType.TPGN_FLOW_DIFF_OPERATION_MODE pgn_flow_diff_operation_mode = new MyType.TPGN_FLOW_DIFF_OPERATION_MODE();
            if (pgn_flow_diff_operation_mode.setPGNDataBytes(fbMessage.data) && isAdded()) {
                String[] recordTypes;
                // The differential record type is offered only for a non-differential unit in
                // master mode; otherwise only the main type is listed. The spinner is rebuilt on
                // every such message, with the current recordType preselected.
                if (unit.isDiff || !pgn_flow_diff_operation_mode.masterMode)
                    recordTypes = new String[]{
                            getString(R.string.record_typeMain)};
                else
                    recordTypes = new String[]{
                            getString(R.string.record_typeMain),
                            getString(R.string.record_typeDiff)};

                spinnerRecord.setOnItemSelectedListener(this);
                ArrayAdapter<String> recordTypesAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, recordTypes);
                ViewHandler.initSpinner(spinnerRecord, recordTypesAdapter, unit.isOnline(), recordType);
            }
        }
    }

    @Override
    public void initUnit(Unit unit) {
        super.initUnit(unit);

        // A differential unit gets one row, other units get two. Every field is filled with
        // EMPTY_VALUE, so unreported parameters are saved as empty CSV fields.
        int recodTypesActual = unit.isDiff ? 1 : RECORD_TYPES;
        recordValues = new String[recodTypesActual][];
        for (int i = 0; i < recodTypesActual; i++) {
            recordValues[i] = new String[RECORD_PARAMS_COUNT];
            Arrays.fill(recordValues[i], EMPTY_VALUE);
        }
    }

    @Override
    public void setUnits(boolean isMetr) {
        super.setUnits(isMetr);
        // Redrawing the rows makes stored volumes appear in the newly chosen units.
        recordLinesAdapter.notifyDataSetChanged();
    }

    /**
     * The list is cleared first and then loaded only if the directory contains exactly fileName. A
     * missing directory or file leaves the list empty.
     */
    public void read() {
        String[] recordFile = new File(recordPath).list();

        recordLines.clear();
        if (recordFile != null) {
            for (String aRecordFile : recordFile) {
                if (aRecordFile.equals(fileName)) {
                    loadFromFile(recordPath + fileName);
                    break;
                }
            }
        }
        recordLinesAdapter.notifyDataSetChanged();
    }

    /**
     * Consumes the buffer line by line. Splitting with limit -1 keeps empty fields. A line written
     * by write() splits into 15 fields (date, 13 values, trailing empty), and min(14, 13) = 13
     * values are copied. Shorter lines leave the remaining values EMPTY_VALUE. A final line
     * without '\n' is dropped, and any exception ends parsing while keeping the lines already
     * added.
     */
    private void loadFromFile(String path) {
        FileHandler fileHandler = new FileHandler();
        StringBuffer dataExtract = fileHandler.readAllFile(path);

        try {
            do {
                int indexEndLine = dataExtract.indexOf("\n");
                if (indexEndLine < 0) return;

                String[] stringParams = dataExtract.substring(0, indexEndLine).split(",", -1);
                RecordLine recordLine = new RecordLine();
                recordLine.dateTime = stringParams[0];
                int averageLength = Math.min(stringParams.length - 1, recordLine.values.length);
                System.arraycopy(stringParams, 1, recordLine.values, 0, averageLength);
                recordLines.add(recordLine);
                dataExtract.delete(0, indexEndLine + 1);
            } while (dataExtract.length() > 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Overwrites the file (append false) with every line. Each line holds the date, then each
     * value followed by a comma, then a newline, which is the form loadFromFile expects.
     */
    public void write() {
        FileHandler fileHandler = new FileHandler();
        File recordsDirectory = new File(recordPath);
        // Directory exists?
        if (!recordsDirectory.exists())
            // create directory
            recordsDirectory.mkdirs();

        File recordFile = new File(recordPath, fileName);
        StringBuilder dataFile = new StringBuilder();
        for (RecordLine recordLine : recordLines) {
            dataFile.append(recordLine.dateTime).append(",");
            for (String value : recordLine.values)
                dataFile.append(value).append(",");
            dataFile.append('\n');
        }
        fileHandler.writeStringToFile(recordFile, dataFile.toString(), false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int recordType, long id) {
        // The position is checked against RECORD_TYPES before it is used to index DIFF_POSTFIX.
        if (recordType < RECORD_TYPES) {
            this.recordType = recordType;
            // The file name joins the serial from the MAC address, the type suffix and ".csv", so
            // each unit and type has its own file.
            fileName = Common.getSerialFromMAC(unit.getAddress()) + DIFF_POSTFIX[recordType] + FILTER_RECORD;
            read();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * One snapshot: a formatted timestamp plus RECORD_PARAMS_COUNT value strings that default to
     * EMPTY_VALUE.
     */
    private class RecordLine {

        private String dateTime;
        private final String[] values;

        private RecordLine() {
            values = new String[RECORD_PARAMS_COUNT];
            Arrays.fill(values, EMPTY_VALUE);
        }

        /**
         * The timestamp is stored already formatted with the default date-time pattern, and it is
         * written to the CSV as that text.
         */
        private RecordLine(Date date) {
            this();
            dateTime = Common.getTimeString(getResources().getString(R.string.default_datetimeFormat), date);
        }
    }

    private class RecordLinesAdapter extends ArrayAdapter<RecordLine> {

        public RecordLinesAdapter(Context context) {
            super(context, R.layout.item_record_list, recordLines);
            setNotifyOnChange(true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_record_list, parent, false);

            RecordLine item = getItem(position);

            // A list row shows only total fuel and total working hours; the dialog shows the mode
            // breakdown.
            if (item != null) {
                ((TextView) view.findViewById(R.id.tV_recordListItem_dateTime)).setText(item.dateTime);
                ((TextView) view.findViewById(R.id.tV_recordListItem_consumptionVal)).
                        setText(getParameterStringValue(FUEL_CONSUMPTION, item.values[FUEL_CONSUMPTION]));
                ((TextView) view.findViewById(R.id.tV_recordListItem_timeVal)).
                        setText(getParameterStringValue(WORKING_HOURS, item.values[WORKING_HOURS]));
            }
            return view;
        }


        @Override
        public void notifyDataSetChanged() {
            // Switches between the empty-list message and the list before the rows are redrawn.
            tV_noRecords.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            lV_records.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Any unparseable text, including an empty field, yields Const.NOT_VALID.
     */
    private Long getValueFromString(String valueStr) {
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            return Const.NOT_VALID;
        }
    }

    private String getParameterStringValue(int parameter, String valueStr) {
        Long fuelConsumptionLong = getValueFromString(valueStr);
        if (fuelConsumptionLong == Const.NOT_VALID)
            return Const.sNOT_AVAILABLE;
        // Fuel values are scaled by 0.001 before volume conversion, so a stored "12345" converts
        // from 12.345. Hour values are treated as seconds and formatted as hours, minutes and
        // seconds. Any higher index returns the raw string.
        if (parameter <= FUEL_CONSUMPTION_NEG)
            return converter.getCalculatedValue(fuelConsumptionLong * 0.001,
                    UnitsConverter.UNITS_TYPE_VOLUME,
                    UnitsConverter.UNITS_SUBTYPE_VOLUME_V, true);
        else if (parameter <= WORKING_HOURS_INTER)
            return Common.sec2h_m_s(getContext(), fuelConsumptionLong);
        else
            return valueStr;
    }

    private void createRecordDialog(RecordLine recordLine) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
        View recordLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_event, null);
        TextView tV_recordName = recordLayout.findViewById(R.id.tV_dialogEvent_name);
        // A differential record is titled with the diff type label; otherwise the unit's saved
        // name is used.
        tV_recordName.setText(recordType == RECORD_DIFF ?
                getString(R.string.record_typeDiff) :
                Common.getSavedName(getActivity(), unit.getAddress()));
        recordLayout.findViewById(R.id.tV_dialogEvent_serial).setVisibility(View.GONE);
        TextView tV_dialogEvent_dateTime = recordLayout.findViewById(R.id.tV_dialogEvent_dateTime);
        tV_dialogEvent_dateTime.setText(recordLine.dateTime);

        TableLayout tL_events = recordLayout.findViewById(R.id.tL_dialogEvent_data);

        TableRow.LayoutParams lp_title = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        // Mode rows use this margin-shifted layout so they appear indented under their group
        // header.
        TableRow.LayoutParams lp_titleShifted = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        lp_titleShifted.setMarginStart((int) getResources().getDimension(R.dimen.lay_mar));
        TableRow.LayoutParams lp_value = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        TextView tV_value;

        // Only non-empty values get a row. When working hours are present, a blank row is inserted
        // before them to separate the fuel group from the hours group.
        for (byte i = 0; i < recordLine.values.length; i++) {

            // Space between groups
            if (i == WORKING_HOURS && !recordLine.values[i].equals(EMPTY_VALUE)) {
                TableRow groupSplitter = new TableRow(getActivity());
                tV_value = createTextView(lp_title, EMPTY_VALUE);
                groupSplitter.addView(tV_value);
                tL_events.addView(groupSplitter);
            }

            if (!recordLine.values[i].equals(EMPTY_VALUE)) {
                TableRow tR_parameter = new TableRow(getActivity());
                TextView tV_title = createTextView(i == FUEL_CONSUMPTION || i == WORKING_HOURS ?
                        lp_title : lp_titleShifted, parametersNames[i]);
                tV_value = createTextView(lp_value, getParameterStringValue(i, recordLine.values[i]));
                tR_parameter.addView(tV_title);
                tR_parameter.addView(tV_value);
                tL_events.addView(tR_parameter);
            }
        }

        builder.setView(recordLayout);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Text size is applied in pixels, taken straight from the dimension resource, and the shared
     * app typeface is used.
     */
    private TextView createTextView(TableRow.LayoutParams params, String value) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        view.setLayoutParams(params);
        view.setText(value);
        view.setTypeface(Common.getTypeface(getActivity()));
        return view;
    }

}
