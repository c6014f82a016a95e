/*
 * Base for the app's screen fragments: a subclass sets the title and layout resource ids, and
 * onCreateView shows the title, inflates the layout and hands it to initViews. The root view gets
 * a touch listener that drops focus and hides the keyboard. Each resume reloads the saved units
 * into the shared converter. Helpers turn edited text into raw integer counts, open the rename
 * dialog whose result returns to a target fragment under REQUEST_NEW_NAME, and reach profile data
 * through the hosting MainActivity, which the casts require.
 */
package com.gardarix.activity.fragments_FMs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.activity.MainActivity;
import com.gardarix.dialogs.NameDialogFragment;
import com.gardarix.myclasses.Profile;
import com.gardarix.myclasses.Unit;
import com.gardarix.myclasses.UnitsConverter;
import com.jjoe64.graphview.GraphView;

import java.util.Locale;

public abstract class FrBase extends Fragment implements View.OnTouchListener
{
	protected static final byte FUEL_RATE_MAIN = 0;
	protected static final byte FUEL_RATE_FEED = 1;
	protected static final byte FUEL_RATE_REVR = 2;

	/**
	 * Target request code by which the receiving fragment's onActivityResult recognises the rename
	 * result.
	 */
	protected static final byte REQUEST_NEW_NAME = 23;

	/**
	 * Both ids must be set before onCreateView, which calls getString(title) and inflates layout.
	 */
	protected int title;
	protected int layout;
	protected UnitsConverter converter = new UnitsConverter();
	/**
	 * Null until initUnit is called.
	 */
	protected Unit unit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the fragment object and its fields across configuration changes; only the views
		// are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(Common.TAG, "onCreateView " + getString(title));
		setTitle(title);
		View view = inflater.inflate(layout, container, false);
		initViews(view);
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		setUnits(false);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		boolean b = false;
		// A touch down on anything other than an EditText gives focus to a graph or clears it
		// elsewhere, hides the keyboard, and consumes the event with performClick for
		// accessibility.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && getActivity() != null
				&& !(view instanceof EditText))
		{
			if (view instanceof GraphView)
			{
				view.requestFocus();
			}
			else
			{
				view.clearFocus();
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			b = true;
			view.performClick();
		}
		return b;
	}

	abstract protected void initViews(View view);

	/**
	 * The dialog is prefilled with the name saved for the address; nothing is shown without an
	 * activity or fragment manager.
	 */
	protected void createNewNameDialog(Fragment fragment, String address)
	{
		if (getActivity() != null)
		{
			String name = Common.getSavedName(getActivity(), address);

			NameDialogFragment dialog = new NameDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString(NameDialogFragment.SAVED_NAME, name);
			bundle.putString(NameDialogFragment.MAC_ADDRESS, address);
			dialog.setArguments(bundle);
			dialog.setTargetFragment(fragment, REQUEST_NEW_NAME);
			if (this.getFragmentManager() != null)
			{
				dialog.show(this.getFragmentManager(), "NameDialogFragment");
			}
		}
	}

	protected void setTitle(int id)
	{
		if (getActivity() != null)
		{
			((TextView) getActivity().findViewById(R.id.tV_title)).setText(id);
			// The selected state lets a marquee-ellipsized title scroll.
			getActivity().findViewById(R.id.tV_title).setSelected(true);
		}
	}

	public void setUnits(boolean showToast)
	{
		if (getActivity() != null)
		{
			converter.initSavedUnits(getActivity());
		}
	}

	public void initUnit(Unit unit)
	{
		this.unit = unit;
	}

	/**
	 * Converts a display value to a raw count as round((n - shift) / step); with step 0.1, shift
	 * -40 and input 25.0 the result is 650. A value that fails to parse or lies outside min..max
	 * returns def and rewrites the field from def.
	 */
	protected long getNewEditTextValue(EditText eT, long def, double min, double max, double step, double shift, int accuracy)
	{
		boolean errorFlag = false;
		long result = def;
		String format = "%." + accuracy + "f";
		// The format is inserted twice into the resource text, giving a template whose two
		// placeholders take min and max below.
		String toast = String.format(getString(R.string.toast_invalidValue), format, format);
		try
		{
			double n = Double.parseDouble(eT.getText().toString());
			if (n >= min && n <= max)
			{
				result = Math.round((n - shift) / step);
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
			// Locale.US writes a dot decimal separator, which Double.parseDouble can read back.
			eT.setText(String.format(Locale.US, format, original));
			Common.showToast(getActivity(), String.format(toast, min, max), Toast.LENGTH_LONG);
		}

		return result;
	}

	protected void setProfilePGNData(short pgn, byte[] data)
	{
		MainActivity activityMain = (MainActivity) getActivity();
		if (activityMain != null)
		{
			activityMain.updateProfilePGNData(pgn, data);
		}
	}

	protected Profile getProfile()
	{
		MainActivity activityMain = (MainActivity) getActivity();
		if (activityMain != null)
		{
			return activityMain.getProfile();
		}
		return null;
	}
}
