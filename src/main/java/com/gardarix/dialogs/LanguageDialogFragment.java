/*
 * Shows a language choice dialog that preselects the saved language and, on OK, stores a different
 * choice and rebuilds the main activity. onCreateDialog reads the stored setting into lang, the
 * radio group listener records the user's pick in newLang, and the OK listener compares the two
 * before saving.
 */
package com.gardarix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;

public class LanguageDialogFragment extends DialogFragment {
    private MainActivity mainActivity;
    private String lang;
    private String newLang;
    private AlertDialog alertDialogLanguage;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        mainActivity = (MainActivity)getActivity();
        // Falls back to Common.getDefaultLang() when no "Language" setting has been stored yet.
        lang = Common.loadAppSettings(mainActivity, "Language", Common.getDefaultLang());

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity, R.style.MyAlertDialogStyle));
        builder.setTitle(getString(R.string.language_title));
        builder.setPositiveButton(getString(android.R.string.ok), onClickListener);
        builder.setCancelable(true);

        final LayoutInflater layoutInflater = LayoutInflater.from(mainActivity);
        View  view = layoutInflater.inflate(R.layout.dialog_language, null);
        builder.setView(view);

        // Only "ru" and "en" preselect a button; any other stored value leaves both buttons
        // unchecked.
        if (lang.equals("ru")) {
            RadioButton radioButton = view.findViewById(R.id.rB_languageRu);
            radioButton.setChecked(true);
        }
        if (lang.equals("en")) {
            RadioButton radioButton = view.findViewById(R.id.rB_languageEn);
            radioButton.setChecked(true);
        }
        alertDialogLanguage = builder.create();

        RadioGroup radioGroup = view.findViewById(R.id.rG_language);
        // The listener is attached after the preselection above, so those setChecked calls do not
        // fill newLang; it stays null until the user taps a button.
        radioGroup.setOnCheckedChangeListener(languageChangeListener);

        return alertDialogLanguage;
    }

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Settings are saved and the activity rebuilt only when a choice was made and it
            // differs from the language loaded on creation.
            if(newLang != null && !lang.equals(newLang)){
                Common.saveAppSettings(mainActivity, "Language", newLang);
                alertDialogLanguage.dismiss();
                // Rebuilding the activity makes it create its screens again after the new setting
                // has been saved.
                mainActivity.recreate();
            }
        }
    };

    RadioGroup.OnCheckedChangeListener languageChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other checked id leaves newLang as it was.
            if (checkedId == R.id.rB_languageEn) newLang = "en";
            else if (checkedId == R.id.rB_languageRu) newLang = "ru";
        }
    };
}
