package com.belbedex.ghassanalshorbaji;

import android.content.Context;

/**
 * Theme and layout values read from resources.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Whether grids choose their column count from their width (ColumnGridLayoutManager).
	 */
	public static boolean isAutoColumns(Context context) {
		return context.getResources().getBoolean(R.bool.auto_columns);
	}

	/**
	 * The item width, in pixels, that an automatic grid aims at.
	 */
	public static int getMaxItemWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.max_item_width);
	}
}
