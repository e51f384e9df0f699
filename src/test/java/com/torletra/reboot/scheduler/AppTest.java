package com.torletra.reboot.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as a person and the phone do, and reads what stubs/su was given (the file that
 * SU_LOG names).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String DATA = "/data/data/com.torletra.reboot.scheduler/";
	/** Each Reboot Method and the reboot program it runs. */
	static final String[][] METHODS = {{"Legacy Reboot", DATA + "reboot_old"}, {"HTC 10 Reboot", DATA + "reboot"},
		{"System Reboot", "/system/bin/reboot"}};
	static final File SU_LOG = new File(System.getenv("SU_LOG"));

	Application app;

	@Before
	public void clearSuLog() {
		app = RuntimeEnvironment.getApplication();
		SU_LOG.delete();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("TimesPrefs", 0);
	}

	ActivityController<RebootSchedulerActivity> launched;

	RebootSchedulerActivity start() {
		launched = Robolectric.buildActivity(RebootSchedulerActivity.class).setup();
		idle();
		return launched.get();
	}

	/** The main screen comes back to the front, as after the setup or settings screen. */
	void resume() {
		launched.pause().resume();
		idle();
	}

	String version() throws Exception {
		return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The setup button's choice (0 every day, 1 Monday to Friday, 2 custom) opens SetupScheduler. */
	static SetupScheduler setup(RebootSchedulerActivity main, int choice) {
		click(main, R.id.button_setup);
		shadowOf(dialog()).clickOnItem(choice);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SetupScheduler.class, started).setup().get();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The commands su has been given so far, waiting up to five seconds for at least count. */
	static List<String> su(int count) throws Exception {
		for (int i = 0; i < 50 && lines().size() < count; i++)
			Thread.sleep(100);
		return lines();
	}

	private static List<String> lines() throws Exception {
		return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : new ArrayList<String>();
	}

	/** The first hour:minute from now on that falls on one of the days (Calendar.SUNDAY is 1). */
	static long firstAt(int hour, int minute, Integer... days) {
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		while (c.getTimeInMillis() + 999 < now || !java.util.Arrays.asList(days).contains(c.get(Calendar.DAY_OF_WEEK)))
			c.add(Calendar.DATE, 1);
		return c.getTimeInMillis();
	}

	static final Integer[] EVERY_DAY = {1, 2, 3, 4, 5, 6, 7};
}
