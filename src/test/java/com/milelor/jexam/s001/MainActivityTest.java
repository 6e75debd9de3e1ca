/*
 * Checks the launcher's two-finger gate. Synthetic MotionEvents are dispatched straight to MyView,
 * the root of the inflated layout, at two points near the top corners. The view is then drawn
 * twice into an offscreen bitmap. Afterwards the test asks whether MainActivity started WebDialog
 * for a result.
 */
package com.milelor.jexam.s001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity activity;
	private MyView view;
	private float[] left, right;

	@Before
	public void launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The cast throws ClassCastException unless the first child of the content frame is a
		// MyView.
		view = (MyView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Both points sit 41 px below the top, one 41 px from the left edge and one 41 px from the
		// right, so they follow the screen width.
		left = new float[] { 41, 41 };
		right = new float[] { width - 41, 41 };
	}

	/**
	 * Builds one pointer per point, with pointer ids 0, 1 and so on in argument order; pressure 1
	 * marks each as pressed.
	 */
	private static MotionEvent touch(int action, float[]... points)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void draw()
	{
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void twoFingersDown()
	{
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, left));
		// The second finger goes down as pointer index 1: ACTION_POINTER_DOWN (5) with 1 << 8 in
		// the index bits gives action 0x105, while the first finger stays down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, left, right));
	}

	@Test
	public void bothTargetsTouchedStartTheLicenceCheck()
	{
		twoFingersDown();
		draw();
		draw();

		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WebDialog.class.getName(), started.getComponent().getClassName());
		assertEquals("checkDrm", started.getStringExtra("dialogMode"));
	}

	@Test
	public void oneFingerOrALiftedOrCancelledFingerDoesNotPass()
	{
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, left));
		draw();
		draw();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		twoFingersDown();
		// Lifting pointer index 1 leaves only the left finger down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, left, right));
		draw();
		draw();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		twoFingersDown();
		// ACTION_CANCEL ends the gesture while both fingers are still reported.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, left, right));
		draw();
		draw();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
