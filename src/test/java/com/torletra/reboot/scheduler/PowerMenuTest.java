/*
 * Exercises the main screen's power buttons, its menu items and the settings screen through the
 * helpers inherited from AppTest, and judges each result by the lines written to the su log. Each
 * test starts the main activity with start(), acts through click, menu or press, which all idle
 * the main looper afterwards, then reads su(n), which polls up to five seconds for n lines because
 * the log can fill after the click has returned. Preferences written to "TimesPrefs" before
 * start() choose the reboot method and whether a confirmation dialog comes first.
 */
package com.torletra.reboot.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 14: the power buttons, the menu and the settings screen. */
public class PowerMenuTest extends AppTest {

	/**
	 * With default preferences the reboot button asks first and the default method runs
	 * reboot_old. Answering No to power off and hot reboot must add nothing, so su(2) waits its
	 * full five seconds and still finds one line.
	 */
	@Test
	public void rebootAsksThenSendsTheCommand() throws Exception {
		RebootSchedulerActivity main = start();
		click(main, R.id.button_reboot);
		assertEquals("Reboot", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(DATA + "reboot_old"), su(1));

		click(main, R.id.button_poweroff);
		press(AlertDialog.BUTTON_NEGATIVE);
		click(main, R.id.button_hot_reboot);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, su(2).size());
	}

	/**
	 * Confirmation is off, so each click runs at once with no dialog. The four buttons add the
	 * suffixes none, " recovery", " bootloader" and " -p"; for System Reboot power off is
	 * "/system/bin/reboot -p".
	 */
	@Test
	public void eachRebootMethodMapsEveryButton() throws Exception {
		for (String[] method : METHODS) {
			// clearSuLog runs once per test, so the log is emptied again for each method.
			SU_LOG.delete();
			prefs().edit().putBoolean("Confirmation", false).putString("RebootMethod", method[0]).commit();
			RebootSchedulerActivity main = start();
			for (int button : new int[] {R.id.button_reboot, R.id.button_reboot_rec, R.id.button_reboot_boot, R.id.button_poweroff})
				click(main, button);
			assertEquals(Arrays.asList(method[1], method[1] + " recovery", method[1] + " bootloader", method[1] + " -p"), su(4));
		}
	}

	/**
	 * Hot reboot sends a pkill of system_server instead of running a reboot program.
	 */
	@Test
	public void hotRebootKillsSystemServer() throws Exception {
		click(start(), R.id.button_hot_reboot);
		assertEquals("Hot reboot", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("pkill -TERM -f system_server"), su(1));
	}

	@Test
	public void clearCacheRemovesEveryAppCache() throws Exception {
		RebootSchedulerActivity main = start();
		menu(main, R.id.menu_cache);
		assertEquals("Clearing Cache", shadowOf(dialog()).getTitle());
		// Polls up to 50 times at 100 ms, idling the looper each time so a toast posted to the
		// main thread actually shows.
		for (int i = 0; i < 50 && !"All app data deleted".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("All app data deleted", ShadowToast.getTextOfLatestToast());
		// The /data remount comes before the removal; the cache path ends in a slash.
		assertEquals(Arrays.asList("busybox mount -o remount,rw /data",
			"busybox rm -rf " + app.getCacheDir().getAbsolutePath() + "/"), su(2));
	}

	@Test
	public void clearDalvikRemovesItAndReboots() throws Exception {
		// After confirming, the expected order is remount, remove the dalvik-cache contents, then
		// try all three reboot programs in turn, five lines in all.
		menu(start(), R.id.menu_dalvik);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("busybox mount -o remount,rw /data", "busybox rm -rf /data/dalvik-cache/*",
			DATA + "reboot", DATA + "reboot_old", "/system/bin/reboot"), su(5));
	}

	@Test
	public void settingsAreStoredWhereTheAppReadsThem() throws Exception {
		// A stored Last Reboot string should come back as that preference's summary.
		prefs().edit().putString("Last Reboot", "Dec 1, 2026").commit();
		RebootSchedulerActivity main = start();
		menu(main, R.id.menu_settings);
		Intent started = shadowOf(main).getNextStartedActivity();
		// The settings activity is built from the intent the menu started, as setup() does for
		// SetupScheduler.
		Preferences settings = Robolectric.buildActivity(Preferences.class, started).setup().get();
		idle();
		assertEquals("Dec 1, 2026", settings.findPreference("Last Reboot").getSummary());
		// Each click flips one default: Confirmation from on to off, Persistent and Toast from off
		// to on; RebootMethod opens a list dialog.
		for (String key : new String[] {"Confirmation", "Persistent", "Toast", "RebootMethod"})
			clickPreference(settings, key);
		// Item 2 of the list is System Reboot, the same as METHODS[2].
		shadowOf(dialog()).clickOnItem(2);
		idle();
		assertEquals(false, prefs().getBoolean("Confirmation", true));
		assertEquals(true, prefs().getBoolean("Persistent", false));
		assertEquals(true, prefs().getBoolean("Toast", false));
		assertEquals("System Reboot", prefs().getString("RebootMethod", null));

		// Once the main screen is resumed it must use the new settings: no dialog, and the system
		// program.
		resume();
		click(main, R.id.button_reboot);
		assertEquals(Arrays.asList("/system/bin/reboot"), su(1));
	}

	/**
	 * Finds the list row whose Preference key matches and clicks it by position; a key with no row
	 * is skipped without error.
	 */
	static void clickPreference(Preferences settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void aboutWhatsNewAndQuit() throws Exception {
		RebootSchedulerActivity main = start();
		menu(main, R.id.menu_about);
		// The title is the app name followed by the installed versionName.
		assertEquals("Reboot Scheduler " + version(), shadowOf(dialog()).getTitle());
		assertEquals(app.getString(R.string.about_info), shadowOf(dialog()).getMessage());

		menu(main, R.id.menu_new);
		assertEquals("New in Version " + version(), shadowOf(dialog()).getTitle());

		// Quit finishes the main activity.
		menu(main, R.id.menu_quit);
		assertTrue(main.isFinishing());
	}
}
