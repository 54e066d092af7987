/*
 * Keeps a few app-wide flags in the private "MyPreferences" shared preferences: whether the rating
 * page was opened, whether first-run setup has happened, a launch counter and a diagnostic switch.
 * Every method opens the same file, so a value one method writes is read by another, and commit()
 * writes it before the method returns.
 */
package com.zenrelia.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	private final static String APP_PNAME = "com.ss.myutilitygenuis";// Package Name

	/**
	 * The store page is launched first, so if startActivity throws, "Rated" is never recorded.
	 */
	public static void showRateDialog(final Context mContext) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=" + APP_PNAME)));
		SharedPreferences prefs = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Rated", "YES");
		editor.commit();
	}

	/**
	 * Returns true until setFirstFlag stores "FIRST"; an unset key reads as the default, so a
	 * fresh install counts as first time.
	 */
	public static boolean isFirsttime(Context ctx){
		boolean ret = false;
		SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	    if(prefs.getString("FIRST", "").equals(""))
	    	ret = true;
	    return ret;
	}

	public static void setFirstFlag(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("FIRST", "YES");
		editor.commit();
	}

	/**
	 * Each call adds one and saves the count, so calling it twice in one launch counts twice; the
	 * first call ever returns 1 (default 0 plus 1).
	 */
	public static int getLaunchTime(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		int value = prefs.getInt("LAUNCH", 0) + 1;
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("LAUNCH", value);
		editor.commit();
		return value;
	}

	public static void setDiagnostic(Context ctx, boolean flag) {
		SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("Diagnostic", flag ? "YES" : "NO");
	    editor.commit();
	}

	/**
	 * Diagnostic is on by default, because an unset value reads as "YES"; only setDiagnostic(ctx,
	 * false) turns it off.
	 */
	public static boolean isDiagnostic(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		return prefs.getString("Diagnostic", "YES").equals("YES");
	}
}
