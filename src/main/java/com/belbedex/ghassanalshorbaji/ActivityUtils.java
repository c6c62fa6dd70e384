/*
 * Maps screens to their index in the activity_000_classes string array, and maps an index back to
 * a display label that the package manager reads from the activity's manifest entry. Every lookup
 * reads the array again, a class that isn't listed gives -1, and -1 maps to the app's name.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's screens as activity_000_classes lists them.
 */
public final class ActivityUtils {

	private ActivityUtils() {
	}

	/** A screen's place in activity_000_classes, or -1. */
	public static int getActivityId(Context context, String className) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			// The match is exact on the fully qualified class name. If a name appears twice, the
			// first index wins.
			if (classes[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/** The place of the context's own screen. */
	public static int getActivityId(Context context) {
		return getActivityId(context, context.getClass().getName());
	}

	/** The label of the screen at this place, or the app's name for -1 or any place not listed. */
	public static String getActivityName(Context context, int id) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (id >= 0 && id < classes.length) {
			return getLabel(context, classes[id]);
		}
		return context.getString(R.string.app_name);
	}

	/** A screen's label from the manifest; its class name if it isn't declared. */
	static String getLabel(Context context, String className) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			// The component is built in this app's package. A class that isn't declared as an
			// activity throws NameNotFoundException, and the raw class name is returned instead.
			return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return className;
		}
	}
}
