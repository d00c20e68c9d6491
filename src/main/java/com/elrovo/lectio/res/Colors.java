/*
 * Caches color resources in static fields, loading each on first request and keeping it for the
 * process. It maps module flags 1 to 3 (normal, changed, cancelled) to schedule and list colors.
 */
package com.elrovo.lectio.res;

import android.content.Context;

import com.elrovo.lectio.R;

public class Colors {


	/**
	 * -1 marks a color that has not been loaded yet.
	 */
	private static int theme_color = -1;
	private static int skema_normal = -1;
	private static int skema_changed = -1;
	private static int skema_cancelled = -1;
	private static int list_normal = -1;

	public static int getList_normal (Context context) { 
		if (list_normal == -1) 
			list_normal = context.getResources().getColor(R.color.gray2_5); 
		return list_normal; 
	}
	public static int getSkema_normal (Context context) { 
		if (skema_normal == -1) 
			skema_normal = context.getResources().getColor(R.color.skema_normal); 
		return skema_normal; 
	}
	public static int getSkema_changed (Context context) { 
		if (skema_changed == -1) 
			skema_changed = context.getResources().getColor(R.color.skema_changed); 
		return skema_changed; 
	}
	public static int getSkema_cancelled (Context context) { 
		if (skema_cancelled == -1) 
			skema_cancelled = context.getResources().getColor(R.color.skema_cancelled); 
		return skema_cancelled; 
	}
	public static int getThemeColor (Context context) { 
		if (theme_color == -1) 
			theme_color = context.getResources().getColor(R.color.theme_color); 
		return theme_color; 
	}
	/**
	 * Overrides the cache, so getThemeColor returns this value without reading the resource.
	 */
	public static void setThemeColor (int color) {
		theme_color = color; 
	}
	//flags: 1 = normal, 2 = changed, 3 = cancelled
	public static int getSkemaColor (Context context, int flag) {
		switch (flag) {
		case 1:
			return getSkema_normal(context);
		case 2:
			return getSkema_changed(context);
		case 3:
			return getSkema_cancelled(context);
		default:
			// Any other flag gives 0, which is fully transparent.
			return 0;
		}
	}
	public static int getListColor (Context context, int flag) {
		switch (flag) {
		case 1:
			// Only flag 1 differs from getSkemaColor: lists use a gray in place of the schedule's
			// normal color.
			return getList_normal(context);
		case 2:
			return getSkema_changed(context);
		case 3:
			return getSkema_cancelled(context);
		default:
			return 0;
		}
	}
	
	
	
}
