/*
 * Shows a paged help screen in a dialog with close, back and forward controls. onCreateDialog
 * inflates the pages into a ViewFlipper, loads four slide animations, and connects the buttons and
 * swipe handling to showPreviousChild and showNextChild. Those methods set the matching
 * animations, flip one page and update which arrow buttons are visible. setRetainInstance keeps
 * the same fragment object, with its fields, when the activity is recreated.
 */
package com.gardarix.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gardarix.R;
import com.gardarix.activity.MainActivity;

public class HelpDialogFragment extends DialogFragment implements View.OnTouchListener {

    private AlertDialog alertDialogHelp;

    private ViewFlipper viewFlipper;
    private ImageButton buttonBack;
    private ImageButton buttonForward;

    private float lastX;

    private Animation animationFlipOutToRight;
    private Animation animationFlipOutToLeft;
    private Animation animationFlipInFromRight;
    private Animation animationFlipInFromLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The host is cast to MainActivity, so showing this dialog from any other activity throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(mainActivity, R.style.MyAlertDialogStyle));
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.default_close), null);
        View dialogLayout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_help1, null);
        builder.setView(dialogLayout);
        viewFlipper = dialogLayout.findViewById(R.id.viewFlipper_help);
        buttonBack = dialogLayout.findViewById(R.id.but_help_back);
        buttonForward = dialogLayout.findViewById(R.id.but_help_forward);
        animationFlipInFromRight = AnimationUtils.loadAnimation(mainActivity, R.anim.flip_in_from_right);
        animationFlipInFromLeft = AnimationUtils.loadAnimation(mainActivity, R.anim.flip_in_from_left);
        animationFlipOutToLeft = AnimationUtils.loadAnimation(mainActivity, R.anim.flip_out_to_left);
        animationFlipOutToRight = AnimationUtils.loadAnimation(mainActivity, R.anim.flip_out_to_right);
        viewFlipper.setOnTouchListener(this);
        buttonBack.setOnClickListener(v -> showPreviousChild());
        buttonForward.setOnClickListener(v -> showNextChild());
        // The built dialog is kept in this instance's field.
        alertDialogHelp = builder.create();

        return alertDialogHelp;
    }

    /**
     * Left empty and without calling super, so nothing is written to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean isConsumed = false;

        // Get the action that was done on this touch event
        switch (event.getAction()) {
            // store the X value when the user's finger was pressed down
            case MotionEvent.ACTION_DOWN: {
                lastX = event.getX();
                break;
            }

            // A swipe is judged only by comparing the X at ACTION_DOWN with the X at ACTION_UP;
            // any difference counts, and equal values flip no page.
            case MotionEvent.ACTION_UP: {
                float currentX = event.getX();
                // Handling left to right screen swap.
                if (lastX < currentX) {
                    // A rightward swipe on page 0 and a leftward one on page 1 end the switch
                    // early, skipping performClick; so a leftward swipe does not go past page 1,
                    // though the forward button can.
                    if (viewFlipper.getDisplayedChild() == 0) break;
                    showPreviousChild();
                    isConsumed = false;
                }
                // Handling right to left screen swap.
                if (lastX > currentX) {
                    if (viewFlipper.getDisplayedChild() == 1) break;
                    showNextChild();
                }
                // Reports the gesture as a click, since this listener handles the touch itself.
                view.performClick();
            }
        }

        // Every path returns false, so the event is left to the view's own touch handling.
        return isConsumed;
    }

    /**
     * The new page slides in from the right while the old one leaves to the left. Afterwards
     * forward hides on the last page and back reappears on arriving at page 1; with three pages,
     * moving from 1 to 2 hides forward.
     */
    private void showNextChild() {
        viewFlipper.setInAnimation(animationFlipInFromRight);
        viewFlipper.setOutAnimation(animationFlipOutToLeft);
        viewFlipper.showNext();

        if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
            buttonForward.setVisibility(View.INVISIBLE);
        }

        if (viewFlipper.getDisplayedChild() == 1) {
            buttonBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The new page slides in from the left while the old one leaves to the right. Afterwards back
     * hides on page 0 and forward reappears on the second-to-last page; with three pages, moving
     * from 2 to 1 shows forward again.
     */
    private void showPreviousChild() {
        viewFlipper.setInAnimation(animationFlipInFromLeft);
        viewFlipper.setOutAnimation(animationFlipOutToRight);
        viewFlipper.showPrevious();

        if (viewFlipper.getDisplayedChild() == 0) {
            buttonBack.setVisibility(View.INVISIBLE);
        }

        if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 2) {
            buttonForward.setVisibility(View.VISIBLE);
        }
    }


}
