/*
 * An Android settings screen that schedules one wake-up alarm for a reboot, hot reboot or
 * power-off at a chosen time, either every day, on weekdays only, or on a custom set of weekdays.
 * onCreate reads the "times" extra and wires the shared layout through either sameDays or
 * diffDays. Each of these first fills the widgets from the "TimesPrefs" preferences, then installs
 * a Save handler that writes the choices back, computes the next trigger time, and sets a one-shot
 * RTC_WAKEUP broadcast to AlarmReceiver before returning a result and finishing. The field MF, set
 * in onCreate, steers the sameDays save; daysEnabled is filled and read only by the custom save.
 */
package com.torletra.reboot.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SetupScheduler extends Activity {
	protected static final String TIME_FORMAT_NOW = "hh:mm:ss";
	/**
	 * Gives the anonymous click listeners a reference to the activity as a Context, since "this"
	 * inside them is the listener.
	 */
	public SetupScheduler activity = this;
	/**
	 * Index 0 is Sunday through 6 for Saturday, matching Calendar.DAY_OF_WEEK minus one because
	 * Calendar.SUNDAY is 1.
	 */
	boolean[] daysEnabled = new boolean[7];  //sunday-saturday
	/**
	 * Used as the result code passed to setResult, not as a request code.
	 */
	public static final Integer reqCode = 1;
	/**
	 * Request code of the alarm PendingIntent; both save paths use it with the same receiver
	 * intent.
	 */
	public static final Integer Alarm = 9290;
    public static final String PREF_TIMES = "TimesPrefs";
    private String times;
    /**
     * Set only in the "m-f" and "same" branches; the custom branch leaves it null and never reads
     * it.
     */
    private Boolean MF;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The "times" extra picks the mode: "m-f" for weekdays, "same" for every day, and any
		// other value for custom days.
		times = this.getIntent().getExtras().getString("times");
		if(times.equals("m-f"))
	    { 
		setContentView(R.layout.setup_scheduler_same);
		activity.setTitle("M-F: Set time:");
		MF = true;
        sameDays();
	    } 
		else if(times.equals("same"))
	    { 
		setContentView(R.layout.setup_scheduler_same);
	    activity.setTitle("Everyday: Set Time");
		MF = false;
        sameDays();
	    } 
	    else
	    {
			setContentView(R.layout.setup_scheduler_same);
		    activity.setTitle("Custom: Set Time");
		    TableLayout custom = (TableLayout)findViewById(R.id.TableLayout_Days);
		    // Shows the per-day table that the shared layout otherwise keeps hidden.
		    custom.setVisibility(View.VISIBLE);
		    // Custom mode uses the same Save and Cancel buttons as the other modes but installs
		    // its own handlers for them.
		    diffDays();
	    } 
	}
	private void diffDays()
	{
		final Button Save = (Button)findViewById(R.id.button_same_save);
        final Button Cancel = (Button)findViewById(R.id.button_same_cancel);                
        final CheckBox cMon = (CheckBox)findViewById(R.id.checkBox_Mon);
        final CheckBox cTue = (CheckBox)findViewById(R.id.checkBox_Tue);
        final CheckBox cWed = (CheckBox)findViewById(R.id.checkBox_Wed);
        final CheckBox cThu = (CheckBox)findViewById(R.id.checkBox_Thu);
        final CheckBox cFri = (CheckBox)findViewById(R.id.checkBox_Fri);
        final CheckBox cSat = (CheckBox)findViewById(R.id.checkBox_Sat);
        final CheckBox cSun = (CheckBox)findViewById(R.id.checkBox_Sun);
        final RadioButton rbt = (RadioButton)findViewById(R.id.radio_reboot);
        final RadioButton hrbt = (RadioButton)findViewById(R.id.radio_hot_reboot);
        final RadioButton poff = (RadioButton)findViewById(R.id.radio_power_off);
        final TimePicker timeAll = (TimePicker)findViewById(R.id.timePickerAll);
        final CheckBox cache = (CheckBox)findViewById(R.id.clearCache);
        final CheckBox dalvik = (CheckBox)findViewById(R.id.clearDalvik);
        // One editor is created here and reused by every Save click on this screen.
        final SharedPreferences Savetimes = getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = Savetimes.edit();
		// "Enabled" is stored only by a save, so on first use nothing is restored and the widgets
		// keep their layout defaults.
		boolean Enabled = Savetimes.getBoolean("Enabled", false);
		boolean delCache = Savetimes.getBoolean("ClearCache", false);
		boolean delDalvik = Savetimes.getBoolean("ClearDalvik", false);
		boolean hotReboot = Savetimes.getBoolean("HotReboot", false);
		boolean Reboot = Savetimes.getBoolean("Reboot", false);
		boolean bmon = Savetimes.getBoolean("Monday", false);
		boolean btue = Savetimes.getBoolean("Tuesday", false);
		boolean bwed = Savetimes.getBoolean("Wednesday", false);
		boolean bthu = Savetimes.getBoolean("Thursday", false);
		boolean bfri = Savetimes.getBoolean("Friday", false);
		boolean bsat = Savetimes.getBoolean("Saturday", false);
		boolean bsun = Savetimes.getBoolean("Sunday", false);
		if(Enabled)
        { 
		// The hour and minute keys are shared by all three modes, so the last saved time is shown
		// whichever mode is opened.
		int hour = Savetimes.getInt("AllHour", 0);
		int min = Savetimes.getInt("AllMin", 0);
		timeAll.setCurrentHour(hour);
        timeAll.setCurrentMinute(min);
        // These checks only ever turn a box on; a false value leaves the layout default in place.
        if(delCache)
        {
        cache.setChecked(true);
        }
        if(delDalvik)
        {           
        dalvik.setChecked(true);
        }
        // Reboot takes priority over hot reboot; if neither is stored, power off is selected, so
        // the "Poweroff" key is never read back.
        if(Reboot)
        {	
        rbt.setChecked(true);
        }
        else if(hotReboot)
        {
        hrbt.setChecked(true);
        }
        else
        {
        poff.setChecked(true);
        }
        // Day keys are written only by the custom save, so after an everyday or weekday save these
        // still show the last custom choice.
        if(bmon)
        {
        	cMon.setChecked(true);
        }
        else
        {
        	cMon.setChecked(false);
        }
        if(btue)
        {
        	cTue.setChecked(true);
        }
        else
        {
        	cTue.setChecked(false);
        }
        if(bwed)
        {
        	cWed.setChecked(true);
        }
        else
        {
        	cWed.setChecked(false);
        }
        if(bthu)
        {
        	cThu.setChecked(true);
        }
        else
        {
        	cThu.setChecked(false);
        }
        if(bfri)
        {
        	cFri.setChecked(true);
        }
        else
        {
        	cFri.setChecked(false);
        }
        if(bsat)
        {
        	cSat.setChecked(true);
        }
        else
        {
        	cSat.setChecked(false);
        }
        if(bsun)
        {
        	cSun.setChecked(true);
        }
        else
        {
        	cSun.setChecked(false);
        }
        } 
        Save.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
        		// The non-short-circuit & evaluates all seven boxes; the condition holds only when
        		// none is checked, and then nothing is saved and the screen stays open.
        		if(!cMon.isChecked() & !cTue.isChecked() & !cWed.isChecked() & !cThu.isChecked() & !cFri.isChecked() 
        				& !cSat.isChecked() & !cSun.isChecked())
        		{
        			toast("You didn't select any days!");
        			
        		}
        		else
        		{
        			// Each box is mirrored both into daysEnabled, which drives the day search
        			// below, and into the preferences.
        			if(cSun.isChecked())
        			{
        			daysEnabled[0] = true;
        			prefEditor.putBoolean("Sunday", true);
        			}
        			else
        			{
        				prefEditor.putBoolean("Sunday", false);
        				daysEnabled[0] = false;
        			}
        			if(cMon.isChecked())
        			{
        			daysEnabled[1] = true;
        			prefEditor.putBoolean("Monday", true);
	        		}
        			else
        			{
        				prefEditor.putBoolean("Monday", false);
        				daysEnabled[1] = false;
        			}
        			if(cTue.isChecked())
        			{
        			daysEnabled[2] = true;
        			prefEditor.putBoolean("Tuesday", true);
        			}
        			else
        			{
        				prefEditor.putBoolean("Tuesday", false);
        				daysEnabled[2] = false;
        			}
        			if(cWed.isChecked())
        			{
        			daysEnabled[3] = true;
        			prefEditor.putBoolean("Wednesday", true);
        			}
        			else
        			{
        				prefEditor.putBoolean("Wednesday", false);
        				daysEnabled[3] = false;
        			}
        			if(cThu.isChecked())
        			{
        			daysEnabled[4] = true;
        			prefEditor.putBoolean("Thursday", true);
        			}
        			else
        			{
        				prefEditor.putBoolean("Thursday", false);
        				daysEnabled[4] = false;
        			}
        			if(cFri.isChecked())
        			{
        			daysEnabled[5] = true;
        			prefEditor.putBoolean("Friday", true);
        			}
        			else
        			{
        				prefEditor.putBoolean("Friday", false);
        				daysEnabled[5] = false;
        			}
        			if(cSat.isChecked())
        			{
        			daysEnabled[6] = true;
        			prefEditor.putBoolean("Saturday", true);
        			}
        			else
        			{
        				prefEditor.putBoolean("Saturday", false);
        				daysEnabled[6] = false;
        			}
            // Start from today at the chosen hour and minute with seconds cleared; milliseconds
            // keep their current value.
            Calendar c = Calendar.getInstance();                      
            c.setTimeInMillis(System.currentTimeMillis());      
            int hour = timeAll.getCurrentHour();
            int min = timeAll.getCurrentMinute();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, 0);
            // A time already past today moves to tomorrow; for example, at 14:30 a choice of 09:00
            // becomes 09:00 the next day.
            if(c.getTimeInMillis() < System.currentTimeMillis())
            {
            	// Adding to DAY_OF_WEEK advances the date by one day, rolling over month and year
            	// as needed.
            	c.add(Calendar.DAY_OF_WEEK, 1);
            }
            // move forward to the next day that is enabled
            boolean escape = false;
            // escape stays false, so the loop ends only on an enabled day; the check at Save
            // ensures at least one exists. Example: starting Thursday (5) with only Monday
            // enabled, day goes 6, 7, 1, 2, and four days are added to land on Monday.
            int day = c.get(Calendar.DAY_OF_WEEK);
            while(!escape && daysEnabled[day-1] == false)
            {
                day++;
            	if(day > 7)
            	{
                	day = 1;
            	}
            	c.add(Calendar.DAY_OF_WEEK, 1);
            }
            Boolean hotreboot;
            Boolean reboot;
            Boolean poweroff;
            // Exactly one action flag ends up true; power off is the fallback when neither reboot
            // button is checked.
            if(rbt.isChecked())
            {
            	hotreboot = false;
            	reboot = true;
            	poweroff = false;
            }
            else if(hrbt.isChecked())
            {
            	hotreboot = true;
            	reboot = false;
            	poweroff = false;
            }
            else
            {
            	poweroff = true;
            	reboot = false;
            	hotreboot = false;
            }    
            // Exactly one of the three mode keys is stored as true, marking this as a custom
            // schedule.
            prefEditor.putBoolean("Enabled", true);
            prefEditor.putBoolean("AllSame", false);
            prefEditor.putBoolean("MF", false);
            prefEditor.putBoolean("Custom", true);
            prefEditor.putInt("AllHour", hour);
            prefEditor.putInt("AllMin", min);
            prefEditor.putBoolean("HotReboot", hotreboot);
            prefEditor.putBoolean("Reboot", reboot);
            prefEditor.putBoolean("Poweroff", poweroff);
            if(cache.isChecked())
            {
        	prefEditor.putBoolean("ClearCache", true);
            }
            else
            {
        	prefEditor.putBoolean("ClearCache", false);
            }
            if(dalvik.isChecked())
            {
        	prefEditor.putBoolean("ClearDalvik", true);
            }
            else
            {
        	prefEditor.putBoolean("ClearDalvik", false);
            }
            // commit writes synchronously, so the preferences are stored before the alarm is set.
            prefEditor.commit();
            		 
			// Only the next occurrence is scheduled; RTC_WAKEUP uses wall-clock time and wakes the
			// device when it fires.
			Intent intent = new Intent(activity, AlarmReceiver.class);               
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, Alarm, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent); 		
			// Shows the day name, 12-hour time with AM/PM, then month/day/year of the computed
			// trigger.
			SimpleDateFormat ft = new SimpleDateFormat ("E hh:mm a MM/dd/yyyy");
			toast("Next Alarm: " + ft.format(c.getTimeInMillis())); 
    
		    // The caller receives result code 1 with this intent in onActivityResult.
		    Intent rebootIntent = new Intent(activity, RebootSchedulerActivity.class);                
		    setResult(reqCode, rebootIntent);
		    activity.finish();
        		}
        }
        });
        // Cancel finishes without saving or calling setResult, so the caller gets the default
        // canceled result.
        Cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {     				
        	    activity.finish();
            }
        });
	}
	/**
	 * Sets up the everyday and weekday modes; unlike diffDays it restores and saves no per-day
	 * boxes and relies on MF to skip weekends.
	 */
	private void sameDays()
	{
		final Button SaveSame = (Button)findViewById(R.id.button_same_save);
        final Button CancelSame = (Button)findViewById(R.id.button_same_cancel);                      
        final RadioButton rbt = (RadioButton)findViewById(R.id.radio_reboot);
        final RadioButton hrbt = (RadioButton)findViewById(R.id.radio_hot_reboot);
        final RadioButton poff = (RadioButton)findViewById(R.id.radio_power_off);
        final TimePicker timeAll = (TimePicker)findViewById(R.id.timePickerAll);
        final CheckBox cache = (CheckBox)findViewById(R.id.clearCache);
        final CheckBox dalvik = (CheckBox)findViewById(R.id.clearDalvik);
        final SharedPreferences Savetimes = getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
		boolean Enabled = Savetimes.getBoolean("Enabled", false);
		boolean delCache = Savetimes.getBoolean("ClearCache", false);
		boolean delDalvik = Savetimes.getBoolean("ClearDalvik", false);
		boolean hotReboot = Savetimes.getBoolean("HotReboot", false);
		boolean Reboot = Savetimes.getBoolean("Reboot", false);
		// Same restore as in diffDays minus the day boxes, and again only turning boxes on.
		if(Enabled)
        { 
		int hour = Savetimes.getInt("AllHour", 0);
		int min = Savetimes.getInt("AllMin", 0);
		timeAll.setCurrentHour(hour);
        timeAll.setCurrentMinute(min);
        if(delCache)
        {
        cache.setChecked(true);
        }
        if(delDalvik)
        {           
        dalvik.setChecked(true);
        }
        if(Reboot)
        {	
        rbt.setChecked(true);
        }
        else if(hotReboot)
        {
        hrbt.setChecked(true);
        }
        else
        {
        poff.setChecked(true);
        }
        } 
        SaveSame.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
        	    
                // Today at the chosen time, moved to tomorrow if already past, exactly as in the
                // custom save.
                Calendar c = Calendar.getInstance();                      
                c.setTimeInMillis(System.currentTimeMillis());      
                int hour = timeAll.getCurrentHour();
                int min = timeAll.getCurrentMinute();
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, min);
                c.set(Calendar.SECOND, 0);
                if(c.getTimeInMillis() < System.currentTimeMillis())
                {
                	c.add(Calendar.DAY_OF_WEEK, 1);
                }
                // weekdays only: skip Saturday and Sunday to Monday
                if(MF)
                {
                	int day = c.get(Calendar.DAY_OF_WEEK);
                	if(day == Calendar.SATURDAY || day == Calendar.SUNDAY)
                	{
                		while(c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                		{
                    	c.add(Calendar.DATE, 1);
                		}
                	}
                }
                // Same three-way action choice as the custom save, with power off as the fallback.
                Boolean hotreboot;
                Boolean reboot;
                Boolean poweroff;
                if(rbt.isChecked())
                {
                	hotreboot = false;
                	reboot = true;
                	poweroff = false;
                }
                else if(hrbt.isChecked())
                {
                	hotreboot = true;
                	reboot = false;
                	poweroff = false;
                }
                else
                {
                	poweroff = true;
                	reboot = false;
                	hotreboot = false;
                }    
                // Unlike diffDays, a fresh editor is obtained on each click.
                SharedPreferences Savetimes = getSharedPreferences(PREF_TIMES, MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = Savetimes.edit();
                prefEditor.putBoolean("Enabled", true);
                // Weekday mode stores MF true; everyday mode stores AllSame true; Custom is false
                // either way.
                if(MF)
                {
                prefEditor.putBoolean("AllSame", false);
                prefEditor.putBoolean("MF", true);
                prefEditor.putBoolean("Custom", false);
                }
                else
                {
                prefEditor.putBoolean("AllSame", true);
                prefEditor.putBoolean("MF", false);
                prefEditor.putBoolean("Custom", false);
                }
                prefEditor.putInt("AllHour", hour);
                prefEditor.putInt("AllMin", min);
                prefEditor.putBoolean("HotReboot", hotreboot);
                prefEditor.putBoolean("Reboot", reboot);
                prefEditor.putBoolean("Poweroff", poweroff);
                if(cache.isChecked())
                {
            	prefEditor.putBoolean("ClearCache", true);
                }
                else
                {
            	prefEditor.putBoolean("ClearCache", false);
                }
                if(dalvik.isChecked())
                {
            	prefEditor.putBoolean("ClearDalvik", true);
                }
                else
                {
            	prefEditor.putBoolean("ClearDalvik", false);
                }
                prefEditor.commit();
                		 
				// Same receiver and request code as the custom path, set as a one-shot wake-up
				// alarm at the computed time.
				Intent intent = new Intent(activity, AlarmReceiver.class);               
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, Alarm, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent); 		
				SimpleDateFormat ft = new SimpleDateFormat ("E hh:mm a MM/dd/yyyy");
				toast("Next Alarm: " + ft.format(c.getTimeInMillis())); 
        
			    // Same result code and intent as the custom save, then the screen closes.
			    Intent rebootIntent = new Intent(activity, RebootSchedulerActivity.class);                
			    setResult(reqCode, rebootIntent);
			    activity.finish();
            }
        });
        CancelSame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {     				
        	    activity.finish();
            }
        });
			
	}
	/**
	 * Short toast shown with the activity as context; used for the empty-days warning and the
	 * next-alarm message.
	 */
	public void toast(String string) 
	{
		Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
    }



}
