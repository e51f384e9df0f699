/*
 * Checks the screen the launcher opens: its status texts, and whether the "New in Version" dialog
 * shows, which depends on the stored Version matching the installed versionName.
 */
package com.torletra.reboot.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher activity's main screen and its "New in Version" dialog. */
public class StartTest extends AppTest {

	/**
	 * Fresh preferences: disabled texts, the dialog showing, and the current version stored.
	 */
	@Test
	public void firstStartShowsDisabledAndWhatsNew() throws Exception {
		RebootSchedulerActivity main = start();
		assertEquals("Disabled.", text(main, R.id.text_status));
		assertEquals("Click 'Setup Reboot Schedule' above to start.", text(main, R.id.text_scheduled));
		assertEquals("New in Version " + version(), shadowOf(dialog()).getTitle());
		assertTrue(dialog().isShowing());
		assertEquals(version(), prefs().getString("Version", null));
	}

	@Test
	public void whatsNewOnlyOnANewVersionAndScheduleShown() throws Exception {
		// The current version is stored, so there is no dialog; a Monday-to-Friday 04:30 power-off
		// schedule must show its status, days and next weekday time.
		prefs().edit().putBoolean("Whatsnew", true).putString("Version", version())
			.putBoolean("Enabled", true).putBoolean("MF", true).putInt("AllHour", 4).putInt("AllMin", 30)
			.putBoolean("Poweroff", true).commit();
		RebootSchedulerActivity main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Enabled for ShutDown", text(main, R.id.text_status));
		assertEquals("M-F ( Mo Tu We Th Fr )", text(main, R.id.text_days));
		assertEquals(new java.text.SimpleDateFormat("E - MMM dd, yyyy hh:mm a").format(firstAt(4, 30, 2, 3, 4, 5, 6)),
			text(main, R.id.text_times));

		// An older stored version brings the dialog back on the next start.
		prefs().edit().putString("Version", "0.9").commit();
		start();
		assertEquals("New in Version " + version(), shadowOf(dialog()).getTitle());
	}
}
