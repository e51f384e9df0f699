/*
 * Runs a root-only reboot scheduler screen. It reads the schedule and options from the
 * "TimesPrefs" shared preferences, shows whether the schedule is enabled and when it next runs,
 * and arms or cancels a one-shot wakeup alarm aimed at AlarmReceiver. Manual actions (reboot,
 * recovery, bootloader, power off, hot reboot, dalvik and app cache clearing) become shell command
 * strings that doCmd or doCmds write to a "su" process, optionally behind a confirmation dialog.
 * The next-run calculation appears three times, in showStatus, getNextTime and enableDisable, so
 * the three copies must be kept in step. On every create, two bundled reboot binaries are copied
 * into the app's data directory and made executable, because doCmd prefixes that directory for the
 * non-system reboot methods.
 */
package com.torletra.reboot.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RebootSchedulerActivity extends Activity {
  	/**
  	 * Name of the shared preferences file that every read and write in this class uses.
  	 */
  	public static final String PREF_TIMES     		 		= "TimesPrefs";
  	/**
  	 * Request code of the broadcast PendingIntent for AlarmReceiver. enableDisable builds the
  	 * intent with this same code both when arming and when cancelling, so that the cancel matches
  	 * the alarm set earlier.
  	 */
  	public static final Integer Alarm					 	= 9290; 
  	/**
  	 * Used as the notification id and as the request code of the notification's PendingIntent;
  	 * onActivityResult also compares the result code against it.
  	 */
  	public static final Integer reqCode 					= 1;
	/**
	 * Request code passed to startActivityForResult when the Preferences screen is opened.
	 */
	public static final Integer reqCode_settings			= 2;
	private Boolean Enabled 								= false;
	/**
	 * When true, each reboot, power off, hot reboot and dalvik action first shows an Ok/Cancel
	 * dialog; when false, it runs at once.
	 */
	private Boolean Confirmation							= true;
	/**
	 * Schedule mode flags that mirror preferences; showStatus, getNextTime and enableDisable
	 * reload them before use.
	 */
	private Boolean AllSame									,MF,Custom,Persistent,newFeatures;
	/**
	 * While true, doCmd writes commands exactly as given, with no data-directory prefix. It is set
	 * just before the cache task starts and cleared in that task's onPostExecute.
	 */
	private Boolean RemoveCacheFlag 						= false;
	protected static final String TIME_FORMAT_NOW 			= "hh:mm:ss";
	private ImageButton poweroff, setup, reboot, rebootRec, rebootBoot, toggle, hotreboot;
	private TextView status, daysofweek, times, tms, scheduled;
	/**
	 * Reboot method from preferences: "Legacy Reboot" and the second named method select the
	 * bundled binaries, and any other value falls through to the system reboot path.
	 */
	public  String RebootMethod;
	/**
	 * Self reference, used as the Context inside anonymous listeners where this would refer to the
	 * listener.
	 */
	public  RebootSchedulerActivity activity 				= this;
	/**
	 * Epoch milliseconds of the next scheduled action, set by getNextTime and shown by the
	 * persistent notification.
	 */
	private long nextReboot;
	// Days of the week enabled for the custom schedule, Sunday first
	boolean[] daysEnabled 					= new boolean[7];
	private String AppVersion;
	/**
	 * Command list that clearDalvik builds and hands to doCmds.
	 */
	private List<String> Commands;
	/**
	 * Label prefix for the notification text, set by getNextTime according to the chosen action.
	 */
	private String which;
	private static final String TAG = RebootSchedulerActivity.class.getSimpleName();

	// The user has loaded the app using the button on the home screen. Show what to do next.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);				// This is the page with buttons to
													// Turn on / off the schedule, reboot etc...
		// Find our buttons on the home screen
		reboot 			= (ImageButton) findViewById(R.id.button_reboot);
		rebootRec		= (ImageButton) findViewById(R.id.button_reboot_rec);
		rebootBoot 		= (ImageButton) findViewById(R.id.button_reboot_boot);
		setup  			= (ImageButton) findViewById(R.id.button_setup);
		toggle 			= (ImageButton) findViewById(R.id.toggleButton);
		poweroff 		= (ImageButton) findViewById(R.id.button_poweroff);
		hotreboot		= (ImageButton) findViewById(R.id.button_hot_reboot);

		// Some interesting text fields we've manually added
		status 			= (TextView)    findViewById(R.id.text_status);
		daysofweek		= (TextView)    findViewById(R.id.text_days); 
		times  			= (TextView)    findViewById(R.id.text_times);
		tms				= (TextView)    findViewById(R.id.text_tms);
		scheduled	    = (TextView)    findViewById(R.id.text_scheduled);
		
	
		// After restart we pull saved settings back in
		SharedPreferences Savetimes = getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		Confirmation 	= Savetimes.getBoolean("Confirmation", true);
		RebootMethod	= Savetimes.getString("RebootMethod", "Legacy Reboot");
		AllSame		 	= Savetimes.getBoolean("AllSame", false);
		MF			 	= Savetimes.getBoolean("MF", false);
		Custom			= Savetimes.getBoolean("Custom", false);
		Enabled			= Savetimes.getBoolean("Enabled", false);
		Persistent		= Savetimes.getBoolean("Persistent", false);
		newFeatures		= Savetimes.getBoolean("Whatsnew", false);
		AppVersion		= Savetimes.getString("Version", "");
		// Fills daysEnabled before showStatus reads it to build the custom-days label.
		pullDays();
		showStatus();

		// Starting su and closing its input at once makes the root request happen at launch. If
		// the su binary cannot be started, exec throws IOException and the user is told the device
		// is not rooted.
		try {
			Runtime.getRuntime().exec("su").getOutputStream().close();
			} catch (IOException e1) {
			toast("Not rooted! " + e1.toString());
		}
		
		// First time the user loads the app we pop up our whats new dialog.
		// After that the saved version is compared so we can tell them
		// what's changed on updates.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionInfo = pInfo.versionName;
		if (!newFeatures || !(versionInfo.equals(AppVersion))) 
			whatsNew();
		
		// The bundled binaries are copied to fixed paths under the app's data directory on every
		// create, replacing earlier copies; doCmd relies on these paths for the non-system
		// methods.
		InputStream myInputs = getResources().openRawResource(R.raw.reboot);
		InputStream myInputs1 = getResources().openRawResource(R.raw.reboot_old);
		copyReboot("/data/data/com.torletra.reboot.scheduler/" + "reboot", myInputs);
		copyReboot("/data/data/com.torletra.reboot.scheduler/" + "reboot_old", myInputs1);

		// Enable / Disable toggle
		toggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enableDisable();
			}
		});

		// Power Off
		poweroff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				powerOff();
			}
		});

		// Reboot
		reboot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (RebootMethod.equals("Legacy Reboot")) {
					areYouSure("reboot_old");
				} else if (RebootMethod.equals("HTC 10 Reboot")) {
					areYouSure("reboot");
				} else {
					areYouSure("/system/bin/reboot");
				}
			}
		});

		// Reboot Recovery
		rebootRec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (RebootMethod.equals("Legacy Reboot")) {
					areYouSure("reboot_old recovery");
				} else if (RebootMethod.equals("HTC 10 Reboot")) {
					areYouSure("reboot recovery");
				} else {
					areYouSure("/system/bin/reboot recovery");
				}
			}
		});

		// Reboot Bootloader
		rebootBoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (RebootMethod.equals("Legacy Reboot")) {
					areYouSure("reboot_old bootloader");
				} else if (RebootMethod.equals("HTC 10 Reboot")) {
					areYouSure("reboot bootloader");
				} else {
					areYouSure("/system/bin/reboot bootloader");
				}
			}
		});

		// Hot Reboot
		hotreboot.setOnClickListener(new View.OnClickListener() {
			// Sends TERM as root to every process whose full command line matches system_server,
			// instead of running a reboot binary.
			public void onClick(View v) {
				if (Confirmation == true) {
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
					myAlertDialog.setTitle("Hot reboot");
					myAlertDialog.setMessage("Press Ok to hot reboot.");
					myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								toast("Hot rebooting...");
								Runtime.getRuntime().exec(new String[]{"su", "-c", "pkill -TERM -f system_server"});
            }
            catch (Exception e) {
          		toast(e.toString());
            }
          }
        });
				myAlertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
					};
				});
				myAlertDialog.show();
			}
			else {
				try {
					toast("Hot rebooting...");
					Runtime.getRuntime().exec(new String[]{"su", "-c", "pkill -TERM -f system_server"});
				}
				catch (Exception e) {
					toast(e.toString());
				}
			}	
		} });
		
		// Setup Reboot Schedule
		setup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each choice opens SetupScheduler with a "times" extra of "same", "m-f" or
				// "custom"; onResume refreshes the status when the user comes back.
				final CharSequence[] items = {"Every day of the Week", "Monday through Friday", "Custom Schedule"};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Pick an option:");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch(item) {
							case 0: 
								Intent i = new Intent(activity, com.torletra.reboot.scheduler.SetupScheduler.class);
								i.putExtra("times","same");
								startActivity(i);
								break;
							case 1:
								Intent intent = new Intent(activity, com.torletra.reboot.scheduler.SetupScheduler.class);
								intent.putExtra("times","m-f");
								startActivity(intent);
								break;
							case 2: 
								Intent intent1 = new Intent(activity, com.torletra.reboot.scheduler.SetupScheduler.class);
								intent1.putExtra("times","custom");
								startActivity(intent1);
								break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Shows the changelog dialog, titled with the current versionName. The Whatsnew and Version
	 * values are saved right after show() returns, because show does not wait for the user to
	 * dismiss the dialog.
	 */
	private void whatsNew() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionInfo = pInfo.versionName; 
		String whatsNewTitle = "New in Version " + versionInfo;
		String whatsNewText = 
			"+ UI Tweaks\n" +
			"+ Added Reboot Options\n" +
			"+ Added Custom Schedule\n" +
			"+ Added Monday-Friday Schedule\n" + 
			"+ Fixed Clear Cache Option \n" +
			"- Removed Duplicate Menu Items\n" +
			"- Removed Backup and Restore\n" +
			"- Removed Widget\n\n" +
			"PLEASE READ: If the reboot options are not working,"+
			" please go to Menu > Settings > 'Reboot Method' and change it one of the other options then test."+
			" If it still is not working, please send me an email at support@mail.example. You can bring this screen up again by going to Menu > 'What's New!'\n\n" +
			"Please keep in mind, if you setup schedule with cache clearing, it can take several mins" +
			" before cache has been cleared before it reboots.";
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(whatsNewTitle)
		.setMessage(whatsNewText)
		.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
		SharedPreferences Save = getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		SharedPreferences.Editor editor = Save.edit();
		editor.putBoolean("Whatsnew", true);
		editor.putString("Version", versionInfo);
		editor.commit();
	}
	
	/**
	 * Copies the seven saved day flags, keyed "Sunday" through "Saturday", into daysEnabled at
	 * indexes 0 to 6; a missing key reads as false.
	 */
	private void pullDays() {
		SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		boolean sun 			= Savetimes.getBoolean("Sunday", false);
		boolean mon 			= Savetimes.getBoolean("Monday", false);
		boolean tue 			= Savetimes.getBoolean("Tuesday", false);
		boolean wed 			= Savetimes.getBoolean("Wednesday", false);
		boolean thu 			= Savetimes.getBoolean("Thursday", false);
		boolean fri 			= Savetimes.getBoolean("Friday", false);
		boolean sat 			= Savetimes.getBoolean("Saturday", false);
		if(sun) 	daysEnabled[0] 	= true;
		else 		daysEnabled[0] 	= false;
		if(mon) 	daysEnabled[1] 	= true; 
		else 		daysEnabled[1] 	= false;
		if(tue) 	daysEnabled[2] 	= true; 
		else 		daysEnabled[2] 	= false;
		if(wed) 	daysEnabled[3] 	= true;
		else 		daysEnabled[3] 	= false;
		if(thu) 	daysEnabled[4] 	= true;
		else 		daysEnabled[4] 	= false;
		if(fri) 	daysEnabled[5] 	= true; 
		else 		daysEnabled[5] 	= false;
		if(sat) 	daysEnabled[6] 	= true;
		else 		daysEnabled[6] 	= false;
	}
	
	/**
	 * When enabled is true, posts an ongoing notification with id reqCode, such as "Next Reboot:
	 * Mon 3:00 AM" from the "E h:mm a" format; tapping it opens this activity in a fresh task.
	 * When enabled is false, it cancels the same id.
	 */
	private void pNotification(boolean enabled) {
		 if (enabled) {
			 // Must run first, because it sets the which label and nextReboot that the
			 // notification text and timestamp use.
			 getNextTime(); 
			 Intent intent = new Intent(this, RebootSchedulerActivity.class);
			 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 PendingIntent pendingIntent = PendingIntent.getActivity(this, reqCode, intent, 0);
			 SimpleDateFormat ft = new SimpleDateFormat ("E h:mm a"); 
			 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
			 .setContentTitle("Reboot Scheduler")
			 .setContentText(which + " " + ft.format(nextReboot))
			 .setContentIntent(pendingIntent)
			 .setTicker("Reboot Scheduler")
			 .setSmallIcon(R.drawable.n_icon)
			 .setWhen(nextReboot)
			 .setOngoing(true);
			 Notification n = builder.build();
			 NotificationManager notificationManger = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			 notificationManger.notify(reqCode , n);
		 }
		 else {
			 NotificationManager notificationManger = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			 notificationManger.cancel(reqCode);
		 }
	}
	
	// Called after things have changed, state of disable, save results to this.
	private void showStatus() {
		// Enabled, Persistent and the method are reloaded on every call, so changes saved by other
		// screens show up here.
		SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		Enabled			= Savetimes.getBoolean("Enabled", false);
		Persistent		= Savetimes.getBoolean("Persistent", false);
		RebootMethod	= Savetimes.getString("RebootMethod", "Legacy Reboot");
		if (Enabled) {
			// The notification is kept only while the schedule is both enabled and persistent.
			if (Persistent) pNotification(true); else {
				 pNotification(false);}
			AllSame 	= Savetimes.getBoolean("AllSame", false);
			MF		 	= Savetimes.getBoolean("MF", false);
			Custom		= Savetimes.getBoolean("Custom", false);
			toggle.setImageResource(R.drawable.on);
			// The candidate time is today at the saved hour and minute with seconds at zero; if it
			// has already passed, it moves one day ahead. For example, at Friday 22:00 with 03:00
			// saved, the candidate becomes Saturday 03:00.
			int hour = Savetimes.getInt("AllHour", 0);
			int min  = Savetimes.getInt("AllMin", 0);
			Calendar c = Calendar.getInstance(); 
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, min);
			c.set(Calendar.SECOND, 0);
			if(c.getTimeInMillis() < System.currentTimeMillis()) 
				c.add(Calendar.DAY_OF_WEEK, 1);
			// In the Monday-Friday mode, a Saturday or Sunday candidate advances one day at a time
			// until Monday, so Saturday 03:00 becomes Monday 03:00; weekday candidates stay as
			// they are.
			if (MF) {
				int day = c.get(Calendar.DAY_OF_WEEK);
				if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
					while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE,1);
			}
			
			// The custom days are read fresh from preferences before the search for an enabled
			// day.
			if (Custom) {
				Boolean escape = false;
				pullDays();
				int day = c.get(Calendar.DAY_OF_WEEK);
				int startDay = day;
				while ( ! escape) {
					// daysEnabled has Sunday at index 0, while Calendar.DAY_OF_WEEK runs from
					// SUNDAY = 1 to SATURDAY = 7, so the lookup uses day-1. The day counter and
					// the calendar move forward together one day at a time, wrapping 7 back to 1,
					// until an enabled day is reached, or for a full week when none is. For
					// example, a Saturday candidate with only Monday enabled moves forward two days.
					if ( ! daysEnabled[day-1]) { 
						day++;
						if (day > 7) {
							day = 1;
						}
						c.add(Calendar.DAY_OF_WEEK, 1);
						escape = day == startDay;
						continue;
					}
					escape = true;
				}
			}
			
			// The displayed time shows the weekday, month, day number, year and 12-hour time with
			// AM/PM.
			SimpleDateFormat ft = new SimpleDateFormat ("E - MMM dd, yyyy hh:mm a"); 
			StringBuilder s = new StringBuilder();
			// Builds a two-letter label for each enabled day in Sunday-first order, each followed
			// by a space. Each switch appends only for its own index, so Monday and Wednesday
			// enabled give "Mo We ".
			for (int i = 0; i < daysEnabled.length; i++) {
				if (daysEnabled[i]) {
					switch(i) {
					case 0: s.append("Su ");
					}
					switch(i) {
					case 1: s.append("Mo ");
					}
					switch(i) {
					case 2: s.append("Tu ");
					}
					switch(i) {
					case 3: s.append("We ");
					}
					switch(i) {
					case 4: s.append("Th ");
					}
					switch(i) {
					case 5: s.append("Fr ");
					}
					switch(i) {
					case 6: s.append("Sa ");
					}
				}
			}
			// The status text picks hot reboot first, then power off, then plain reboot;
			// getNextTime uses the same order.
			Boolean hotReboot 	= Savetimes.getBoolean("HotReboot", false);
			Boolean powerOff 	= Savetimes.getBoolean("Poweroff", false);
			status.setTextColor(this.getResources().getColor(R.color.green));
			daysofweek.setTextColor(this.getResources().getColor(R.color.green));
			if (hotReboot) {
				status.setText("Enabled for Hot Reboot");
			}
			else if (powerOff) {
				status.setText("Enabled for ShutDown");
			}
			else status.setText("Enabled for Reboot");
			tms.setText("Next reboot: ");
			scheduled.setText("Scheduled: ");
			// The Monday-Friday and every-day modes use fixed labels; only the custom mode shows
			// the built day list.
			if (MF) {
				daysofweek.setText("M-F ( Mo Tu We Th Fr )");
			}
			else if(Custom) {
				daysofweek.setText("Custom ( " + s.toString() + ")");
			}
			else {
			daysofweek.setText("Everyday ( Su Mo Tu We Th Fr Sa )");
			};
			times.setText(ft.format(c.getTimeInMillis()));
		}
		else {
			// The disabled branch removes the notification and clears the schedule texts.
			pNotification(false);
			toggle.setImageResource(R.drawable.off);
			status.setTextColor(this.getResources().getColor(R.color.red));
			status.setText("Disabled.");
			daysofweek.setText("");
			tms.setText("");
			// If the text already shows the setup hint, it is kept; any other text is replaced by
			// the prompt to press the Off button.
			if (scheduled.getText().equals("Click 'Setup Reboot Schedule' above to start."))
			scheduled.setText("Click 'Setup Reboot Schedule' above to start.");
			else scheduled.setText("Press button 'Off' to Enable.");	
			times.setText("");
		}
	}
	
	/**
	 * Runs the same next-time calculation as showStatus but only stores the result in nextReboot
	 * and the label in which; when the schedule is disabled, both keep their earlier values.
	 */
	private void getNextTime() {
		SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		Enabled			= Savetimes.getBoolean("Enabled", false);
		if (Enabled) {
			AllSame 	= Savetimes.getBoolean("AllSame", false);
			MF		 	= Savetimes.getBoolean("MF", false);
			Custom		= Savetimes.getBoolean("Custom", false);
			int hour = Savetimes.getInt("AllHour", 0);
			int min  = Savetimes.getInt("AllMin", 0);
			Calendar c = Calendar.getInstance(); 
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, min);
			c.set(Calendar.SECOND, 0);
			if(c.getTimeInMillis() < System.currentTimeMillis()) 
				c.add(Calendar.DAY_OF_WEEK, 1);
			if (MF) {
				int day = c.get(Calendar.DAY_OF_WEEK);
				if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
					while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE,1);
			}
			if (Custom) {
				Boolean escape = false;
				pullDays();
				int day = c.get(Calendar.DAY_OF_WEEK);
				int startDay = day;
				while ( ! escape) {
					if ( ! daysEnabled[day-1]) { 
						day++;
						if (day > 7) {
							day = 1;
						}
						c.add(Calendar.DAY_OF_WEEK, 1);
						escape = day == startDay;
						continue;
					}
					escape = true;
				}
			}
			Boolean hotReboot 	= Savetimes.getBoolean("HotReboot", false);
			Boolean powerOff 	= Savetimes.getBoolean("Poweroff", false);
			if (hotReboot) { 
				which = "Next Hot Reboot:";
			} 
			else if (powerOff) {
				which = "Next Power Off:";
			}
			else which = "Next Reboot:";
			nextReboot = c.getTimeInMillis();
		}
	}
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.list_menu, menu);
    return true;
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {    
   // Every handled item returns true; unknown items are passed on to the superclass.
   switch (item.getItemId()) {
		case R.id.menu_new:  whatsNew(); break;
		case R.id.menu_cache:  
			// The flag is set before the task starts, so the task's rm commands reach the shell
			// without the data-directory prefix.
			RemoveCacheFlag = true;
			new clearCache().execute("");
			break;
		case R.id.menu_dalvik:  clearDalvik(); break;
		// Preferences is opened for a result; onActivityResult refreshes only for result code 1,
		// and onResume refreshes in either case.
		case R.id.menu_settings: Intent intent = new Intent(activity, com.torletra.reboot.scheduler.Preferences.class);
									startActivityForResult(intent, reqCode_settings);
		break;
		case R.id.menu_about:
			try {
				AboutDialogBuilder.create(activity).show();
			} catch (PackageManager.NameNotFoundException e) {
				toast(e.toString());
			}
			break;
		case R.id.menu_quit:	activity.finish(); break;
		default: 				return super.onMenuItemSelected(featureId, item);
		}
	return true;
  }
  
  /**
   * Receives a full command string from the buttons and picks the dialog title by exact match: the
   * three plain forms give "Reboot", the three recovery forms give "Reboot to Recovery", and
   * anything else gives "Reboot to Bootloader". For example, "reboot_old recovery" produces "Press
   * Ok to Reboot to Recovery." Failures from doCmd are shown as a toast.
   */
  public void areYouSure(final String command) {
	if (Confirmation == true) {
		String cmd;
		if (command.equals("reboot_old") ||
			command.equals("/system/bin/reboot") || 
			command.equals("reboot")) {
			cmd = "Reboot";
		}
		else if (command.equals("reboot_old recovery") ||
				 command.equals("/system/bin/reboot recovery") ||
				 command.equals("reboot recovery")) {
			cmd = "Reboot to Recovery";
		}
		else {
			cmd = "Reboot to Bootloader";
		}
			
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
			myAlertDialog.setTitle(cmd);
			myAlertDialog.setMessage("Press Ok to " + cmd + ".");
			myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							try {
									doCmd(command);
                                  }
                           catch (Exception e) {
                                        toast(e.toString());
                                              }
                                                        }
                                                         });
                                                         
			// Cancel does nothing more; the dialog closes itself.
			myAlertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,int which) {
                        };
                         });
                  myAlertDialog.show();
                     }
			else {
				try {
					doCmd(command);
					}
				catch (Exception e) {
						toast(e.toString());
					}
			}
 }
  
  /**
   * With or without a dialog, sends one root shell session that remounts /data read-write, deletes
   * the contents of dalvik-cache, then runs the bundled binary, the legacy binary and the system
   * reboot in that order. The shell runs them one after another, so a later command runs only if
   * the one before it returns.
   */
  public void clearDalvik() {
	  if (Confirmation == true) {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
		myAlertDialog.setTitle("Clear dalvik-cache");
		myAlertDialog.setMessage("Press Ok to clear dalvik-cache and reboot.");
		myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						try {
								toast("Clearing...");
								Commands = new ArrayList<String>();
								Commands.add("busybox mount -o remount,rw /data");
								Commands.add("busybox rm -rf /data/dalvik-cache/*");
								Commands.add("/data/data/com.torletra.reboot.scheduler/reboot");
								Commands.add("/data/data/com.torletra.reboot.scheduler/reboot_old");
								Commands.add("/system/bin/reboot");
								RebootSchedulerActivity.doCmds(Commands);
								}
						catch (Exception e){
								toast(e.toString());
								}
								}
								});
	  	myAlertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	  
	  				public void onClick(DialogInterface dialog,int which) {
	  					};
	  					});
	  			myAlertDialog.show();
	  				}	else {	try {
	  						   toast("Clearing...");
	  						   Commands = new ArrayList<String>();
	  						   Commands.add("busybox mount -o remount,rw /data");
	  						   Commands.add("busybox rm -rf /data/dalvik-cache/*");
	  						   Commands.add("/data/data/com.torletra.reboot.scheduler/reboot");
	  						   Commands.add("/data/data/com.torletra.reboot.scheduler/reboot_old");
	  						   Commands.add("/system/bin/reboot");
	  						   RebootSchedulerActivity.doCmds(Commands);
	  						   }
	  						catch (Exception e) {
	  								toast(e.toString());
	  						}
	  					}					
  }	
  
  /**
   * Opens one su shell, writes each command on its own line followed by exit, closes the shell's
   * input and waits for it to end. The calling thread is blocked until the whole list has run.
   */
  public static void doCmds(List<String> cmds) throws Exception {
     	 
            Process process = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(process.getOutputStream());

            for (String tmpCmd : cmds) {
  		
            os.writeBytes(tmpCmd+"\n");
            	}

            os.writeBytes("exit\n");  
            os.flush();
            os.close();
            
            process.waitFor();
	} 
  
  /**
   * Runs one command in its own su session. With "System Reboot", or while RemoveCacheFlag is set,
   * the command is written as is. Otherwise it is prefixed with the app data directory, so under
   * "Legacy Reboot" the command "reboot_old -p" runs the copied reboot_old binary with -p. Blocks
   * until the shell exits.
   */
  public void doCmd(final String command) throws Exception {
          	
          	
           Process process = Runtime.getRuntime().exec("su");
           DataOutputStream os = new DataOutputStream(process.getOutputStream());
           if (RebootMethod.equals("System Reboot") || RemoveCacheFlag)
        	   os.writeBytes(command+"\n");
           else 
        	   os.writeBytes("/data/data/com.torletra.reboot.scheduler/" + command+"\n");
           os.writeBytes("exit\n");
           os.flush();
           os.close();
           process.waitFor();
	} 

  /**
   * Switches the schedule on or off. At least one schedule mode must already be saved; otherwise
   * only a toast is shown.
   */
  public void enableDisable() {
		SharedPreferences Save;
		Save  =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);

		Boolean allSame 	= Save.getBoolean("AllSame", false);
		MF		 			= Save.getBoolean("MF", false);
		Custom				= Save.getBoolean("Custom", false);
		if ( ! (allSame) && ! (MF) && ! (Custom) )
			toast("Need to setup schedule first!");
		else {
			Boolean check 	= Save.getBoolean("Enabled", false);
			if (check) {
				// Disabling stores false, then cancels the alarm through a PendingIntent rebuilt
				// with the same receiver class and request code Alarm.
				SharedPreferences.Editor editor = Save.edit();
				editor.putBoolean("Enabled", false);
				editor.commit();
				Intent intent = new Intent(activity, AlarmReceiver.class);
	            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, Alarm, intent, PendingIntent.FLAG_ONE_SHOT);
	            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);	
			}
			else {
					if (allSame || MF || Custom) {
						// Enabling stores true, runs the same next-time calculation as showStatus,
						// and arms a single RTC_WAKEUP alarm for that time.
						SharedPreferences.Editor editor = Save.edit();
				    	editor.putBoolean("Enabled", true);
				    	editor.commit();
				    	int hour = Save.getInt("AllHour", 0);
				    	int min  = Save.getInt("AllMin", 0);
				    	Calendar c = Calendar.getInstance(); 
				  		c.setTimeInMillis(System.currentTimeMillis());
				  		c.set(Calendar.HOUR_OF_DAY, hour);
				  		c.set(Calendar.MINUTE, min);
				  		c.set(Calendar.SECOND, 0);
				  		if(c.getTimeInMillis() < System.currentTimeMillis()) 
				  			c.add(Calendar.DAY_OF_WEEK, 1);
				  		if (MF) {
							int day = c.get(Calendar.DAY_OF_WEEK);
							if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
								while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE,1);
						}
				  		if (Custom) {
				  			Boolean escape = false;
				  			pullDays();
				  			int day = c.get(Calendar.DAY_OF_WEEK);
				  			int startDay = day;
				  			while ( ! escape) {
				  				if ( ! daysEnabled[day-1]) { 
				  					day++;
				  					if (day > 7) {
				  						day = 1;
				  					}
				  					c.add(Calendar.DAY_OF_WEEK, 1);
				  					escape = day == startDay;
				  					continue;
				  				}
				  				escape = true;
				  			}
				  		}
				  		Intent i = new Intent(activity, AlarmReceiver.class);
				  		// FLAG_ONE_SHOT lets this PendingIntent be sent only once, and only this
				  		// next occurrence is armed here.
				  		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, Alarm, i, PendingIntent.FLAG_ONE_SHOT);
				  		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
				  		alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
				    }
			}
			// Runs after the commit, so the button image, texts and notification reflect the new
			// Enabled value.
			showStatus();
		}
	}
  
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Compares the result code, not the request code, with reqCode (1).
		if (resultCode == reqCode)
			  showStatus();
	}

  	// When the user returns from the alarm schedule screen we want to update our status.
  	@Override
	protected void onResume() {
		super.onResume();
		// Confirmation is reloaded so that a preference changed on another screen applies when
		// this screen returns.
		SharedPreferences Savetimes =  getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		Confirmation 	= Savetimes.getBoolean("Confirmation", true);
		showStatus();
	}

	//This provides a shortcut for consecutive toast ...
	public void toast(final String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Uses the same method-to-command mapping as the reboot buttons, with -p added, behind the
	 * optional confirmation dialog; failures are shown as a toast.
	 */
	public void powerOff() {
		if (Confirmation == true) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
			myAlertDialog.setTitle("Power off");
			myAlertDialog.setMessage("Press Ok to power off your phone.");
			myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							try {
									toast("Shutting down...");
									if (RebootMethod.equals("Legacy Reboot")) {
											doCmd("reboot_old -p");
									} else if (RebootMethod.equals("HTC 10 Reboot")) {
											doCmd("reboot -p");
									} else {
											doCmd("/system/bin/reboot -p");
									}
							}
							catch (Exception e) {
									toast(e.toString());
							}
						}
					}
			);
			myAlertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
				};
			});
			myAlertDialog.show();
		}
		else {
			try {
					toast("Shutting down...");
					if (RebootMethod.equals("Legacy Reboot")) {
													doCmd("reboot_old -p");
					} else if (RebootMethod.equals("HTC 10 Reboot")) {
							doCmd("reboot -p");
					} else {
							doCmd("/system/bin/reboot -p");
					}
			}
			catch (Exception e) {
					toast(e.toString());
			}
		}
	}
	
	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground runs the root
	 * commands off it, and onPostExecute reports, clears RemoveCacheFlag and dismisses the dialog.
	 */
	private class clearCache extends AsyncTask <String,String,String>
	{
		ProgressDialog progressDialog;
		private String resp;
		

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Clearing Cache...");
			
			try {
				// /data is remounted read-write first; a failure is only printed, and the loop
				// still runs.
				doCmd("busybox mount -o remount,rw /data");
				} catch (Exception e) {
				e.printStackTrace(); }
			PackageManager pm = getPackageManager();
			// For each installed package, a package context supplies its cache directory path, and
			// a separate su session deletes it. Packages that cannot be resolved are skipped
			// quietly; other errors are printed and the loop goes on.
			List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
			for (ApplicationInfo applicationInfo : installedApplications) {
				try {
					Context packageContext = createPackageContext(applicationInfo.packageName, 0);
					List<File> directories = new ArrayList<File>();
					directories.add(packageContext.getCacheDir());

					// The directory list always holds one entry, so the command is rm -rf on that
					// one cache path with a trailing slash.
					StringBuilder command = new StringBuilder("busybox rm -rf");
					for (File directory : directories) {
						command.append(" "+directory.getAbsolutePath()+"/");
					}
					doCmd(command.toString());
					Log.d(TAG, command.toString());
				} catch (PackageManager.NameNotFoundException e) {
				} 
				  catch (Exception e) {
					e.printStackTrace();
				}
			}	
			return resp;
		}

		@Override
		protected void onProgressUpdate(String... text) {
		}

		@Override
		protected void onPostExecute(String result) {
			toast("All app data deleted");
			// Clearing the flag here makes later doCmd calls add the data-directory prefix again.
			RemoveCacheFlag = false;
			progressDialog.dismiss();
      
		}


		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(RebootSchedulerActivity.this, 
					"Clearing Cache",  "Clearing all app cache now...");
		}
	}
	
	// Copies a bundled reboot binary to fileName and makes it executable
	private void copyReboot(String fileName, InputStream myInputs) {
		OutputStream myOutput;
		try {
			// FileOutputStream replaces any existing file. The copy uses 1 KB chunks until read
			// returns no more bytes.
			myOutput = new FileOutputStream(fileName);
	
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInputs.read(buffer)) > 0)
			{
			myOutput.write(buffer, 0, length);
			}
	
			myOutput.flush();
			myOutput.close();
			myInputs.close();
		} catch (FileNotFoundException e) {
			toast(e.toString());
		} catch (IOException e) {
			toast(e.toString());
		}
	
		try {
			// chmod 755 gives the owner read, write and execute and everyone else read and
			// execute, so the su shell can run the binary; this step runs even if the copy failed.
			Runtime.getRuntime().exec("chmod 755 " + fileName);
		} catch (Exception e) {
			toast( e.toString());
		}
	}
}
