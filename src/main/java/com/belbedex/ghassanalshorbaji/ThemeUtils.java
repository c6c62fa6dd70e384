/*
 * Reads theme and layout values: a boolean and a dimension from resources, style ids through theme
 * attribute lookup, and a style's text colour. getThemeAttributes and getTextColor work as a pair:
 * the first obtains a TypedArray with textColorPrimary at index 0, and the second reads that
 * colour and recycles the array. Each array should therefore go through getTextColor exactly once
 * and not be used afterwards.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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

	/**
	 * The style or theme a theme attribute names, such as toolbar_theme; 0 when it names none.
	 */
	public static int getThemeResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// resolveRefs is true, so an attribute that points at a style resolves to that style's id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The text colour of a style, to be read with getTextColor.
	 */
	public static TypedArray getThemeAttributes(Context context, int styleResId) {
		return context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
	}

	public static int getTextColor(TypedArray attributes) {
		// Falls back to white when the style sets no textColorPrimary.
		final int color = attributes.getColor(0, Color.WHITE);
		attributes.recycle();
		return color;
	}
}
