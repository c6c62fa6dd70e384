/*
 * Checks four custom views under Robolectric with native graphics, so drawing into a Bitmap gives
 * real pixels. Each test builds its view on an Activity created and set up with the test instance.
 */
package com.belbedex.ghassanalshorbaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void gridPicksItsColumnsFromTheWidth() {
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		recycler.setLayoutManager(manager);
		activity.setContentView(recycler, new ViewGroup.LayoutParams(720, 400));
		// Idling the main looper runs the pending layout, so the manager sees the 720 px width
		// before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		// 720 px split into columns nearest to max_item_width (180 px at this density).
		assertEquals(4, manager.getSpanCount());
		// Attached again, at the same width, it keeps the same count.
		activity.setContentView(new LinearLayout(activity));
		// Swapping in a LinearLayout detached the recycler; re-adding it at the same width should
		// leave the count at 4.
		activity.setContentView(recycler, new ViewGroup.LayoutParams(720, 400));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void scrimIsDrawnInTheInsetsOnly() {
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ffff0000").build());
		// Insets of 20 px at the top and 30 at the bottom, none at the sides: y 10 lies in the top
		// band, y 185 in the bottom band from 170 to 200, and y 100 in the content.
		layout.fitSystemWindows(new Rect(0, 20, 0, 30));
		layout.measure(100, 200);
		layout.layout(0, 0, 100, 200);
		Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(50, 10));
		assertEquals(Color.RED, bitmap.getPixel(50, 185));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
	}

	@Test
	public void scrollingTextKeepsReportingFocus() {
		LinearLayout row = new LinearLayout(activity);
		ScrollingTextView title = new ScrollingTextView(activity);
		EditText other = new EditText(activity);
		row.addView(title);
		row.addView(other);
		activity.setContentView(row);
		// The test expects the title to still report isFocused() after the EditText has taken
		// focus.
		other.requestFocus();
		assertTrue(other.hasFocus());
		assertTrue(title.isFocused());
	}

	@Test
	public void checkboxPreferenceTitleWraps() {
		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		// Starting single-line shows that binding changed it: the maximum of Integer.MAX_VALUE
		// means the title wraps without limit.
		title.setSingleLine(true);
		LinearLayout item = new LinearLayout(activity);
		item.addView(title);
		// The view holder finds the title by android.R.id.title, the id set above.
		new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}
}
