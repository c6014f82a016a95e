/*
 * Base for fragments of an S6 unit. Subclasses fill pgnProfileList with the PGNs they display, and
 * each resume replays every one the profile holds through analysePGN as if it were a read reply,
 * so stored values appear at once. The base analysePGN handles only a read reply for the unit
 * passport, decoding it into text fields. readPGN and writePGN pass requests to MainActivity's
 * message queue.
 */
package com.gardarix.activity.fragments_FMs;

import android.widget.TextView;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyConst.Const;
import com.gardarix.data.MyType;
import com.gardarix.myclasses.Profile;
import com.gardarix.myclasses.ViewHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class FrBaseS6 extends FrBase
{
	protected TextView tV_ValS6Address;
	/**
	 * Drives showProfileData and is exposed through getPGNProfileList.
	 */
	protected ArrayList<Short> pgnProfileList = new ArrayList<>(0);
	/**
	 * One decoder reused for every passport reply; its fields are meaningful only after
	 * setPGNDataBytes returns true.
	 */
	protected MyType.TPGN_UNIT_PASSPORT pgn_UPassport = new MyType.TPGN_UNIT_PASSPORT();

	protected TextView tV_ValFWVersion, tV_ValModel, tV_ValSerialNumber, tV_ValBrand, tV_ValProductLine, tV_ValManufDate;
	protected boolean isStartFirstTime = true;

	@Override
	public void onResume()
	{
		super.onResume();

		showProfileData(getProfile());
	}

	public void analysePGN(MyType.TMessage message)
	{
		if (message.cmd == Const.CMD_READ_PGN && message.pgn == PGN.PGN_UNIT_PASSPORT)
		{
			if (pgn_UPassport.setPGNDataBytes(message.data))
			{
				String date = "";
				// A date at or above the not-available marker leaves the text empty, clearing the
				// field.
				if (pgn_UPassport.manufacture_date < Const.NOT_AVAILABLE_BIT32)
				{
					// The offset is in milliseconds, so it is divided by 1000 first; an offset of
					// 10800000 ms adds 10800 s.
					long unixSeconds = pgn_UPassport.manufacture_date + (Common.getTimeOffsetMillis() / 1000);
					Date date1 = new Date(unixSeconds * 1000L); // *1000 is to convert seconds to milliseconds
					SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.default_dateFormat), Locale.getDefault());
					date = sdf.format(date1);
				}
				ViewHandler.textViewSetText(tV_ValSerialNumber, Common.getSpnValString(pgn_UPassport.serial_number));
				ViewHandler.textViewSetText(tV_ValModel, Common.getSpnValString(pgn_UPassport.model));
				ViewHandler.textViewSetText(tV_ValProductLine, Common.getSpnValString(pgn_UPassport.line));
				ViewHandler.textViewSetText(tV_ValBrand, Common.getSpnValString(pgn_UPassport.brand));
				ViewHandler.textViewSetText(tV_ValFWVersion, Common.getSpnValString(pgn_UPassport.firmware_version));
				ViewHandler.textViewSetText(tV_ValManufDate, date);
				ViewHandler.textViewSetText(tV_ValS6Address, String.valueOf(pgn_UPassport.S6_unit_address));
			}
		}
	}

	public void showProfileData(Profile profile)
	{
		if (getActivity() != null)
		{
			for (short pgn : pgnProfileList)
			{
				// PGNs with no stored data are skipped.
				byte[] data = profile.getPGNData(pgn);
				if (data != null)
				{
					analysePGN(pgn, data);
				}
			}
		}
	}

	public ArrayList<Short> getPGNProfileList()
	{
		return pgnProfileList;
	}

	protected void analysePGN(short pgn, byte[] data)
	{
		// Wrapping stored bytes as a CMD_READ_PGN message lets them pass the same check as a live
		// reply.
		MyType.TMessage message = new MyType.TMessage(pgn, Const.CMD_READ_PGN, data);
		analysePGN(message);
	}

	protected void readPGN(short pgn)
	{
		MainActivity activityMain = (MainActivity) getActivity();
		if (activityMain != null)
		{
			activityMain.addMessageToQueue(pgn, Const.CMD_READ_PGN);
		}
	}

	protected void writePGN(short pgn, byte[] data)
	{
		MainActivity activityMain = (MainActivity) getActivity();
		if (activityMain != null)
		{
			activityMain.addMessageToQueue(pgn, Const.CMD_WRITE_PGN, data);
		}
	}
}
