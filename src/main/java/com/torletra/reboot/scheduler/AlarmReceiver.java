/*
 * Runs the scheduled action when the alarm fires. It reads the TimesPrefs flags, can wipe every
 * installed app's cache directory, and then hot-restarts, reboots or powers off the device through
 * root shell commands. Each shell action goes through doCmd or doCmds, which start an su process,
 * write the command lines plus exit to its input, and wait for it to end. The static cacheIsClear
 * flag gates the restart step: trimCache sets it after its sweep, and it is set directly when
 * cache clearing is off. With a Dalvik-cache wipe, the remount, delete and restart commands go as
 * one batch to a single shell.
 */
package com.torletra.reboot.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String PREF_TIMES = "TimesPrefs";

    private Boolean hotReboot = false;
    private Boolean reBoot = false;

    public String RebootMethod = "Legacy Reboot";

    private Boolean clearCache = false;
    private static Boolean clearDalvik = false;

    private List<String> Commands;

    /**
     * Static, so once set true it stays true for the rest of the process; nothing shown sets it
     * back to false.
     */
    private static Boolean cacheIsClear = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A failure while reading prefs, listing packages or starting su is caught below and only
        // printed, so the alarm then ends without a restart.
        try {
            SharedPreferences Savetimes =  context.getSharedPreferences(PREF_TIMES, Context.MODE_PRIVATE);
            reBoot = Savetimes.getBoolean("Reboot", false);
            hotReboot = Savetimes.getBoolean("HotReboot", false);
            RebootMethod = Savetimes.getString("RebootMethod", "Legacy Reboot");
            clearCache = Savetimes.getBoolean("ClearCache", false);
            clearDalvik = Savetimes.getBoolean("ClearDalvik", false);
            // trimCache waits for each package's shell to exit before returning, so the restart
            // below runs only after the whole sweep.
            if (clearCache) {
                trimCache(context);
            } else {
                cacheIsClear = true;
            }
            if (cacheIsClear) {
                if (hotReboot) {
                    if (clearDalvik) {
                        Commands=new ArrayList<String>();
                        // The remount comes first so the following rm can write under /data.
                        Commands.add("busybox mount -o remount,rw /data");
                        Commands.add("busybox rm -rf /data/dalvik-cache/*");
                        doCmds(Commands);
                    }

                    // Sends TERM to system_server through su -c; exec returns without waiting, and
                    // this path never looks at RebootMethod.
                    Runtime.getRuntime().exec(new String[]{"su","-c","pkill -TERM -f system_server"});
                } else if (reBoot) {
                    if (clearDalvik) {
                        Commands=new ArrayList<String>();
                        Commands.add("busybox mount -o remount,rw /data");
                        Commands.add("busybox rm -rf /data/dalvik-cache/*");
                        // All three reboot binaries are written to the same shell in this order; a
                        // failing line does not stop the shell, so later lines still run.
                        Commands.add("/data/data/com.torletra.reboot.scheduler/reboot");
                        Commands.add("/data/data/com.torletra.reboot.scheduler/reboot_old");
                        Commands.add("/system/bin/reboot");
                        doCmds(Commands);
                    } else if (clearDalvik) {
                        Commands=new ArrayList<String>();
                        Commands.add("busybox mount -o remount,rw /data");
                        Commands.add("busybox rm -rf /data/dalvik-cache/*");
                        Commands.add("/data/data/com.torletra.reboot.scheduler/reboot");
                        Commands.add("/data/data/com.torletra.reboot.scheduler/reboot_old");
                        Commands.add("/system/bin/reboot");
                        doCmds(Commands);
                    }else if (RebootMethod.equals("Legacy Reboot")) {
                        doCmd("reboot_old", false);
                    } else if (RebootMethod.equals("System Reboot")) {
                        doCmd("/system/bin/reboot", true);
                    } else {
                        doCmd("reboot", false);
                    }
                } else {
                    // Neither HotReboot nor Reboot is set here, so every command in this branch
                    // passes -p, the reboot tool's power-off option.
                    if (clearDalvik) {
                        Commands=new ArrayList<String>();
                        Commands.add("busybox mount -o remount,rw /data");
                        Commands.add("busybox rm -rf /data/dalvik-cache/*");
                        Commands.add("/data/data/com.torletra.reboot.scheduler/reboot -p");
                        Commands.add("/data/data/com.torletra.reboot.scheduler/reboot_old -p");
                        Commands.add("/system/bin/reboot -p");
                        doCmds(Commands);
                    } else if (RebootMethod.equals("Legacy Reboot")) {
                        doCmd("reboot_old -p", false);
                    } else if (RebootMethod.equals("System Reboot")) {
                        doCmd("/system/bin/reboot -p", true);
                    } else {
                        doCmd("reboot -p", false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the contents of each installed package's cache directory, starting one su shell per
     * package, then marks cacheIsClear. A failed remount or a failing package is printed or
     * skipped, and the sweep goes on.
     */
    public static void trimCache(Context context) {
        try {
            // Passed with method true, so the string runs as given rather than from the app's data
            // directory.
            doCmd("busybox mount -o remount,rw /data", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
        for (ApplicationInfo applicationInfo:installedApplications) {
            Context otherContext;
            try {
                otherContext = context.createPackageContext(applicationInfo.packageName, 0);
                List <File> directories = new ArrayList<File>();
                directories.add(otherContext.getCacheDir());
                // The list holds one entry, so the built command is busybox rm -rf, a space, that
                // package's cache path and a trailing slash.
                StringBuilder command = new StringBuilder("busybox rm -rf");
                for (File directory : directories) {
                    command.append(" " + directory.getAbsolutePath() + "/");
                }
                doCmd(command.toString(), true);
            } catch (PackageManager.NameNotFoundException e) {
                // package disappeared meanwhile; skip it
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set even when some packages failed, since their exceptions are caught inside the loop.
        cacheIsClear = true;
    }

    /**
     * Writes each command on its own line into one su shell, then exit; waitFor blocks the
     * receiver's thread until that shell ends.
     */
    public static void doCmds(List<String> cmds) throws Exception {
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        for (String tmpCmd : cmds) {
            os.writeBytes(tmpCmd+"\n");
        }
        // exit follows the last command so the shell ends once the list has run and waitFor can
        // return.
        os.writeBytes("exit\n");
        os.flush();
        os.close();
        process.waitFor();
    }

    /**
     * With method true, the string runs as given. With false, it is prefixed with this app's data
     * directory, so "reboot_old -p" becomes /data/data/com.torletra.reboot.scheduler/reboot_old
     * -p.
     */
    public static void doCmd(String string, Boolean method) throws Exception {
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        if ( method ) {
            os.writeBytes(string+"\n");
        } else {
            os.writeBytes("/data/data/com.torletra.reboot.scheduler/"+string+"\n");
        }
        os.writeBytes("exit\n");
        os.flush();
        os.close();
        process.waitFor();
    }

}
