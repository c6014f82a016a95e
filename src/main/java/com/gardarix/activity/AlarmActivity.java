/*
 * Shows a full-screen alarm over the lock screen that vibrates and loops a sound until the user
 * swipes the layout upward. Creation starts a repeating vibration and an asynchronous sound load,
 * and the load callback starts looped playback and keeps its stream id. Touch handling drags the
 * layout up and measures the drag against a quarter of the screen height. A short drag snaps back;
 * a longer one slides the layout off and fades it, then stops vibration and sound and finishes.
 */
package com.gardarix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarix.Common;
import com.gardarix.R;

import java.io.IOException;

public class AlarmActivity extends Activity
		implements View.OnTouchListener, SoundPool.OnLoadCompleteListener
{
	/**
	 * Offset between the layout's top and the finger's raw Y at touch down; adding it to a later
	 * raw Y keeps the same grab point under the finger.
	 */
	private float dYStart;
	/**
	 * A quarter of the screen height; for a 2000 px screen it is 500, so a drag past 500 px
	 * dismisses and the fly-out target is -2000.
	 */
	private int shift;
	int soundIdAlarm;
	/**
	 * Stays 0 until onLoadComplete stores the playing stream's id.
	 */
	private int streamIdAlarm;
	private Vibrator vibrator;
	private SoundPool sp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		findViewById(R.id.rL_alarm).setOnTouchListener(this);

		TextView tV_alarmName = findViewById(R.id.tV_alarm_name);
		tV_alarmName.setText(R.string.eventNameInterference);

		ImageView iV_alarmArrow = findViewById(R.id.iV_alarmArrow);
		// Moves the arrow vertically from half its own height to a tenth of it, so it slides
		// upward once per 1.5 s cycle.
		Animation aAlarmArrow = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.1f);
		aAlarmArrow.setDuration(1500);
		aAlarmArrow.setRepeatCount(Animation.INFINITE);
		aAlarmArrow.setRepeatMode(Animation.INFINITE);
		aAlarmArrow.setInterpolator(new LinearInterpolator());
		iV_alarmArrow.setAnimation(aAlarmArrow);

		// Vibration and sound start with each creation; onDestroy stops them, so a recreated
		// activity runs a single loop.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator != null)
		{
			// Waits 500 ms, vibrates 1500 ms, and repeat index 0 restarts the whole pattern until
			// cancel().
			vibrator.vibrate(new long[]{500, 1500}, 0);
		}

		sp = new SoundPool.Builder().setMaxStreams(1).build();
		sp.setOnLoadCompleteListener(this);
		try
		{
			// If the asset can't be opened the trace is logged and the alarm runs without sound.
			soundIdAlarm = sp.load(getAssets().openFd("alarm.mp3"), 1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		shift = displayMetrics.heightPixels / 4;

		// These flags let the window show over the keyguard, wake the display and keep it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The saved language is applied before the base context is attached, so the layout and
		// strings resolve in that locale.
		String lang = Common.loadAppSettings(newBase, "Language", Common.getDefaultLang());
		super.attachBaseContext(Common.changeLang(newBase, lang));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				dYStart = view.getY() - event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves the layout only when the new top would be above the current one; with a
				// touch down at 800 on a layout at 0, moving to 700 lifts it to -100, but moving
				// back to 750 leaves it there.
				if (dYStart < view.getY() - event.getRawY())
				{
					view.animate().y(event.getRawY() + dYStart).setDuration(0).start();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(view.getY()) < shift)
				{
					view.animate().y(0).setDuration(200).start();
				}
				else
				{
					view.animate().y(-shift * 4).setDuration(300).alpha(0).start();
					// The 300 ms delay matches the fly-out animation, so sound and vibration stop
					// after the fade.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run() {
							vibrator.cancel();
							sp.stop(streamIdAlarm);
							finish();
						}
					}, 300);
				}
				break;
			default:
				// Other actions are not consumed.
				return false;
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		if (vibrator != null) vibrator.cancel();
		sp.release();
		super.onDestroy();
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
	{
		// Loop value -1 repeats the sound until stop() is called with the stream id on dismissal.
		streamIdAlarm = soundPool.play(sampleId, 1f, 1f, 0, -1, 1);
	}
}
