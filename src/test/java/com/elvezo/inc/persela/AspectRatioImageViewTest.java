/*
 * Checks how the view turns measure specs into a size from its drawable's 2:1 shape and an
 * optional cap. Each case builds a fresh view with its own adjust and heightRatio values, measures
 * it, and compares the measured width and height. A cap can come from an ancestor whose id is the
 * one named by ratioParent; the second test shows that a view with no such ancestor sizes from the
 * specs alone.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Attribute values go in as strings, just as layout XML would give them. ratioParent always
	 * names R.id.recycler, so only a view placed under a parent with that id can be capped.
	 */
	private AspectRatioImageView view(String adjust, String heightRatio) {
		AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.ratioParent, "@id/recycler")
				.build());
		// A 200 by 100 drawable makes every expected height half its width.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void sizesFromTheDrawableRatioAndTheAncestorCap() {
		AspectRatioImageView heightOnly = view("height", "1");
		// Only the height adjusts, and the height spec is UNSPECIFIED, so the height follows the
		// fixed width: 300 / 2 = 150.
		heightOnly.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, heightOnly.getMeasuredWidth());
		assertEquals(150, heightOnly.getMeasuredHeight());

		AspectRatioImageView uncapped = view("height|width", "1");
		uncapped.measure(exactly(400), exactly(400));
		assertEquals(400, uncapped.getMeasuredWidth());
		assertEquals(200, uncapped.getMeasuredHeight());

		// Even with no height limit the view keeps its 400 by 200 shape, the same result as the
		// EXACTLY 400 case above.
		AspectRatioImageView scrolled = view("height|width", "1");
		scrolled.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(400, scrolled.getMeasuredWidth());
		assertEquals(200, scrolled.getMeasuredHeight());

		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new LayoutParams(400, 400));
		// Under a 400-tall ancestor with ratio 0.25, the assertions expect the height cut to 400 ×
		// 0.25 = 100 and the width pulled in to 200 to keep the 2:1 shape.
		AspectRatioImageView capped = view("height|width", "0.25");
		ancestor.addView(capped);
		capped.measure(exactly(400), exactly(400));
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}

	@Test
	public void withNoAncestorOfTheRatioParentIdInAWindowItSizesFromTheSpecs() {
		// The orphan sits in a real window, but none of its ancestors has the recycler id, so the
		// 0.25 ratio caps nothing and the 400 by 200 size comes from the specs.
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		AspectRatioImageView orphan = view("height|width", "0.25");
		activity.setContentView(orphan);
		orphan.measure(exactly(400), exactly(400));
		assertEquals(400, orphan.getMeasuredWidth());
		assertEquals(200, orphan.getMeasuredHeight());
	}
}
