package com.gardarix.dialogs;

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

    private UnitsSettings[] unitsSettings;

    private OnUnitsChangeListener listener;
    public interface OnUnitsChangeListener {
        void onUnitsChange();
    }

    /**
     * Resource ids are not compile-time constants in every build, which lint flags for the switch
     * statements below.
     */
    @SuppressLint("NonConstantResourceId")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
        // Index 0 holds temperature and 1 holds volume. Index 2 has no radio group here, so its
        // isChanged stays false and saving skips it.
        unitsSettings = new UnitsSettings[3];//create package's variable for units settings
        for (byte b = 0; b < 3; b++) unitsSettings[b] = new UnitsSettings();
        if (getActivity() != null) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            View rootView = inflater.inflate(R.layout.dialog_units, null);
            builder.setView(rootView);

            UnitsConverter unitsConverter = new UnitsConverter();//создадим пакетный объект
            unitsConverter.initSavedUnits(getActivity());
            unitsSettings[0].units = unitsConverter.getSavedUnits((byte) 0);//геттерами узнаем текущее значение единиц измерения (0 - температура)
            // Volume codes are 0 litres, 1 gallons and 2 m³; any other saved value preselects
            // litres. For temperature, any value other than 1 preselects Celsius.
            unitsSettings[1].units = unitsConverter.getSavedUnits((byte) 1);//1 - объем

            //показываем радиокнопки, соответствующие уже сохраненным единицам измерения
            if (unitsSettings[1].units == 1) ((RadioButton) rootView.findViewById(R.id.rB_units_gal)).setChecked(true);
            else if (unitsSettings[1].units == 2) ((RadioButton) rootView.findViewById(R.id.rB_units_m3)).setChecked(true);
            else ((RadioButton) rootView.findViewById(R.id.rB_units_litres)).setChecked(true);

            if (unitsSettings[0].units == 1) ((RadioButton) rootView.findViewById(R.id.rB_units_F)).setChecked(true);
            else ((RadioButton) rootView.findViewById(R.id.rB_units_C)).setChecked(true);

            builder.setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.default_buttonCancel, null);

            RadioGroup rG_unitsVolume = rootView.findViewById(R.id.rG_unitsVolume);
            // Listeners are attached after the preselection, so those setChecked calls do not mark
            // entries as changed.
            rG_unitsVolume.setOnCheckedChangeListener(unitsVolumeChangeListener);

            RadioGroup rG_unitsTemperature = rootView.findViewById(R.id.rG_unitsTemp);
            rG_unitsTemperature.setOnCheckedChangeListener(unitsTemperatureChangeListener);

        }
        AlertDialog dialog = builder.create();

        // Buttons can only be fetched and styled after the dialog is shown.
        dialog.setOnShowListener(dialog1 -> {
            Button bSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getDimension already returns pixels, so the size is applied in px to avoid scaling
            // it a second time.
            bSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_text_size));
            bSave.setAllCaps(false);
            bSave.setOnClickListener(v -> {
                UnitsConverter unitsConverter = new UnitsConverter();

                //save to SP only modified units
                for (byte b = 0; b < 3; b++) {
                    // Only touched entries are written. Switching away and back to the original
                    // unit still counts as changed and is saved again.
                    if (unitsSettings[b].isChanged) {
                        unitsConverter.saveUnits(getActivity(), b, unitsSettings[b].units);
                    }
                }
                // listener is assigned only when the host is a MainActivity; see onAttach.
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
                    unitsSettings[1].units = 0;
                    break;
                case R.id.rB_units_gal:
                    unitsSettings[1].units = 1;
                    break;
                case R.id.rB_units_m3:
                    unitsSettings[1].units = 2;
                    break;
            }
            // Set for any check change, including an id that matches no case.
            unitsSettings[1].isChanged = true;
        }
    };

    private final RadioGroup.OnCheckedChangeListener unitsTemperatureChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rB_units_C:
                    unitsSettings[0].units = 0;
                    break;
                case R.id.rB_units_F:
                    unitsSettings[0].units = 1;
                    break;
            }
            unitsSettings[0].isChanged = true;
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            Activity activity = (Activity)context;
            // The cast fails if MainActivity does not implement OnUnitsChangeListener. It is
            // rethrown with a message naming the host.
            try {
                listener = (OnUnitsChangeListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnUnitsChangeListener");
            }
        }
    }

    //class for keeping units for each parameter and flag if unit is changed for that parameter. Isn't view related.
    private static class UnitsSettings
    {
        private byte units;
        private boolean isChanged;

    }
}
