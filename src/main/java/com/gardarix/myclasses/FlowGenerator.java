/*
 * Simulates a flow sensor. After start, a Handler tick every 200 ms adds a per-tick amount, scaled
 * by a random factor between 0.99 and 1.01, to a running total and derives a rate from the real
 * time elapsed since the previous tick.
 */
package com.gardarix.myclasses;

import android.os.Handler;

import java.util.Date;
import java.util.Random;

public class FlowGenerator {
    private static final double NOISE_LEVEL = 0.01; // ±1%
    private static final int GENERATE_TIME = 200; // ms

	private final Runnable consumptionRunnable = new Runnable() {
		@Override
		public void run() {
			Date currentDate = new Date();
			int dct = (int) (currentDate.getTime() - lastDate.getTime()); // delta time
			double noise = 1.0 - (random.nextDouble() * NOISE_LEVEL * 2.0 - NOISE_LEVEL);
			// Compound assignment to a long truncates the sum each tick, dropping the fractional
			// part.
			fuelConsumption += deltaConsumption * noise;
			// Example: 2000 per tick with dct = 200 ms gives 2000/200*3600 = 36000.
			fuelRate = deltaConsumption * noise / dct * 3600.0;
			lastDate = currentDate;

			consumptionHandler.postDelayed(this, GENERATE_TIME);
		}
	};
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so that thread must have
	 * one, and the ticks run on it.
	 */
	private final Handler consumptionHandler = new Handler();


    private long fuelConsumption;  // working fuel consumption
    private Date lastDate;
    private double fuelRate;
    private final int deltaConsumption; // delta consumption for GENERATE_TIME
	private final Random random;


	public FlowGenerator(int useFuelRate) {
		// Example: useFuelRate 36 gives 36*1000/3600*200 + 0.5 = 2000.5, stored as 2000 per tick.
		deltaConsumption = (int) (useFuelRate * 1000.0/3600.0 * GENERATE_TIME + 0.5);
		random = new Random();
    }

	/**
	 * Sets lastDate before the first post, because run subtracts it to get the elapsed time.
	 */
	public void start(){
		// set the initial date
		lastDate = new Date();

		consumptionHandler.postDelayed(consumptionRunnable, GENERATE_TIME);
	}

	public long getFuelConsumption() {
		return fuelConsumption / 1000L;
	}

	public int getFuelRate() {
		return (int)(fuelRate + 0.5);
	}
}
