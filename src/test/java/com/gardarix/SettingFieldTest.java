/*
 * Drives a SettingField bound to a row that holds only its value TextView, with gallons saved as
 * the volume unit. It checks both the text the field shows and the raw values it passes to its
 * listener. The listener records each change as "raw on", so the list gains one entry per accepted
 * apply.
 */
package com.gardarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarix.myclasses.SettingField;
import com.gardarix.myclasses.UnitsConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingFieldTest {

    /** A threshold in 0.001 L, shown and entered in gallons, bounded to 0..1000 L. */
    @Test
    public void rawValuesPassThroughTheShownUnitsAndTheBounds() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView value = new TextView(context);
        value.setId(R.id.tV_setting_value);
        row.addView(value);
        List<String> changes = new ArrayList<>();
        SettingField field = new SettingField();
        field.setView(context, row);
        field.setParameters(0, 1000, 0.001, 0);
        field.setListener((id, raw, on) -> changes.add(raw + " " + on));
        UnitsConverter converter = new UnitsConverter();
        // Gallons are saved first and then loaded by initSavedUnits before setUnitsSettings runs,
        // so the field shows and reads volumes in gallons.
        converter.saveUnits(context, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_VOLUME_GAL);
        converter.initSavedUnits(context);
        field.setUnitsSettings(converter, UnitsConverter.UNITS_TYPE_VOLUME, UnitsConverter.UNITS_SUBTYPE_VOLUME_V);

        // A raw value of 3785 is 3.785 L, which at about 3.785 L per gallon shows as 1.000 gal.
        field.setCurrentValue(3785, true);
        field.updateValue();
        assertEquals("On, 1.000 gal", value.getText().toString());
        // 2 gal is about 7.571 L, so the listener gets raw 7571.
        field.onSettingApplied(true, "2");
        // 300 gal is above the 1000 L bound, which is 264.2 gal. The field only shows a toast, and
        // the listener list stays unchanged.
        field.onSettingApplied(true, "300");
        assertEquals("Enter a value from 0.0 to 264.2", ShadowToast.getTextOfLatestToast());
        // Switching off with empty text keeps the last raw value, 7571, with the flag false.
        field.onSettingApplied(false, "");
        assertEquals(List.of("7571 true", "7571 false"), changes);
        assertTrue(value.getText().toString().startsWith("On, 2.000"));
    }
}
