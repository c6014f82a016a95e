/*
 * Shows a non-cancellable progress dialog that counts up to a fixed maximum and takes its title
 * from the work state passed to show. For firmware updates it also runs a background thread that
 * shows elapsed and estimated remaining time. Callers construct it with max, call show(manager,
 * workState, tag), then call incrementProgress once per step, and can poll getProgress and
 * getProgressStatus. The fragment instance is retained across rotation, so onCreateView rebuilds
 * the views from the kept max and progressCurrent. dismiss clears progressStatus, which the timer
 * thread checks in order to stop.
 */
package com.gardarix.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.data.MyConst.WorkState;
import com.gardarix.myclasses.ViewHandler;

import java.util.Date;

//Progress Dialog.
public class ProgressDialogFragment extends DialogFragment {
    public static final String PROGRESS_DIALOG_TAG = "Progress dialog";
    private ProgressBar progressBar;
    private TextView progressValue;
    private TextView timeRemain;
    private TextView timePass;
    private int max;
    private int progressCurrent;
    /**
     * Volatile because the timer thread reads it while dismiss clears it on the UI thread.
     */
    private volatile boolean progressStatus;
    private byte workState;//using for purpose of dialog's title

    /**
     * The fragment framework needs a public no-argument constructor to re-create the fragment;
     * this one leaves max at 0 and progressStatus false.
     */
    public ProgressDialogFragment(){}

    public ProgressDialogFragment(int max)
    {
        this.max = max;
        this.progressStatus = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The retained instance keeps max, progressCurrent and workState through configuration
        // changes, and onCreateView applies them to the new views.
        setRetainInstance(true);

        setCancelable(false); //prevent from canceling by Back button
    }

    @Override//метод также вызывается при повороте экрана
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_progress, container, false);
        initProgressDialogGUI(rootView);
        progressBar.setMax(max);
        progressBar.setProgress(progressCurrent);

        //if rotation then timer will be recreated, but if it's the first creation then start new timer
        if (workState == WorkState.WS_FW_UPDATING && savedInstanceState == null) fwUpdateTimeStart();

        return rootView;
    }

    @NonNull
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBackground)));
        dialog.setCanceledOnTouchOutside(false);
        // Returns true for a Back key release, which consumes it so the dialog stays open; every
        // other key returns false and is handled normally.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);

        return dialog;
    }

    //initializing GUI elements
    private void initProgressDialogGUI(View dial){
        TextView progressTitle = dial.findViewById(R.id.progress_title);

        if (getActivity() == null) return;

        // workState is the byte given to show(manager, workState, tag), or 0 if the plain show was
        // used.
        switch (workState) {
            case WorkState.WS_FW_UPDATING://FW update
                progressTitle.setText(getActivity().getString(R.string.fw_updating));
                break;

            case WorkState.WS_LOADING_PROFILE://profile loading
                progressTitle.setText(getActivity().getString(R.string.toast_profileLoading));
                break;

            case WorkState.WS_SAVING_PROFILE:
            case WorkState.WS_SAVING_PROFILE_QUIT://profile saving
                progressTitle.setText(getActivity().getString(R.string.toast_profileSaving));
                break;

            default:
                progressTitle.setVisibility(View.GONE);
                break;
        }

        progressBar = dial.findViewById(R.id.progressBar);
        progressValue = dial.findViewById(R.id.progress_value);

        // Only firmware updates show the abort button and the time rows; abort goes through
        // dismiss, which also ends the timer thread.
        if (workState == WorkState.WS_FW_UPDATING) {//init FW update progress GUI
            timeRemain = dial.findViewById(R.id.progress_timeRemain);
            timePass = dial.findViewById(R.id.progress_timePass);

            View abort = dial.findViewById(R.id.progress_abort); //to cancel current procedure and dismiss dialog
            abort.setOnClickListener(v -> dismiss());
        } else {
            dial.findViewById(R.id.progress_abort).setVisibility(View.GONE);
            dial.findViewById(R.id.tL_progress_time).setVisibility(View.GONE);
        }
    }

    //increment progress bar by 1 step and show the percentage
    public void incrementProgress(){
        progressCurrent ++;//progress starts from 0

        ViewHandler.setProgress(progressBar, progressCurrent);
        // Integer percentage truncated toward zero: with max 200 and progressCurrent 37, 3700 /
        // 200 gives "18%".
        String s = progressCurrent * 100 / max + "%";
        ViewHandler.textViewSetText(progressValue, s);
    }
    public void show(FragmentManager manager, byte workState, String tag) {
        // Must be set before show, because initProgressDialogGUI and onCreateView read it when the
        // view is created.
        this.workState = workState;
        show(manager, tag);
    }
    @Override
    public void dismiss() {
        progressStatus = false;
        super.dismiss();
    }
    public int getProgress(){ return this.progressCurrent;}
    public boolean getProgressStatus(){ return this.progressStatus;}

    //========================================= Update FW =====================================================
    //*** taymer for just information without affecting on update ***
    private void fwUpdateTimeStart(){
        ProgressTime progressTime = new ProgressTime();
        progressTime.start();
    }
    private class ProgressTime extends Thread {
        /**
         * Captured when the thread object is built, that is, when the firmware-update view is
         * first created.
         */
        private final long start = (new Date().getTime()) / 1000L;//unix time in seconds at start of operation

        @Override
        public void run() {
            Log.d(Common.TAG, "ProgressTime thread start");
            long now;
            String time;
            int prgsBar;
            // The maximum is read once; the loop compares each progress reading against this
            // value.
            int maxProwGBar = progressBar.getMax();

            do{
                prgsBar = progressBar.getProgress();
                now = (new Date()).getTime() / 1000L;
                time = sec2h_m_s(now - start);
                ViewHandler.textViewSetText(timePass, time);

                // The estimate scales elapsed time by the work left: remaining = elapsed × (max /
                // progress − 1). For example, 60 s elapsed with max 200 and progress 50 gives 60 ×
                // 3 = 180 s, shown as "03:00". It refreshes only on progress values above 10 that
                // are multiples of 5.
                if(prgsBar > 10 && prgsBar % 5 == 0){//прогресс = 0 быть не может, чтоб не делить на 0
                    time = sec2h_m_s((int)((now - start) * ((float)maxProwGBar / prgsBar - 1)));
                    ViewHandler.textViewSetText(timeRemain, time);
                }

                Common.delay(500);
            }while(! (prgsBar >= maxProwGBar || !progressStatus));
            Log.d(Common.TAG, "ProgressTime thread finished");
        }
    }
    //converts seconds into format h:mm:ss
    private String sec2h_m_s(long seconds){
        // For example, 3725 s gives hours 1, rest 125, minutes 2 and sec 5, which formats as
        // "1:02:05"; 125 s has no hour part and gives "02:05".
        short hours = (short) (seconds / 3600);
        String h = hours > 0 ? hours + ":" : "";
        long rest = seconds % 3600;
        short minutes = (short) (rest / 60);
        String m = h + (minutes < 10 ? "0" : "") + minutes + ":";
        long sec = rest % 60;
        if(m.length() == 0) return m + sec;
        else return m + (sec < 10 ? "0" : "") + sec;
    }
}
