package com.elvezo.inc.persela;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Falls back to black when the theme does not set the attribute. The array is recycled after
	 * the read, so the value is copied out first.
	 */
	static int getAttrColor(final Context context, final int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * The resource an attribute of the theme points at; 0 when the theme does not set it.
	 */
	static int getAttrResourceId(final Context context, final int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resourceId = a.getResourceId(0, 0);
		a.recycle();
		return resourceId;
	}

	static Context createThemedContext(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The colour the theme gives its controls, such as a toolbar's icons.
	 */
	static int getControlColor(final Context context) {
		return getAttrColor(context, R.attr.colorControlNormal);
	}

	/**
	 * The active colour dimmed by the theme's disabled alpha, for controls that are off.
	 */
	static int getInactiveColor(final Context context, final int activeColor) {
		// When the theme has no disabledAlpha, half is used.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only alpha is scaled and red, green and blue stay. With a theme alpha of 0.5, an opaque
		// colour gets alpha round(255 × 0.5) = 128.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
	}
}
