package com.gardarix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.data.MyConst.Const;

/**
 * Asks for a numeric serial and hands it to the registered listener. It reuses the name dialog
 * layout and relabels its prompt.
 */
public class SerialDialogFragment extends DialogFragment {
    public static final String SERIAL_DIALOG_TAG = "Serial dialog fragment";
    public static final String SUGGESTED_SERIAL = "Suggested serial";
    private EditText eT_newSerial;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View rootView = layoutInflater.inflate(R.layout.dialog_name, null);
        builder.setView(rootView);
        builder.setPositiveButton(getString(android.R.string.ok), null)//обрабатывается в onShowListener ниже
                .setNegativeButton(R.string.default_buttonCancel, null);

        eT_newSerial = rootView.findViewById(R.id.eT_newName);
        // Restricts the soft keyboard to digits, so only numeric serials can be typed.
        eT_newSerial.setInputType(InputType.TYPE_CLASS_NUMBER);//установим на клавиатуру nумеровое значение
        TextView textView = rootView.findViewById(R.id.tV_newName);
        textView.setText(R.string.enterNewSerial);
        String serial = "";
        if (getArguments() != null) {
            serial = getArguments().getString(SUGGESTED_SERIAL, "");//получаем предложенный серийный номер
        }
        // The watcher is added on show and runs once on the suggested serial, so OK is enabled
        // only for a valid one.
        eT_newSerial.setText(serial);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        //кнопка OK обрабатывается в setOnShowListener, чтобы диалог не закрывался автоматически
        dialog.setOnShowListener(dialog1 -> {
            // Buttons only exist after the dialog is shown, so the watcher and OK handler are
            // attached here.
            Button bPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            //set Listener on text changing in eT_newSerial to activate/deactivate OK button
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*использовать не будем, но переопределить нужно*/}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {/*использовать не будем, но переопределить нужно*/}

                @Override
                public void afterTextChanged(Editable s) {
                    bPositive.setEnabled((s.length() == Const.SERIAL_LENGTH) && s.toString().startsWith(Common.LINE_NUMBER));//сделаем активной кнопку ОК, когда серийник состоит из 13 символов и начинается с номера линейки
                }
            };
            eT_newSerial.addTextChangedListener(watcher);
            watcher.afterTextChanged(eT_newSerial.getText());
            eT_newSerial.requestFocus();

            bPositive.setOnClickListener(v -> {
                final String newSerial = eT_newSerial.getText().toString();

                // The listener is a plain field set through setListener. A fragment recreated by
                // the framework has none until it is set again, and then the serial is dropped
                // while the dialog still closes.
                if (listener != null) listener.onSerialEntered(newSerial);//вернем новый номер ЭБУ

                dismiss();
            });
        });
        return dialog;
    }

    public void setListener(OnNewSerialEnteredListener listener){
        this.listener = listener;
    }

    private OnNewSerialEnteredListener listener;
    public interface OnNewSerialEnteredListener{
        void onSerialEntered(String serial);
    }
}
