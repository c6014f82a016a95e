/*
 * Base for fragments bound to one S7 unit by its address. Incoming messages go through
 * analyseMessage, which for that address and an S7 PGN records the message time, refreshes the
 * name label and blinks it. currentMsg keeps the latest message of each group, so
 * showCurrentMessage can replay them on resume. While the unit is online a main-thread runnable
 * repaints the label's signal icon from the last message time every 5 s until onStop removes it. A
 * rename result is saved as a setting keyed by address and then shown as the label.
 */
package com.gardarix.activity.fragments_FMs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.dialogs.NameDialogFragment;
import com.gardarix.myclasses.FuelRateHelper;
import com.gardarix.myclasses.Profile;
import com.gardarix.myclasses.UnitsConverter;
import com.gardarix.myclasses.ViewHandler;

import java.util.Date;

public abstract class FrBaseS7 extends FrBase
{
	protected TextView tV_serialName;

	protected FuelRateHelper fuelRateHelper;
	/**
	 * Slot 0 holds flow parameters, 1 fuel consumption, 2 hours of operation and 3 the difference
	 * message; each 4K variant shares its base PGN's slot, so the later arrival replaces the
	 * earlier.
	 */
	protected MyType.TMessageAdv[] currentMsg = new MyType.TMessageAdv[4];
	/**
	 * Null until a matching message arrives; the signal colour is chosen from it.
	 */
	protected Date dateLast;
	private final Handler updateHandler = new Handler(Looper.getMainLooper());
	/**
	 * Inside a lambda, this is the fragment, so the runnable reposts the field itself and the
	 * chain repeats until removeCallbacks.
	 */
	private Runnable updateRunnable = () -> {
		updateLastMessageStatus();
		updateHandler.postDelayed(this.updateRunnable, 5000);
	};

	public FrBaseS7()
	{
		title = (R.string.app_name);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		showProfileData(getProfile());
		showCurrentMessage();
		// unit must have been set through initUnit before resume; polling starts only for an
		// online unit, but the icon is refreshed once either way.
		if (unit.isOnline())
		{
			updateHandler.postDelayed(updateRunnable, 5000);
		}
		updateLastMessageStatus();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		updateHandler.removeCallbacks(updateRunnable);
	}

	public void analyseMessage(MyType.TMessageAdv msgA)
	{
		// Only the timestamp and label are updated here; the message data is not decoded.
		if (unit != null && unit.getAddress().equals(msgA.address) && isS7PGN(msgA.pgn))
		{
			dateLast = msgA.date;
			FragmentActivity activity = getActivity();
			if (activity != null)
			{
				updateSerial(activity, msgA.address);

				if (dateLast != null)
				{
					Common.blink(activity, tV_serialName);
				}
			}
		}
	}

	private boolean isS7PGN(short pgn)
	{
		for (short aPgn : Common.s7PGNs)
		{
			if (pgn == aPgn)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Slots that are empty or have no data are skipped.
	 */
	public void showCurrentMessage()
	{
		for (MyType.TMessageAdv msg : currentMsg)
		{
			if (msg != null && msg.data != null)
			{
				analyseMessage(msg);
			}
		}
	}

	public void showProfileData(Profile profile)
	{
		// Stored profile data goes through the same address and PGN filter as live messages.
		analyseMessage(new MyType.TMessageAdv(unit.getAddress(), PGN.PGN_EVENTS_CONFIG, profile.getPGNData(PGN.PGN_EVENTS_CONFIG)));
		analyseMessage(new MyType.TMessageAdv(unit.getAddress(), PGN.PGN_SUM_CONFIG, profile.getPGNData(PGN.PGN_SUM_CONFIG)));
		analyseMessage(new MyType.TMessageAdv(unit.getAddress(), PGN.PGN_FLOW_DIFF_OPERATION_MODE, profile.getPGNData(PGN.PGN_FLOW_DIFF_OPERATION_MODE)));
	}

	public void setCurrentMsg(MyType.TMessageAdv msgA)
	{
		// PGNs not listed below are not stored.
		switch (msgA.pgn)
		{
			case PGN.PGN_S7_FLOW_PARAMETERS:
			case PGN.PGN_S7_FLOW_PARAMETERS_4K:
				currentMsg[0] = msgA;
				break;

			case PGN.PGN_S7_FLOW_FUELCONSUMPTION:
			case PGN.PGN_S7_FLOW_FUELCONSUMPTION_4K:
				currentMsg[1] = msgA;
				break;

			case PGN.PGN_S7_FLOW_HOURS_OPERATION:
			case PGN.PGN_S7_FLOW_HOURS_OPERATION_4K:
				currentMsg[2] = msgA;
				break;

			case PGN.PGN_S7_FLOW_FUELCONSUMPTION_DIFF:
				currentMsg[3] = msgA;
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_NEW_NAME && resultCode == Activity.RESULT_OK)
		{
			if (getActivity() != null)
			{
				// The name is saved under the address key, which updateSerial then reads back for
				// the label.
				String name = data.getStringExtra(NameDialogFragment.NEW_NAME);
				String address = data.getStringExtra(NameDialogFragment.MAC_ADDRESS);
				Common.saveAppSettings(getActivity(), address, name);
				updateSerial(getActivity(), address);
			}
		}
	}

	/**
	 * Like the base version, but the input is in display units. It is converted back with
	 * unitsType before the range check. On error, the field and both limits are shown converted
	 * from the original units.
	 */
	protected long getNewEditTextValue(UnitsConverter c, byte unitsType, byte unitsSubtype, EditText eT, long def, double min, double max, double step, double shift, int accuracy)
	{
		boolean errorFlag = false;
		long result = def;
		String format = "%." + accuracy + "f";
		String toast = String.format(getString(R.string.toast_invalidValue), format, format);
		try
		{
			double n = Double.parseDouble(eT.getText().toString());
			double original = c.getOriginalValue(n, unitsType);
			if (original >= min && original <= max)
			{
				// The range check and the raw count use the value in original units; an original
				// 12.5 with step 0.5 and shift 0 gives 25.
				result = Math.round((original - shift) / step);
			}
			else
			{
				errorFlag = true;
			}
		}
		catch (NumberFormatException e)
		{
			errorFlag = true;
		}
		if (errorFlag)
		{
			double original = def * step + shift;
			eT.setText(c.getCalculatedValue(original, unitsType, unitsSubtype, false));
			min = c.getCalculatedValue(min, unitsType);
			max = c.getCalculatedValue(max, unitsType);
			Common.showToast(getActivity(), String.format(toast, min, max), Toast.LENGTH_LONG);
		}

		return result;
	}

	protected void setFragment(byte id)
	{
		MainActivity activityMain = (MainActivity) getActivity();
		if (activityMain != null)
		{
			activityMain.changeFragment(id);
		}
	}

	/**
	 * Common.getSignalColor picks the drawable from dateLast, which may be null before any
	 * message.
	 */
	protected void updateLastMessageStatus()
	{
		if (getActivity() != null)
		{
			ViewHandler.textViewSetDrawable(tV_serialName, ContextCompat.getDrawable(getActivity(), Common.getSignalColor(dateLast)));
		}
	}

	private void updateSerial(Context context, String address)
	{
		// A name saved for the unit's address wins; otherwise the serial derived from the MAC
		// address is shown.
		String defSerial = Common.getSerialFromMAC(address);
		String serial = Common.loadAppSettings(context, unit.getAddress(), defSerial);
		ViewHandler.textViewSetText(tV_serialName, serial);
	}

	/**
	 * True only when all three values are available, the calibration span exceeds the calibration
	 * zero, and zero lies more than 100000 above the span or below the calibration zero; with
	 * calZero 1000, calSpan 500000 and zero 650000, the excess of 150000 reports an error.
	 */
	protected boolean calibrationError(long zero, long calSpan, long calZero)
	{
		return zero != Const.NOT_AVAILABLE_BIT32 && calSpan != Const.NOT_AVAILABLE_BIT32 && calZero != Const.NOT_AVAILABLE_BIT32 && calSpan > calZero
			   && (zero - calSpan > 100000L || calZero - zero > 100000L);
	}
}
