/*
 * Schedules the next restart alarm. When its broadcast arrives and Enabled is set, it refreshes or
 * cancels the ongoing notification, computes the next run time from the stored hour, minute and
 * day rules, optionally toasts it, and sets an RTC_WAKEUP alarm that fires AlarmReceiver. The same
 * time rules run twice: once in onReceive for the alarm, and once in getNextTime, which stores the
 * label and time in the which and nextReboot fields that pNotification reads. pullDays fills
 * daysEnabled from the seven weekday flags before the custom-day search uses it. With Enabled off
 * nothing is done, so the notification and any earlier alarm stay as they were.
 */
package com.torletra.reboot.scheduler;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    private Boolean Enabled = false;
    private Boolean AllSame;
    private Boolean MF;
    private Boolean Custom;
    /**
     * Index 0 is Sunday through 6 for Saturday, matching Calendar.DAY_OF_WEEK minus one; pullDays
     * fills it.
     */
    boolean[] daysEnabled = new boolean[7];
    private String which;
    private long nextReboot;

    /**
     * Request code of the alarm's PendingIntent.
     */
    public static final Integer Alarm = 9290;

    public static final String PREF_TIMES =  "TimesPrefs";

    SharedPreferences Savetimes;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only TimesPrefs values steer this method; the intent's action and extras are not read.
        Savetimes =  context.getSharedPreferences(PREF_TIMES, Context.MODE_PRIVATE);
        Enabled = Savetimes.getBoolean("Enabled", false);
        boolean persistent = Savetimes.getBoolean("Persistent", false);
        boolean sToast = Savetimes.getBoolean("Toast", false);

        if (Enabled) {
            if (persistent) {
                // pNotification calls getNextTime first, so the notification text follows the same
                // rules that are computed below for the alarm.
                pNotification(true, context, intent);
            } else {
                pNotification(false, context, intent);
            }

            AllSame = Savetimes.getBoolean("AllSame", false);
            MF = Savetimes.getBoolean("MF", false);
            Custom = Savetimes.getBoolean("Custom", false);
            int hour = Savetimes.getInt("AllHour", 0);
            int min = Savetimes.getInt("AllMin", 0);

            // Starts from today at AllHour:AllMin:00 in the default time zone; both keys default
            // to 0, which is midnight.
            Calendar c =  Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, 0);

            ///if the time has already passed today, move to the next day
            if(c.getTimeInMillis() < System.currentTimeMillis())   {
                // Example: at 23:00 with a stored 22:30, today's time has passed, so the target
                // becomes tomorrow at 22:30.
                c.add(Calendar.DAY_OF_WEEK, 1);
            }
            // Weekend targets roll forward to Monday: a Saturday target gains two days and a
            // Sunday target one, keeping the hour and minute.
            if (MF) {
                int day = c.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                        c.add(Calendar.DATE, 1);
                    }
                }
            }
            // Custom runs after MF, so with both set, the Monday result can still move on to the
            // next enabled day.
            if (Custom) {
                pullDays(context);
                boolean escape = false;
                int day = c.get(Calendar.DAY_OF_WEEK);
                int startDay = day;
                while (!escape) {
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence index day - 1
                    // and the wrap from 8 to 1. Example: Thursday (5) with only Monday enabled
                    // steps through 6, 7, 1 and 2, adding four days. With no day enabled, the
                    // search ends after a full week.
                    if (daysEnabled[day - 1]) {
                        break;
                    } else {
                        day++;
                        if (day > 7) {
                            day = 1;
                        }
                            c.add(Calendar.DAY_OF_WEEK, 1);
                        escape = day == startDay;
                    }
                }
            }

            // Formats as the weekday abbreviation, 12-hour time with AM or PM, then
            // month/day/year.
            SimpleDateFormat ft=new SimpleDateFormat("E hh:mm a MM/dd/yyyy");
            if (sToast) {
                Toast.makeText(context, "Scheduled next reboot: "+ft.format(c.getTimeInMillis()), Toast.LENGTH_LONG).show();
            }

            // An explicit intent to AlarmReceiver, which reads TimesPrefs itself to choose the
            // action.
            Intent i = new Intent(context, AlarmReceiver.class);

            // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Alarm, i, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP counts in wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            // Stores the current time, when this scheduling ran, not the target time; Preferences
            // shows it as the Last Reboot summary.
            String mydate = java.text.DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
            SharedPreferences.Editor editor =   Savetimes.edit();
            editor.putString("Last Reboot", mydate);
            editor.commit();
        }
    }

    /**
     * Overwrites all seven entries on every call, so a day switched off since the last call reads
     * as false.
     */
    private void pullDays(Context context) {
        SharedPreferences Savetimes = context.getSharedPreferences(PREF_TIMES, Context.MODE_PRIVATE);
        boolean sun = Savetimes.getBoolean("Sunday", false);
        boolean mon = Savetimes.getBoolean("Monday", false);
        boolean tue = Savetimes.getBoolean("Tuesday", false);
        boolean wed = Savetimes.getBoolean("Wednesday", false);
        boolean thu = Savetimes.getBoolean("Thursday", false);
        boolean fri = Savetimes.getBoolean("Friday", false);
        boolean sat = Savetimes.getBoolean("Saturday", false);

        if (sun) {
            daysEnabled[0] = true;
        } else {
            daysEnabled[0] = false;
        }
        if (mon) {
            daysEnabled[1] = true;
        } else {
            daysEnabled[1] = false;
        }
        if (tue) {
            daysEnabled[2] = true;
        } else {
            daysEnabled[2] = false;
        }
        if (wed) {
            daysEnabled[3] = true;
        } else {
            daysEnabled[3] = false;
        }
        if (thu) {
            daysEnabled[4] = true;
        } else {
            daysEnabled[4] = false;
        }
        if (fri) {
            daysEnabled[5] = true;
        } else {
            daysEnabled[5] = false;
        }
        if (sat) {
            daysEnabled[6] = true;
        } else {
            daysEnabled[6] = false;
        }
    }

    /**
     * Both branches use notification id 1, so notify replaces the earlier notification and cancel
     * removes it; setOngoing keeps it from being swiped away.
     */
    private void pNotification(boolean enabled, Context context, Intent intent) {
        if (enabled) {
            // Must run before the builder: it sets which and nextReboot, which the content text
            // and setWhen read.
            getNextTime(context);
            Intent i = new Intent(context,  RebootSchedulerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The NEW_TASK and CLEAR_TASK flags open RebootSchedulerActivity in a fresh task.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, i, 0);

            SimpleDateFormat ft=new SimpleDateFormat ("E h:mm a MM/dd/yyyy");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setContentTitle("Reboot Scheduler");
            builder.setContentText(which+" "+ft.format(nextReboot));
            builder.setContentIntent(pendingIntent);
            builder.setTicker("Reboot Scheduler");
            builder.setSmallIcon(R.drawable.n_icon);
            builder.setWhen(nextReboot);
            builder.setOngoing(true);

            Notification notification = builder.build();
            NotificationManager notificationManger =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.notify(1, notification);
        } else {
            NotificationManager notificationManger =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(1);
        }
    }

    /**
     * Repeats onReceive's time rules without scheduling anything; when Enabled is off it leaves
     * which and nextReboot unchanged.
     */
    private void getNextTime(Context context) {
        SharedPreferences Savetimes = context.getSharedPreferences(PREF_TIMES, Context.MODE_PRIVATE);
        Enabled = Savetimes.getBoolean("Enabled", false);
        if (Enabled) {
            AllSame = Savetimes.getBoolean("AllSame", false);
            MF = Savetimes.getBoolean("MF", false);
            Custom = Savetimes.getBoolean("Custom", false);
            int hour = Savetimes.getInt("AllHour", 0);
            int min = Savetimes.getInt("AllMin", 0);

            Calendar c =  Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, 0);

            ///if the time has already passed today, move to the next day
            if(c.getTimeInMillis() < System.currentTimeMillis())   {
                c.add(Calendar.DAY_OF_WEEK, 1);
            }
            if (MF) {
                int day = c.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                        c.add(Calendar.DATE, 1);
                    }
                }
            }
            if (Custom) {
                pullDays(context);
                boolean escape = false;
                int day = c.get(Calendar.DAY_OF_WEEK);
                int startDay = day;
                while (!escape) {
                    if (daysEnabled[day - 1]) {
                        break;
                    } else {
                        day++;
                        if (day > 7) {
                            day = 1;
                        }
                        c.add(Calendar.DAY_OF_WEEK, 1);
                        escape = day == startDay;
                    }
                }
            }


            // HotReboot takes precedence over Poweroff when both are set; here these keys only
            // choose the label.
            Boolean hotReboot = Savetimes.getBoolean("HotReboot", false);
            Boolean powerOff = Savetimes.getBoolean("Poweroff", false);
            if (hotReboot) {
                which = "Next Hot Reboot:";
            } else if (powerOff) {
                which = "Next Power Off:";
            } else {
                which = "Next Reboot:";
            }
            // Epoch milliseconds; pNotification formats this value and also uses it as the
            // notification's when time.
            nextReboot = c.getTimeInMillis();
        }
    }
}
