/*
 * Runs the manifest's launcher the way a device would and dumps its first screen. setup() takes
 * the activity through its start-up lifecycle. Its decor view is then sized by hand to the display
 * and drawn into an in-memory bitmap. Each text call made while drawing is echoed to standard
 * output before the bitmap is saved.
 */
package com.milelor.jexam.s001;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not one of the tests): starts the launcher activity as Android
 * does, prints the text drawn on its screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("Launcher: " + intent.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		View screen = activity.getWindow().getDecorView();
		// With the w360dp-h640dp-xxhdpi qualifiers the display is 1080 × 1920 px (360 dp × 3 by
		// 640 dp × 3), and EXACTLY forces the decor view to that size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap)
		{
			// Only calls to this String overload are printed; each is still passed on, so the PNG
			// shows the text.
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				System.out.println("Screen text: " + text);
				super.drawText(text, x, y, paint);
			}
		});
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
