/*
 * Shows a dialog for editing one setting: a header, a name, an on/off switch and an optional text
 * value, all read from the fragment arguments under the CHANGE_SET_* keys. onCreateDialog fills
 * the views from those arguments. The OK button passes the switch state and the typed text to the
 * listener given through setListener and then dismisses, while Cancel only dismisses.
 */
package com.gardarix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.gardarix.R;
import com.gardarix.data.MyConst.Const;

public class ChangeSetDialogFragment extends DialogFragment {

    public static final String CHANGE_SET_TAG = "Setting change tag";

    public static final String CHANGE_SET_HEADER_KEY = "Setting header";
    public static final String CHANGE_SET_NAME_KEY = "Setting name";
    public static final String CHANGE_SET_STATUS_KEY = "Setting status";
    public static final String CHANGE_SET_VALUE_KEY = "Setting value";

    private SettingApplyListener listener;
    private SwitchCompat switchCompat;
    private EditText editText;

    public interface SettingApplyListener {
        void onSettingApplied(boolean status, String value);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));

        // Without an activity there is no inflater, so the themed builder's empty dialog is
        // returned instead.
        if (getActivity()==null) {return builder.create();}

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_change_setting, null);
        builder.setView(view);

        switchCompat = view.findViewById(R.id.sW_changeSet_switch);
        editText = view.findViewById(R.id.eT_changeSet_value);

        Bundle bundle = getArguments();
        if (bundle != null) {
            ((TextView)view.findViewById(R.id.tV_changeSet_header)).setText(bundle.getString(CHANGE_SET_HEADER_KEY));
            ((TextView)view.findViewById(R.id.tV_changeSet_name)).setText(bundle.getString(CHANGE_SET_NAME_KEY));
             // A missing status key reads as false, so the switch then starts off.
             switchCompat.setChecked(bundle.getBoolean(CHANGE_SET_STATUS_KEY));
            String valStr = bundle.getString(CHANGE_SET_VALUE_KEY);
            // A null value hides the whole value row, for settings that are only switched on or
            // off; the sNOT_AVAILABLE marker keeps the row but leaves the field empty rather than
            // showing the marker text.
            if (valStr != null) {
                if (!valStr.equals(Const.sNOT_AVAILABLE)) editText.setText(valStr);
            } else {
                view.findViewById(R.id.tR_changeSet_value).setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.button_changeSet_cancel).setOnClickListener(v -> dismiss());

        // The field's text is sent even when the value row is hidden, where it was never filled
        // here. With no listener set, OK just closes the dialog.
        view.findViewById(R.id.button_changeSet_ok).setOnClickListener((View v) -> {
            if (listener != null) {
                listener.onSettingApplied(switchCompat.isChecked(), editText.getText().toString());
            }
            dismiss();
        });

        return builder.create();
    }

    public void setListener(SettingApplyListener listener) {
        this.listener = listener;
    }
}
