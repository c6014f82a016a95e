/*
 * Lets the user pick temperature and volume units, preselected from the values UnitsConverter has
 * saved. On Save it writes back only the unit kinds the user changed and notifies the hosting
 * activity. Each unit kind has a UnitsSettings slot indexed by its UNITS_TYPE constant, and the
 * two radio group listeners overwrite that slot and mark it changed. onAttach must have taken the
 * listener from MainActivity before Save is pressed, because the Save handler calls it without
 * checking.
 */
package com.gardarix.dialogs;

import static com.gardarix.myclasses.UnitsConverter.UNITS_TEMP_C;
import static com.gardarix.myclasses.UnitsConverter.UNITS_TEMP_F;
import static com.gardarix.myclasses.UnitsConverter.UNITS_TYPE_COUNT;
import static com.gardarix.myclasses.UnitsConverter.UNITS_TYPE_TEMP;
import static com.gardarix.myclasses.UnitsConverter.UNITS_TYPE_VOLUME;
import static com.gardarix.myclasses.UnitsConverter.UNITS_VOLUME_GAL;
import static com.gardarix.myclasses.UnitsConverter.UNITS_VOLUME_L;
import static com.gardarix.myclasses.UnitsConverter.UNITS_VOLUME_M3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.myclasses.UnitsConverter;

public class UnitsDialogFragment extends DialogFragment {
    public static final String TAG_UNITS_DIALOG = "UnitsDialogFragment";

    /**
     * Indexed by UNITS_TYPE_TEMP and UNITS_TYPE_VOLUME and sized UNITS_TYPE_COUNT; it is rebuilt
     * on each onCreateDialog.
     */
    private UnitsSettings[] unitsSettings;

    private OnUnitsChangeListener listener;
    public interface OnUnitsChangeListener {
        void onUnitsChange();
    }

    @SuppressLint("NonConstantResourceId")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
        unitsSettings = new UnitsSettings[UNITS_TYPE_COUNT];//create package's variable for units settings
        // Every slot is filled here, outside the getActivity check, so the Save loop can read
        // isChanged for every index.
        for (byte b = 0; b < UNITS_TYPE_COUNT; b++) unitsSettings[b] = new UnitsSettings();
        if (getActivity() != null) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            View rootView = inflater.inflate(R.layout.dialog_units, null);
            builder.setView(rootView);

            UnitsConverter unitsConverter = new UnitsConverter();//создадим пакетный объект
            unitsConverter.initSavedUnits(getActivity());
            // Read after initSavedUnits has loaded the stored units for this activity.
            unitsSettings[UNITS_TYPE_TEMP].units = unitsConverter.getSavedUnits(UNITS_TYPE_TEMP);//геттерами узнаем текущее значение единиц измерения (0 - температура)
            unitsSettings[UNITS_TYPE_VOLUME].units = unitsConverter.getSavedUnits(UNITS_TYPE_VOLUME);//1 - объем

            //показываем радиокнопки, соответствующие уже сохраненным единицам измерения
            if (unitsSettings[UNITS_TYPE_VOLUME].units == UNITS_VOLUME_GAL) ((RadioButton) rootView.findViewById(R.id.rB_units_gal)).setChecked(true);
            else if (unitsSettings[UNITS_TYPE_VOLUME].units == UNITS_VOLUME_M3) ((RadioButton) rootView.findViewById(R.id.rB_units_m3)).setChecked(true);
            else ((RadioButton) rootView.findViewById(R.id.rB_units_litres)).setChecked(true);

            // Fahrenheit is checked only for UNITS_TEMP_F; any other saved value shows Celsius.
            if (unitsSettings[UNITS_TYPE_TEMP].units == UNITS_TEMP_F) ((RadioButton) rootView.findViewById(R.id.rB_units_F)).setChecked(true);
            else ((RadioButton) rootView.findViewById(R.id.rB_units_C)).setChecked(true);

            // Null listeners here; the positive button gets its own click handler in
            // onShowListener, which replaces the default dismissing behaviour, so that handler
            // calls dismiss itself. Cancel keeps the default and closes without saving.
            builder.setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.default_buttonCancel, null);

            RadioGroup rG_unitsVolume = rootView.findViewById(R.id.rG_unitsVolume);
            // Attached after the preselection above, so only the user's taps mark a type as
            // changed.
            rG_unitsVolume.setOnCheckedChangeListener(unitsVolumeChangeListener);

            RadioGroup rG_unitsTemperature = rootView.findViewById(R.id.rG_unitsTemp);
            rG_unitsTemperature.setOnCheckedChangeListener(unitsTemperatureChangeListener);

        }
        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialog1 -> {
            Button bSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX.
            bSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            bSave.setAllCaps(false);
            bSave.setOnClickListener(v -> {
                UnitsConverter unitsConverter = new UnitsConverter();

                //save to SP only modified units
                for (byte b = 0; b < UNITS_TYPE_COUNT; b++) {
                    // Unchanged types are not rewritten. Switching away and back to the original
                    // unit still counts as changed and saves that same value.
                    if (unitsSettings[b].isChanged) {
                        unitsConverter.saveUnits(getActivity(), b, unitsSettings[b].units);
                    }
                }
                // Set in onAttach only when the host is MainActivity.
                listener.onUnitsChange();
                dismiss();
            });
            Button bCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            bCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            bCancel.setAllCaps(false);
        });
        return dialog;
    }

    private final RadioGroup.OnCheckedChangeListener unitsVolumeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rB_units_litres:
                    unitsSettings[UNITS_TYPE_VOLUME].units = UNITS_VOLUME_L;
                    break;
                case R.id.rB_units_gal:
                    unitsSettings[UNITS_TYPE_VOLUME].units = UNITS_VOLUME_GAL;
                    break;
                case R.id.rB_units_m3:
                    unitsSettings[UNITS_TYPE_VOLUME].units = UNITS_VOLUME_M3;
                    break;
            }
            // Set for any checked id, including ids that match no case above.
            unitsSettings[UNITS_TYPE_VOLUME].isChanged = true;
        }
    };

    private final RadioGroup.OnCheckedChangeListener unitsTemperatureChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rB_units_C:
                    unitsSettings[UNITS_TYPE_TEMP].units = UNITS_TEMP_C;
                    break;
                case R.id.rB_units_F:
                    unitsSettings[UNITS_TYPE_TEMP].units = UNITS_TEMP_F;
                    break;
            }
            unitsSettings[UNITS_TYPE_TEMP].isChanged = true;
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Other host contexts leave listener null.
        if (context instanceof MainActivity) {
            Activity activity = (Activity)context;
            try {
                listener = (OnUnitsChangeListener)activity;
            } catch (ClassCastException e) {
                // Rethrown with a message that names the activity that lacks the interface.
                throw new ClassCastException(activity.toString() + " must implement OnUnitsChangeListener");
            }
        }
    }

    //class for keeping units for each parameter and flag if unit is changed for that parameter. Isn't view related.
    private static class UnitsSettings
    {
        /**
         * Holds one of the UnitsConverter unit codes; isChanged starts false.
         */
        private byte units;
        private boolean isChanged;

    }
}
