/*
 * Displays a scrolling table of timestamped value rows and, while its switch is on, appends each
 * row as a text line to a log file. writeLog adds a numbered row to an in-memory list, to the
 * table and to the file. updateLogTable rebuilds the table from a header plus that list. Column
 * headers come from setValuesNames and setUnitsNames, and the file name from setSerial and the
 * moment logging is switched on. The row list, logging flag, file and serial survive configuration
 * changes through SavedState.
 */
package com.gardarix.views;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.myclasses.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogView extends LinearLayout {

    /**
     * Cap on rows kept in memory and on screen; the file is not trimmed here.
     */
    private static final int MAX_LOG_LINES = 200;

    private TableLayout tableLog;
    private SwitchCompat sw_logOn;
    private CheckBox chB_autoScroll;
    private ScrollView sV_log;
    private File logFile;
    /**
     * Rows in display order; the last row's number drives the numbering of the next one.
     */
    private ArrayList<LogRow> logTableArray = new ArrayList<>(0);

    private String[] valueNames;
    private String[] unitsNames;
    private boolean isLogging;
    /**
     * Static, so it is shared by every LogView instance; it is reset to 1 when logging starts and
     * incremented once per written file line.
     */
    private static int fileCounter = 0;
    private String serial;

    public LogView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and looks up the child views; the one-argument
     * constructor leaves them null.
     */
    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.log_layout, this, true);
        // Needed so the framework calls onSaveInstanceState and onRestoreInstanceState; the view
        // also needs an id for its state to be kept.
        setSaveEnabled(true);
        setOrientation(VERTICAL);

        sw_logOn = findViewById(R.id.sw_log_on);
        sw_logOn.setOnCheckedChangeListener((buttonView, isChecked) -> chB_logOn_CheckedChange(isChecked));

        chB_autoScroll = findViewById(R.id.chB_log_autoscroll);
        tableLog = findViewById(R.id.tL_log);
        sV_log = findViewById(R.id.sV_log);

        findViewById(R.id.but_log_clear).setOnClickListener(view -> but_clear_Click());

        // Empty arrays let buildHeaderNames work before any names are set; with an empty serial,
        // file names get no suffix.
        valueNames = new String[0];
        unitsNames = new String[0];
        serial = "";
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        // The live list is handed to the state, not a copy.
        state.logRows = logTableArray;
        state.isLoggingFlag = isLogging;
        state.file = logFile;
        state.serial = serial;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState svs = (SavedState) state;
        super.onRestoreInstanceState(svs.getSuperState());

        // Restores the data only; the table views are not rebuilt here, so they show the list
        // again only after updateLogTable runs.
        logTableArray = svs.logRows;
        isLogging = svs.isLoggingFlag;
        logFile = svs.file;
        serial = svs.serial;
    }

    /**
     * Parcel reads are positional, so the field order in writeToParcel must match the reading
     * constructor exactly: row count, rows, flag, file, time, serial.
     */
    private static class SavedState extends BaseSavedState {
        ArrayList<LogRow> logRows;
        File file;
        boolean isLoggingFlag;
        long time;
        String serial;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            int size = in.readInt();
            logRows = new ArrayList<>();
            for (int i = 0; i < size; i++)
                logRows.add(in.readParcelable(LogRow.class.getClassLoader()));
            isLoggingFlag = in.readInt() > 0;
            file = (File) in.readSerializable();
            time = in.readLong();
            serial = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(logRows.size());
            for (LogRow l : logRows) {
                out.writeParcelable(l, flags);
            }
            out.writeInt(isLoggingFlag ? 1 : 0);
            out.writeSerializable(file);
            out.writeLong(time);
            out.writeString(serial);
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Only a real change of state acts, so a repeated notification with the same value opens no
     * new file. Switching off just clears the flag; logFile keeps pointing at the last file.
     */
    private void chB_logOn_CheckedChange(boolean isChecked) {
        if (isChecked != isLogging) {
            isLogging = isChecked;
            if (isChecked) {
                File logFolder;
                // Timestamp followed by the serial suffix: a serial "A1" set through setSerial
                // gives a name ending in "_A1.txt".
                String fileName = Common.getTimeString("yyy.MM.dd_kk:mm:ss", new Date()) + serial + ".txt";
                //crete log folder if absent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the log goes to the app's own external files directory;
                    // older versions use a folder named by the app_key string under shared
                    // external storage.
                    logFolder = new File(getContext().getExternalFilesDir(null), "/Logs/");
                } else {
                    logFolder = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_key) + "/Logs/");
                }

                // mkdirs also creates missing parent folders; its result is not checked.
                if (!logFolder.exists()) {
                    logFolder.mkdirs();
                }

                logFile = new File(logFolder, fileName);
                // Each new file starts its line numbering at 1, independent of the on-screen row
                // numbers.
                fileCounter = 1;
            }
        }
    }

    /**
     * Empties the list and redraws, which leaves only the header row; the next writeLog then
     * numbers from 1.
     */
    private void but_clear_Click() {
        logTableArray.clear();
        updateLogTable();
    }

    /**
     * The header row uses number 0, which addLogRow treats as the header marker. It must stay at
     * table index 0, because trimming in writeLog removes index 1.
     */
    public void updateLogTable() {
        tableLog.removeAllViews();
        String timeName = getResources().getString(R.string.log_time);
        addLogRow(new LogRow(0, timeName, buildHeaderNames()));
        for (int i = 0; i < logTableArray.size(); i++) {
            addLogRow(logTableArray.get(i));
        }
    }

    /**
     * Appends units by position: names {"U","I"} with units {"V"} give {"U, V","I"}. A missing or
     * null unit leaves the name alone.
     */
    private String[] buildHeaderNames() {
        String[] result = new String[valueNames.length];
        for (byte i = 0; i < valueNames.length; i++) {
            result[i] = valueNames[i];
            if (i < unitsNames.length && unitsNames[i] != null) {
                result[i] = String.format(Locale.US, "%s, %s", result[i], unitsNames[i]);
            }
        }
        return result;
    }

    private void addLogRow(LogRow logRow) {
        TableRow tableRow = new TableRow(getContext());
        TableLayout.LayoutParams tl = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // Cell order is number, time, then one cell per value, matching the stretchable columns
        // set in setValuesNames; number 0 shows an empty cell.
        tableRow.addView(createLogCell(logRow.number == 0 ? "" : String.valueOf(logRow.number), true));
        tableRow.addView(createLogCell(logRow.time, false));

        for (String value : logRow.values) {
            tableRow.addView(createLogCell(value, false));
        }
        tableRow.setLayoutParams(tl);

        // The header row gets blue text and no row background; data rows get the row drawable.
        if (logRow.number == 0) {
            for (byte i = 0; i < tableRow.getChildCount(); i++)
                ((TextView) tableRow.getChildAt(i)).setTextColor(0xFF1F8EF1);
        } else {
            tableRow.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.row_log_back));
        }

        if (tableLog != null) tableLog.addView(tableRow);
    }

    private TextView createLogCell(String value, boolean isNumber) {
        TableRow.LayoutParams cParam = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int lMar = (int) getResources().getDimension(R.dimen.lay_mar);
        cParam.setMargins(lMar, 0, lMar, 0);

        TextView cell = new TextView(getContext());
        // The number badge background is drawn only for non-empty numbers, so the header's blank
        // cell stays plain.
        if (isNumber && !value.equals("")) {
            cell.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cell_log_number));
        }
        if (isNumber) cell.setPadding(0, 0, lMar, 0);
        cell.setTypeface(Common.getTypeface(getContext()));
        cell.setText(value);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        cell.setLayoutParams(cParam);
        return cell;
    }

    /**
     * Does nothing unless the switch is on. time is in epoch milliseconds and is shown as hours,
     * minutes and seconds.
     */
    public void writeLog(long time, String... values) {
        if (sw_logOn.isChecked()) {
            int number;
            //add row object into arraylist
            if (logTableArray.size() == 0) {
                number = 1;
            } else {
                // Continues from the last row's number rather than the list size, so numbers keep
                // rising after old rows are trimmed: with 200 rows numbered 5 to 204, the next is
                // 205.
                number = logTableArray.get(logTableArray.size() - 1).number + 1;
            }
            LogRow logRow = new LogRow(number, Common.getTimeString("HH:mm:ss", new Date(time)), values);
            logTableArray.add(logRow);
            //add row in the table
            addLogRow(logRow);
            if (logTableArray.size() > MAX_LOG_LINES) {
                // Drops the oldest row. On screen, index 1 is removed because index 0 is the
                // header, and the removal is posted to run after the current UI work.
                logTableArray.remove(0);
                //deleting from table an other rows object that at the starting of the arrays
                if (tableLog != null)
                    tableLog.post(() -> tableLog.removeViewAt(1));
            }

            //create a row in the file
            String row = buildLogRow(fileCounter, logRow.time, logRow.values);
            // Appends one line per call to logFile (append flag true) and advances the shared file
            // counter.
            FileHandler fileHandler = new FileHandler();
            fileHandler.writeStringToFile(logFile, row, true);
            fileCounter++;

            // Scrolls to the table's bottom as last laid out.
            if (chB_autoScroll.isChecked())
                sV_log.smoothScrollTo(0, tableLog.getBottom()); //scroll down
        }
    }

    private String buildLogRow(int num, String time, String... values) {
        StringBuilder sb = new StringBuilder();
        // A positive num prints the static fileCounter right-aligned in six characters, while zero
        // or less gives a blank lead-in instead. Values are separated by two spaces, and the line
        // ends with a newline.
        if (num > 0) {
            sb.append(String.format(Locale.US, "%6d  ", fileCounter));
        } else {
            sb.append("  \t");
        }
        sb.append(time);
        sb.append("  ");
        for (String value : values) {
            sb.append(value);
            sb.append("  ");
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * One table row, where number 0 marks the header; it is Parcelable so SavedState can write the
     * list.
     */
    private static class LogRow implements Parcelable {
        int number;
        String time;
        String[] values;

        private LogRow(int number, String time, String[] values) {
            this.number = number;
            this.time = time;
            // Clones the array, so later changes to the caller's varargs array do not alter the
            // stored row.
            this.values = values.clone();
        }

        private LogRow(Parcel in) {
            this.number = in.readInt();
            this.time = in.readString();
            int size = in.readInt();
            values = new String[size];
            for (int i = 0; i < size; i++) {
                values[i] = in.readString();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(number);
            out.writeString(time);
            out.writeInt(values.length);
            for (String value : values) {
                out.writeString(value);
            }
        }

        public static final Parcelable.Creator<LogRow> CREATOR = new Parcelable.Creator<LogRow>() {

            @Override
            public LogRow createFromParcel(Parcel source) {
                return new LogRow(source);
            }

            @Override
            public LogRow[] newArray(int size) {
                return new LogRow[size];
            }
        };
    }

    /**
     * Column 1 (time) and one column per value, from index 2 on, stretch to fill the width. The
     * table is not redrawn, so the new header appears only after setUnitsNames, updateLogTable or
     * a clear.
     */
    public void setValuesNames(String... params) {
        valueNames = params.clone();
        tableLog.setColumnStretchable(1, true);
        for (int i = 0; i < valueNames.length; i++) {
            tableLog.setColumnStretchable(i + 2, true);
        }
    }

    /**
     * With clearLog true, all rows are discarded before redrawing; false keeps them and redraws
     * with the new header.
     */
    public void setUnitsNames(boolean clearLog, String... params) {
        unitsNames = params.clone();
        if (clearLog)
            but_clear_Click();
        else
            updateLogTable();
    }

    /**
     * The underscore prefix separates the serial from the timestamp in the next file name; it
     * takes effect only when logging is next switched on.
     */
    public void setSerial(String serial) {
        this.serial = '_' + serial;
    }

    public boolean isLogging() {
        return isLogging;
    }
}
