/*
 * Static helpers for the UI: meterFilter scales a raw meter reading to 0..1 against a speaker
 * model's threshold table, the dpToPx and pxToDp overloads convert sizes using display metrics
 * cached by setDisplayMetrics, and clamp bounds an integer. Until setDisplayMetrics runs, every
 * conversion returns its input rounded but unscaled.
 */
package com.valtanix.behringer;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valtanix.behringer.models.Speaker;

public class Helpers
{
	private static DisplayMetrics displayMetrics;
	private static Context context;

	/**
	 * Each segment whose lower threshold the value exceeds overwrites the result, so the last one
	 * wins, giving (index + fraction into segment) / table length. With table {0,10,20,30} and
	 * value 15, segment 1 gives (1 + 0.5) / 4 = 0.375; values at or below the first entry stay 0.
	 */
	public static float meterFilter(int value, Speaker.SpeakerModel speakerModel) {
		float meterFilterValue = 0;
		int[] meterMapping = speakerModel.meterMapping();
		for (int i = 0; i < meterMapping.length-1; i++) {
			if (value > meterMapping[i]) {
				float localScale = (float)(value - meterMapping[i]) / (float)(meterMapping[i+1]-meterMapping[i]);
				meterFilterValue = (i+localScale)/meterMapping.length;
			}
		}

		// Needs a non-empty table; a value at or above the last entry reads as full scale 1.
		if (value >= meterMapping[meterMapping.length-1]) {
			meterFilterValue = 1;
		}

		return meterFilterValue;
	}

	public static void setDisplayMetrics(Context c) {
		context = c;
		displayMetrics = c.getResources().getDisplayMetrics();
	}

	public static int dpToPx(float dpValue) {
		return displayMetrics == null ? Math.round(dpValue) : Math.round(dpValue * displayMetrics.density);
	}

	public static int dpToPx(int dpValue) {
		return displayMetrics == null ? dpValue : Math.round(((float)dpValue) * displayMetrics.density);
	}

	public static int pxToDp(int pxValue) {
		return displayMetrics == null ? pxValue : Math.round(((float)pxValue) / displayMetrics.density);
	}

	public static int pxToDp(float pxValue) {
		return displayMetrics == null ? Math.round(pxValue) : Math.round(pxValue / displayMetrics.density);
	}

	/**
	 * Limits the value between two extremes: min & max.
	 *
	 * @param value The number to clamp
	 * @param minVal The smallest number value can be (inclusive)
	 * @param maxVal The largest number value can be (inclusive)
	 * @return The limited value
	 */
	public static int clamp(int value, int minVal, int maxVal) {
		return Math.max(minVal, Math.min(value, maxVal));
	}

	public static int dpToPx(double value) {
		return displayMetrics == null ? (int)Math.round(value) : (int)Math.round(value * displayMetrics.density);
	}
}
