/*
 * Shows the details of one recorded event: its name looked up from the SPN code, the text stored
 * under EVENT_NAME_KEY in the serial field, its time, and a table of its data values. The caller
 * puts these in the fragment arguments, and onCreateDialog reads them and formats the data through
 * Common with a UnitsConverter loaded from the saved unit settings. It builds one table row per
 * data item with createTextView. show adds the fragment through a transaction that tolerates state
 * loss.
 */
package com.gardarix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.myclasses.UnitsConverter;

import java.util.Date;

public class EventDialogFragment extends DialogFragment {

    public static final String EVENT_SPN_KEY = "Event SPN";
    public static final String EVENT_NAME_KEY = "Event name";
    public static final String EVENT_DATE_KEY = "Event date";
    public static final String EVENT_DATA_KEY = "Event data";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_event, null);

        Bundle bundle = getArguments();
        if (bundle != null && getActivity()!=null) {
            // A missing SPN key reads as 0.
            int eventSPN = bundle.getInt(EVENT_SPN_KEY);

            // The converter is loaded with the saved units before the table is formatted, so the
            // values appear in those units.
            UnitsConverter unitsConverter = new UnitsConverter();
            unitsConverter.initSavedUnits(getActivity());

            //Name of event
            TextView tVName = view.findViewById(R.id.tV_dialogEvent_name);
            tVName.setText(Common.getStringEventName(eventSPN, getActivity()));

            //Serial number
            TextView tVSerial = view.findViewById(R.id.tV_dialogEvent_serial);
            tVSerial.setText(bundle.getString(EVENT_NAME_KEY));

            //Date and time
            TextView tVDateTime = view.findViewById(R.id.tV_dialogEvent_dateTime);
            // The date is stored as milliseconds since the epoch; a missing key gives 0, which is
            // the epoch itself.
            tVDateTime.setText(Common.getTimeString("dd.MM.yyyy HH:mm:ss  ", new Date(bundle.getLong(EVENT_DATE_KEY))));

            //Table for data
            long[] eventData = bundle.getLongArray(EVENT_DATA_KEY);
            if (eventData != null) {
                // Row 0 of the result holds item names and row 1 the matching values, index by
                // index; names {"A","B"} with values {"1","2"} give two table rows, A beside 1 and
                // B beside 2.
                String[][] dataArr = Common.getStringTableEventData(eventSPN, eventData, getActivity(), unitsConverter);
                TableLayout tLData = view.findViewById(R.id.tL_dialogEvent_data);
                // Names get zero width with weight 1, so they take whatever width is left after
                // the values, which are sized to their content.
                TableRow.LayoutParams paramNames = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                TableRow.LayoutParams paramValues = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                for (byte d = 0; d < dataArr[0].length; d++) {
                    TableRow tableRow = new TableRow(getActivity());
                    TextView name = createTextView(paramNames, dataArr[0][d]);
                    TextView value = createTextView(paramValues, dataArr[1][d]);
                    tableRow.addView(name);
                    tableRow.addView(value);
                    tLData.addView(tableRow);
                }
            }
        }

        builder.setView(view);

        // OK sits on the negative button with no listener, so pressing it only closes the dialog.
        builder.setNegativeButton(android.R.string.ok, null);

        return builder.create();
    }

    private TextView createTextView(TableRow.LayoutParams params, String text) {
        TextView textViewDynamic = new TextView(getContext());
        // The dimension comes back in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textViewDynamic.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
        textViewDynamic.setLayoutParams(params);
        textViewDynamic.setText(text);
        textViewDynamic.setTypeface(Common.getTypeface(getActivity()));
        return textViewDynamic;
    }

    /**
     * Adds the fragment with no tag and commits with commitAllowingStateLoss, so calling it after
     * the activity has saved its state does not throw, though the dialog can then be lost when
     * that state is restored.
     */
    public void show(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, null);
        transaction.commitAllowingStateLoss();
    }
}
