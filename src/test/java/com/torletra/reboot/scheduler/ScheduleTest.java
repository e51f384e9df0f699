/*
 * Covers the setup screen, the enable toggle, the ongoing notification and the alarm and boot
 * receivers. It reads results from the shared preferences, the shadow AlarmManager and
 * NotificationManager, the latest toast and the su log. Expected alarm times come from firstAt
 * with the same hour and minute that pickTime puts on the setup screen's time picker. Receivers
 * are driven by broadcasts followed by idle(), with preferences written beforehand to decide what
 * they do.
 */
package com.torletra.reboot.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 6, 15 and 16: the setup screen, the toggle, the notification and both receivers. */
public class ScheduleTest extends AppTest {
	// Two hours ahead, so the time picked is never the current minute.
	final int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
	/**
	 * At 23:40, for example, hour is (23 + 2) % 24 = 1, so the expected alarm is 01:15 the next
	 * day.
	 */
	final int minute = 15;

	/**
	 * Returns the same screen so it can be passed straight to click.
	 */
	SetupScheduler pickTime(SetupScheduler setup) {
		TimePicker time = (TimePicker) setup.findViewById(R.id.timePickerAll);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		return setup;
	}

	/**
	 * Exactly one alarm must be set, compared to the minute by integer division; 90000 and 119999
	 * ms both give minute 1.
	 */
	void assertAlarmAt(long expected) {
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(expected / 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs() / 60000);
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Every-day save stores AllSame with the default Reboot action and AllHour, sets the next
	 * alarm, toasts it with a two-digit hour, and the resumed main screen lists all seven days.
	 */
	@Test
	public void everyDaySaveSetsTheAlarmThatRunsTheAction() throws Exception {
		RebootSchedulerActivity main = start();
		SetupScheduler setup = pickTime(setup(main, 0));
		click(setup, R.id.button_same_save);

		assertTrue(setup.isFinishing());
		assertTrue(prefs().getBoolean("AllSame", false) && prefs().getBoolean("Reboot", false));
		assertEquals(hour, prefs().getInt("AllHour", -1));
		long next = firstAt(hour, minute, EVERY_DAY);
		assertAlarmAt(next);
		assertEquals("Next Alarm: " + new SimpleDateFormat("E hh:mm a MM/dd/yyyy").format(next), ShadowToast.getTextOfLatestToast());
		resume();
		assertEquals("Enabled for Reboot", text(main, R.id.text_status));
		assertEquals("Everyday ( Su Mo Tu We Th Fr Sa )", text(main, R.id.text_days));

		// Firing the alarm delivers its intent, and idle() lets the receiver run the default
		// method's program.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		assertEquals(Arrays.asList(DATA + "reboot_old"), su(1));
	}

	@Test
	public void mondayToFridayKeepsToWeekdays() {
		SetupScheduler setup = pickTime(setup(start(), 1));
		((View) setup.findViewById(R.id.radio_hot_reboot)).performClick();
		click(setup, R.id.button_same_save);
		// The hot reboot radio stores HotReboot; days 2 to 6 are Monday to Friday in Calendar
		// numbering.
		assertTrue(prefs().getBoolean("MF", false) && prefs().getBoolean("HotReboot", false));
		assertAlarmAt(firstAt(hour, minute, 2, 3, 4, 5, 6));
	}

	@Test
	public void customGoesToTheNextCheckedDay() {
		RebootSchedulerActivity main = start();
		SetupScheduler setup = pickTime(setup(main, 2));
		// Choosing custom shows the table of day check boxes.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.TableLayout_Days).getVisibility());
		int[] boxes = {R.id.checkBox_Sun, R.id.checkBox_Mon, R.id.checkBox_Tue, R.id.checkBox_Wed,
			R.id.checkBox_Thu, R.id.checkBox_Fri, R.id.checkBox_Sat};
		// Gives the day after tomorrow in Calendar numbering: Saturday 7 gives 8 % 7 + 1 = 2,
		// Monday; Friday 6 gives 1, Sunday.
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
		((CheckBox) setup.findViewById(boxes[day - 1])).setChecked(true);
		click(setup, R.id.button_same_save);

		assertTrue(prefs().getBoolean("Custom", false));
		assertAlarmAt(firstAt(hour, minute, day));
		resume();
		String[] names = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
		// The day names are indexed by Calendar day minus one, so Sunday 1 is "Su".
		assertEquals("Custom ( " + names[day - 1] + " )", text(main, R.id.text_days));
	}

	@Test
	public void nothingIsStoredWithoutDaysOrOnCancel() {
		// Custom with no box checked warns and keeps the screen open.
		SetupScheduler custom = setup(start(), 2);
		click(custom, R.id.button_same_save);
		assertEquals("You didn't select any days!", ShadowToast.getTextOfLatestToast());
		assertFalse(custom.isFinishing());

		// Cancel closes the screen and writes no Enabled key and no alarm.
		SetupScheduler same = setup(start(), 0);
		click(same, R.id.button_same_cancel);
		assertTrue(same.isFinishing());
		assertFalse(prefs().contains("Enabled"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void toggleTurnsTheScheduleAndNotificationOffAndOn() {
		// Persistent makes the schedule post an ongoing notification with id 1.
		prefs().edit().putBoolean("Persistent", true).commit();
		RebootSchedulerActivity main = start();
		click(pickTime(setup(main, 0)), R.id.button_same_save);
		resume();
		Notification shown = notifications().getNotification(1);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification uses a one-digit hour form, unlike the "hh" form in the save toast.
		assertEquals("Next Reboot: " + new SimpleDateFormat("E h:mm a").format(firstAt(hour, minute, EVERY_DAY)),
			shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Turning off must clear Enabled, remove the alarm and cancel the notification.
		click(main, R.id.toggleButton);
		assertFalse(prefs().getBoolean("Enabled", true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(notifications().getNotification(1));
		assertEquals("Disabled.", text(main, R.id.text_status));

		// Turning on again rebuilds the same alarm from the stored schedule.
		click(main, R.id.toggleButton);
		assertTrue(prefs().getBoolean("Enabled", false));
		assertAlarmAt(firstAt(hour, minute, EVERY_DAY));
		assertEquals("Enabled for Reboot", text(main, R.id.text_status));
	}

	@Test
	public void toggleNeedsASchedule() {
		// Without a saved schedule the toggle only warns and never writes Enabled.
		click(start(), R.id.toggleButton);
		assertEquals("Need to setup schedule first!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("Enabled"));
	}

	@Test
	public void scheduledActionClearsCachesFirst() throws Exception {
		// Both clear flags are set and no action flag is. The expected lines are the cache clear,
		// the Dalvik clear, then power off through each of the three programs.
		prefs().edit().putBoolean("ClearCache", true).putBoolean("ClearDalvik", true)
			.putString("RebootMethod", "System Reboot").commit();
		// An explicit intent to AlarmReceiver stands in for the alarm going off.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		idle();
		assertEquals(Arrays.asList("busybox mount -o remount,rw /data",
			"busybox rm -rf " + app.getCacheDir().getAbsolutePath() + "/",
			"busybox mount -o remount,rw /data", "busybox rm -rf /data/dalvik-cache/*",
			DATA + "reboot -p", DATA + "reboot_old -p", "/system/bin/reboot -p"), su(7));
	}

	@Test
	public void scheduledActionFollowsTheRebootMethod() throws Exception {
		// With Reboot set, each method sends only its own program.
		for (String[] method : METHODS) {
			SU_LOG.delete();
			prefs().edit().putBoolean("Reboot", true).putString("RebootMethod", method[0]).commit();
			app.sendBroadcast(new Intent(app, AlarmReceiver.class));
			idle();
			assertEquals(Arrays.asList(method[1]), su(1));
		}
		SU_LOG.delete();
		// With Reboot cleared and HotReboot set, the action becomes pkill.
		prefs().edit().putBoolean("Reboot", false).putBoolean("HotReboot", true).commit();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		idle();
		assertEquals(Arrays.asList("pkill -TERM -f system_server"), su(1));
	}

	@Test
	public void bootSetsTheNextAlarmWhenEnabled() throws Exception {
		// With nothing enabled, boot sets no alarm and writes no Last Reboot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertFalse(prefs().contains("Last Reboot"));

		// An enabled every-day schedule with Persistent and Toast: boot must set the alarm, toast
		// it, post the ongoing notification and record Last Reboot.
		prefs().edit().putBoolean("Enabled", true).putBoolean("AllSame", true).putInt("AllHour", hour)
			.putInt("AllMin", minute).putBoolean("Persistent", true).putBoolean("Toast", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		long next = firstAt(hour, minute, EVERY_DAY);
		assertAlarmAt(next);
		assertEquals("Scheduled next reboot: " + new SimpleDateFormat("E hh:mm a MM/dd/yyyy").format(next),
			ShadowToast.getTextOfLatestToast());
		assertTrue((notifications().getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(prefs().contains("Last Reboot"));

		// Custom with no day checked: the search for a day gives up after a week.
		prefs().edit().putBoolean("AllSame", false).putBoolean("Custom", true).putBoolean("Toast", false).commit();
		// The receiver runs on a daemon thread joined for five seconds, so a loop that never ends
		// fails the test instead of hanging it.
		Thread boot = new Thread(() -> new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)));
		boot.setDaemon(true);
		boot.start();
		boot.join(5000);
		assertFalse(boot.isAlive());
		// Adding seven days through Calendar keeps the local clock time across a daylight saving
		// change, which adding milliseconds would not.
		Calendar week = Calendar.getInstance();
		week.setTimeInMillis(next);
		week.add(Calendar.DATE, 7);
		assertAlarmAt(week.getTimeInMillis());
	}
}
