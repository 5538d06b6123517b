/*
 * Reads two stored preferences on each received broadcast and, only when auto start is on, starts
 * RfidService with a caller tag and a device flag that is the inverse of the trigger setting.
 */
package com.dortarix.anysend.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.dortarix.anysend.services.RfidService;

public class BootReceiver extends BroadcastReceiver {

    private Logger logger = XLog.tag("BootReceiver").build();

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both settings default to false when never stored, so auto start stays off until it is
        // enabled.
        boolean enabled = sharedPreferences.getBoolean("auto_start", false);
        boolean trigger = sharedPreferences.getBoolean("rfid_trigger", false);
        logger.i("onReceive: " + intent.getAction()+ ", autostart: " + enabled + ", trigger: " + trigger);

        if (enabled) {
            Intent serviceIntent = new Intent(context, RfidService.class);
            serviceIntent.putExtra("CALLED_BY", "BootReceiver");

            // The device extra is the opposite of the trigger setting: trigger on sends false,
            // trigger off sends true.
            if (trigger) {
                serviceIntent.putExtra("device", false);
            } else {
                serviceIntent.putExtra("device", true);
            }

            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            logger.i("Starting RfidService with EXTRA_STATE=" + serviceIntent.getBooleanExtra("device", false));
            context.startService(serviceIntent);
        }
    }
}
