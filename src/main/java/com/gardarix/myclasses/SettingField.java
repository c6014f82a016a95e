/*
 * Binds one setting's on/off flag and numeric value to a row view and its editing dialog. setView
 * stores the context and the view id, and makes a click open ChangeSetDialogFragment with the
 * current value in display units. The dialog reports back through onSettingApplied, which converts
 * the entry back to a raw value, checks it against the limits and passes the view id, raw value
 * and flag to the listener. Raw and shown values relate as valueRaw * factor + offset, with
 * UnitsConverter turning that into display units. setUnitsSettings must come before any valid
 * value is displayed or applied.
 */
package com.gardarix.myclasses;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.data.MyConst.Const;
import com.gardarix.dialogs.ChangeSetDialogFragment;

import java.util.Locale;

public class SettingField implements ChangeSetDialogFragment.SettingApplyListener
{
    private int id;
    
    protected TextView tV_value;
    protected TextView tV_name;
    
    protected String name_1 = "";
    protected String name_2 = "";
    protected String nameForDialog = "";
    
    protected UnitsConverter converter;
    /**
     * Limits are in the same units as valueRaw * factor + offset; user input is compared with them
     * only after getOriginalValue.
     */
    protected double minValue = 0;
    protected double maxValue = Integer.MAX_VALUE;
    // 0xFFFFFFFF means "no value"
    protected long valueRaw = Const.NOT_VALID;
    /**
     * Scale and shift from the raw value to the shown value; onSettingApplied inverts them.
     */
    protected double factor = 1;
    protected double offset = 0;
    protected byte unitsType = 1;
    protected byte unitsSubtype = 0;
    protected String units;
    
    protected boolean isOn;
    
    private SettingValueChangeListener listener;
    
    private Context context;
    
    public void initName(String pref_name)
    {
        initNames(pref_name, null, null, null);
    }
    
    public void initNames(final String pref_name_1, String pref_name_2, final String pref_name_dialog, final String
            pref_units)
    {
        name_1 = pref_name_1;
        
        // name_2 is the dialog header; it and the dialog's field name default to name_1.
        if (pref_name_2 != null) name_2 = pref_name_2;
        else name_2 = name_1;
        
        // The field label in the dialog falls back to name_1 when no dialog name is given.
        nameForDialog = pref_name_dialog != null ? pref_name_dialog : name_1;
        units = pref_units;
    }
    
    public void setView(final Context context_user, View view)
    {
        context = context_user;
        // This id identifies the setting to SettingValueChangeListener.
        id = view.getId();
        
        tV_value = view.findViewById(R.id.tV_setting_value);
        tV_name = view.findViewById(R.id.tV_setting_name);
    
        view.setOnClickListener(v -> {
            // The dialog opens only for an Activity context, which is then cast to
            // FragmentActivity for its support fragment manager.
            if (context instanceof Activity)
            {
                ChangeSetDialogFragment dialogFragment = new ChangeSetDialogFragment();
    
                Bundle args = new Bundle();
                args.putString(ChangeSetDialogFragment.CHANGE_SET_HEADER_KEY, name_2);
                args.putString(ChangeSetDialogFragment.CHANGE_SET_NAME_KEY, String.format(Locale.US, "%s, %s", nameForDialog, units));
                String currentValueStr = null;
                // An invalid raw value sends null as the dialog value; without a converter, the
                // dialog shows Const.sNOT_AVAILABLE.
                if (valueRaw < Const.NOT_VALID)
                {
                    double value_m = valueRaw * factor + offset;
                    if (converter != null)
                        currentValueStr = converter.getCalculatedValue(value_m, unitsType, unitsSubtype, false);
                    else currentValueStr = Const.sNOT_AVAILABLE;
                }
                args.putString(ChangeSetDialogFragment.CHANGE_SET_VALUE_KEY, currentValueStr);
                args.putBoolean(ChangeSetDialogFragment.CHANGE_SET_STATUS_KEY, isOn);
    
                dialogFragment.setListener(this);
                dialogFragment.setArguments(args);
                dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), ChangeSetDialogFragment.CHANGE_SET_TAG);
            }
        });
    }
    
    public void setValueParameters(double min_user, double max_user, double factor_user, double offset_user)
    {
        minValue = min_user;
        maxValue = max_user;
        factor = factor_user;
        offset = offset_user;
    }
    
    /**
     * Before setView the context is null and only the name is set. With a valid raw value,
     * converter must already be set, since it is used without a check here.
     */
    public void updateValue()
    {
        if (context != null)
        {
            String text;
            if (valueRaw < Const.NOT_VALID)
            {
                double value_m = valueRaw * factor + offset;
                text = String.format(Locale.US, "%s, %s", context.getResources().getString(isOn ? R.string.default_on :
                                R.string.default_off),
                        converter.getCalculatedValue(value_m, unitsType, unitsSubtype, true));
            } else
                text = String.format(Locale.US, "%s", context.getResources().getString(isOn ? R.string.default_on :
                        R.string.default_off));
            
            tV_value.setText(text);
            tV_value.setTextColor((isOn ? context.getResources()
                    .getColor(R.color.colorTextBlue) : context.getResources().getColor(R.color.colorTextWhite)));
        }
    
        if (tV_name != null) tV_name.setText(name_1);
    }
    
    @Override
    public void onSettingApplied(boolean isSet, String value)
    {
        // With no listener, nothing happens at all, not even the on/off flag update.
        if (listener != null)
        {
            boolean isChanged = false;
            boolean isOutBorders = false;
            if (isSet != isOn)
            {
                isOn = isSet;
                isChanged = true;
            }
        
            // An empty entry leaves valueRaw unchanged, so only the on/off flag can change.
            if (value.length() > 0)
            {
                try
                {
                    double valueD = Double.parseDouble(value);
                    valueD = converter.getOriginalValue(valueD, unitsType);
                    if (valueD < minValue || valueD > maxValue)
                        isOutBorders = true;
                    else
                    {
                        // Example: with factor 0.1 and offset -40, an entry of 25 gives
                        // (25+40)/0.1 + 0.5 = 650.5, which is cast to 650. Adding 0.5 before
                        // truncating rounds non-negative results to the nearest integer.
                        long valueLong = (long) ((valueD - offset) / factor + 0.5);
                        if (valueLong != valueRaw)
                        {
                            valueRaw = valueLong;
                            isChanged = true;
                        }
                    }
                } catch (NullPointerException | NumberFormatException exc)
                {
                    isOutBorders = true;
                }
            }
        
            // An out-of-range or unparsable entry redraws the stored value and shows the limits in
            // display units; an on/off change is still reported below.
            if (isOutBorders)
            {
                updateValue();
                double min = converter.getCalculatedValue(minValue, unitsType);
                double max = converter.getCalculatedValue(maxValue, unitsType);
                Common.showToast(context, String.format(
                        context.getResources().getString(R.string.toast_invalidValueFloat),
                        min, max),
                        Toast.LENGTH_LONG);
            }
        
            if (isChanged)
                listener.onSettingParametersChanged(id, valueRaw, isOn);
        }
    }
    
    public void setListener(SettingValueChangeListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Neither redraws nor notifies; call updateValue to show the new state.
     */
    public void setCurrentValue(long value, boolean isOnVal)
    {
        isOn = isOnVal;
        valueRaw = value;
    }
    
    /**
     * Sets the same four fields as setValueParameters.
     */
    public void setParameters(double minValue, double maxValue, double factor, double offset)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.factor = factor;
        this.offset = offset;
    }
    
    /**
     * converter must be non-null; the units label it supplies replaces the one given to initNames.
     */
    public void setUnitsSettings(UnitsConverter converter, byte type, byte subType)
    {
        this.converter = converter;
        unitsType = type;
        unitsSubtype = subType;
        units = converter.getUnitsName(unitsType, unitsSubtype);
    }
    
    public interface SettingValueChangeListener
    {
        void onSettingParametersChanged(int settingID, long newValueRaw, boolean isOnVal);
    }
}
