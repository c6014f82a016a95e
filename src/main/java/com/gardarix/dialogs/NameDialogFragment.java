package com.gardarix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.gardarix.Common;
import com.gardarix.R;

// Dialog Fragment of converted into a user-friendly string sensor address or entering a new alphabetic name instead of the default one.
public class NameDialogFragment extends DialogFragment {
    public static final String NEW_NAME = "New name";    //identifier of a new name returned by the fragment via intent to the target fragment.
    public static final String SAVED_NAME = "Previous name";
    public static final String MAC_ADDRESS = "Address";

    private EditText eT_newName;
    private String savedName = "";    //old saved name of a sensor
    private String address = "";    //MAC address
    private String defaultName; //default name of sensor

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_name, null);
        builder.setView(rootView);
        // Without this, Reset would also close the dialog. Its real handler is set on show so it
        // only refills the text.
        builder.setPositiveButton(getString(android.R.string.ok), null)//обрабатывается в onShowListener ниже
            .setNegativeButton(R.string.default_buttonCancel, null)
            .setNeutralButton(R.string.default_reset, null);

        eT_newName = rootView.findViewById(R.id.eT_newName);

        if (getArguments() != null) {
            savedName = getArguments().getString(SAVED_NAME, "");//получаем сохраненное имя
            address = getArguments().getString(MAC_ADDRESS, "");
            // Without arguments, savedName and address stay "" and defaultName stays null.
            defaultName = Common.getSerialFromMAC(address);
        }
        // The text watcher is added only on show, so this initial text does not change the button
        // states. Both buttons start enabled until the first edit.
        eT_newName.setText(savedName);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        //кнопки обрабатываются в setOnShowListener, чтобы диалог не закрывался автоматически
        dialog.setOnShowListener(dialog1 -> {
            Button bPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button bNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            //set Listener on text changing in eT_newName to activate/deactivate OK button
            eT_newName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*использовать не будем, но переопределить нужно*/}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {/*использовать не будем, но переопределить нужно*/}
                @Override
                public void afterTextChanged(Editable s) {
                    // An empty name disables OK, and Reset is disabled while the text already
                    // equals the default name.
                    bPositive.setEnabled(s.length() != 0);
                    bNeutral.setEnabled(!s.toString().equals(defaultName));
                }
            });
            eT_newName.requestFocus();

            bPositive.setOnClickListener(v -> {//data to the target fragment: canceled if the name is unchanged, otherwise OK with the new name
                Intent data = new Intent();
                final String newName = eT_newName.getText().toString();
                // An unchanged name reports RESULT_CANCELED with an empty intent. Either result is
                // delivered only when a target fragment is set.
                if (newName.equals(savedName)) {
                    if (getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
                }
                else {
                    data.putExtra(NEW_NAME, newName);//вернем новое имя
                    // The address is sent back with the name so the target can tell which sensor
                    // to rename.
                    data.putExtra(MAC_ADDRESS, address);
                    if (getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
                dismiss();
            });
            // Filling in the default name fires the watcher, which then disables Reset.
            bNeutral.setOnClickListener(v -> eT_newName.setText(defaultName));
        });

        return dialog;
    }
}
