package com.gardarix.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gardarix.Common;
import com.gardarix.R;

//Dialog Fragment shown with a text while waiting for a response, instead of the progress bar
public class WaitDialogFragment extends DialogFragment {
    public static String WAITING_DIALOG_TAG = "Waiting dialog";
    public static final String WAITING_TEXT = "Waiting text";//for setting text displayed during waiting
    private volatile boolean isWaiting;
    private volatile WaitingThread waitingThread;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_waiting, container, false);
        if (getArguments() != null) {
            ((TextView) rootView.findViewById(R.id.tV_waitingText)).setText(getArguments().getString(WAITING_TEXT, ""));
        }
        // Set only on first creation. The thread started below runs while this stays true.
        if (savedInstanceState == null) isWaiting = true;
        // A new thread starts each time the view is created; onDestroyView ends it.
        waitingThread = new WaitingThread(rootView.findViewById(R.id.tV_waitingText));
        waitingThread.start();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        waitingThread = null;
        super.onDestroyView();
    }

    @NonNull
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Colour 0 is fully transparent ARGB, so only the layout itself is visible.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        // Consuming the Back key-up keeps the dialog open until dismiss() is called.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);

        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag){
        super.show(manager, tag);
    }

    /**
     * Ticks every 100 ms, adding a dot to the waiting text every 5 ticks (0.5 s). At tick 25 a dot
     * is added and then cleared, so at most four dots build up.
     */
    private class WaitingThread extends Thread {
        private final TextView textView;
        private final CharSequence text;

        private WaitingThread(TextView textView) {
            this.textView = textView;
            text = textView.getText();
        }

        @Override
        public void run() {
            String dots = "";
            int i = 0;
            while (isWaiting && waitingThread == this) {
                i++;
                if (i % 5 == 0) dots = dots + ".";
                if (i % 25 == 0) dots = "";
                if (i % 5 == 0) {
                    String shown = text + dots;
                    textView.post(() -> textView.setText(shown));
                }
                Common.delay(100);
            }
        }
    }

    @Override
    public void dismiss() {
        // The waiting thread sees this on its next 100 ms check and exits.
        isWaiting = false;
        super.dismiss();
    }
}
