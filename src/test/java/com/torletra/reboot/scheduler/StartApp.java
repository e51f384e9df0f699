/*
 * Runs the app under Robolectric as the launcher would and reports what its first screen shows. It
 * resolves the launch intent's component to an Activity class, sets it up and idles the main
 * looper. Then it prints the title and every visible, non-empty TextView by a depth-first walk,
 * names a showing dialog if one exists, and draws the decor view into a bitmap saved as a PNG.
 * Native graphics mode lets that drawing produce real pixels.
 */
package com.torletra.reboot.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as its host: launches the MAIN/LAUNCHER activity as the
 * launcher would, prints the main screen's texts and writes its picture to
 * target/main-screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle() + " ==");
		printTexts(screen);
		// This is null when no dialog was created; the cast assumes any dialog is an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());

		// The size comes from the laid-out decor view; a zero width or height makes createBitmap
		// throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream creates no folders, so target must already exist; PNG is lossless, so
		// the 100 quality has no effect.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/main-screen.png");
	}

	/**
	 * Prints parents before children, in child order, so texts come out in layout order.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
