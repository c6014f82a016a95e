/*
 * Static helpers that change Android views by posting each change to the view with View.post, so
 * callers on any thread can use them and the change runs later on the UI thread rather than before
 * the call returns. Most helpers ignore a null view. setSpannableString builds styled text and
 * hands it to the posting setter. scrollTabs is the exception: it reads view sizes and scrolls
 * directly, so it must be called on the UI thread.
 */
package com.gardarix.myclasses;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

public class ViewHandler {

    public static void textViewSetText(TextView textView, String text) {
        if (textView != null) {
            textView.post(() -> textView.setText(text));
        }
    }

    public static void textViewSetTextColor(final TextView textView, int color) {
        if (textView != null) {
            textView.post(() -> textView.setTextColor(color));
        }
    }

    public static void textViewSetText(TextView textView, SpannableString spannableString) {
        if (textView != null) {
            textView.post(() -> textView.setText(spannableString));
        }
    }

    public static void textViewSetDrawable(final TextView textView, final Drawable drawable) {
        // Skips the call when the drawable is null, so existing compound drawables are kept; a
        // non-null drawable is placed at the start (left) position only.
        if (textView != null && drawable != null) {
            textView.post(() -> textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null));
        }
    }

    public static void imageViewSetDrawable(final ImageView imageView, final Drawable drawable) {
        if (imageView != null && drawable != null) {
            imageView.post(() -> imageView.setImageDrawable(drawable));
        }
    }

    public static void viewSetEnable(final View view, final boolean enable) {
        if(view != null) {
            // A spinner is a ViewGroup too, so it is checked first and toggled as a whole instead
            // of recursing into its item views.
            if (view instanceof AbsSpinner) {
                view.post(() -> view.setEnabled(enable));
            } else if (view instanceof ViewGroup) {
                // Other groups are not toggled themselves; the call recurses so that only leaf
                // views and spinners change their enabled state.
                ViewGroup viewGroup = ((ViewGroup) view);
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewSetEnable(viewGroup.getChildAt(i), enable);
                }
            } else {
                view.post(() -> view.setEnabled(enable));
            }
        }
    }

    public static void compoundButtonSetChecked(final CompoundButton compoundButton, final boolean isChecked) {
        if(compoundButton != null) compoundButton.post(() -> compoundButton.setChecked(isChecked));
    }

    /**
     * Unlike the other helpers there is no null check, so spinnerDev must be non-null.
     */
    public static void initSpinner(final Spinner spinnerDev, final ArrayAdapter<String> arrayAdapter
            , final boolean enable, final int deviceIndex)
    {
        spinnerDev.post(() -> {
            spinnerDev.setAdapter(arrayAdapter);
            // A disabled spinner is always reset to position 0; deviceIndex is used only when
            // enable is true.
            spinnerDev.setSelection(enable ? deviceIndex : 0);
            spinnerDev.setEnabled(enable);
        });
    }

    public static void setVisibility(View view, boolean visibility) {
        if(view != null) {
            // False maps to GONE, not INVISIBLE, so the view also gives up its layout space.
            view.post(() -> view.setVisibility(visibility ? View.VISIBLE : View.GONE));
        }
    }

    public static void setVisibility(View view, int visibility) {
        if(view != null) {
            view.post(() -> view.setVisibility(visibility));
        }
    }

    public static void setProgress(final ProgressBar progressBar, final int value) {
        if(progressBar != null) progressBar.post(() -> progressBar.setProgress(value));
    }

    public static void setSpannableString(TextView textView, String firstCh, String secondCh) {

        SpannableString spanString = new SpannableString(firstCh + secondCh);
        // Only the secondCh part is styled: shrunk to 70% and set to normal style. For "12" + "°C"
        // the spans cover indices 2 to 4.
        spanString.setSpan(new RelativeSizeSpan(0.7f), firstCh.length()
                , firstCh.length() + secondCh.length(), 0);
        spanString.setSpan (new StyleSpan(Typeface.NORMAL), firstCh.length()
                , firstCh.length() + secondCh.length(), 0);

        ViewHandler.textViewSetText(textView, spanString);
    }

    public static void scrollTabs(TabHost tabHost, HorizontalScrollView scrollView
            , int currentTab) {

        // Assumes all tabs share the host width equally; for example, 1000 px and 5 tabs give 200
        // px per tab.
        float tabLengthPx = (float)tabHost.getWidth()/tabHost.getTabWidget().getTabCount();
        int scrollPosition = (int)tabLengthPx*currentTab;

        // Tabs past the middle scroll one tab further and tabs before it one tab less. With 5 tabs
        // (middle index 2): tab 3 scrolls to 800, tab 1 to 0, tab 2 stays at 400.
        if(currentTab > tabHost.getTabWidget().getTabCount()/2)
            scrollPosition+=tabLengthPx;
        else if(currentTab < tabHost.getTabWidget().getTabCount()/2)
            scrollPosition-=tabLengthPx;
        scrollView.smoothScrollTo(scrollPosition,0);
    }
}
