/*
 * Drives a reading service through broadcasts and shows what it returns. onCreate registers the
 * RESULT receiver, starts the service and sends a disable. Pressing a key listed in TRIGGER, or
 * tapping the enable button, broadcasts SET_STATE with device=true for one read; releasing the key
 * or tapping the disable button broadcasts device=false. Each RESULT broadcast is written to the
 * log view and then turns the reader off again. onDestroy stops the service and unregisters the
 * receiver.
 */
package com.dortarix.anysend.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dortarix.anysend.BuildConfig;
import com.dortarix.anysend.R;

import java.util.Arrays;
import java.util.List;

public class DemoActivity extends AppCompatActivity {

    private final String TAG = DemoActivity.class.getSimpleName();
    /**
     * Key codes compared with KeyEvent.getKeyCode() in onKeyDown and onKeyUp; contains boxes the
     * int, so matching is by value.
     */
    private final List<Integer> TRIGGER = Arrays.asList(137, 138, 140, 264);

    private TextView textView;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate already limits the action; this check also drops
            // any other intent delivered to the receiver.
            if (!"com.dortarix.anysend.RESULT".equals(intent.getAction())) {
                return;
            }
            // Missing numeric extras show as -1 and missing strings as null in the log line.
            int device = intent.getIntExtra("device", -1);
            int type = intent.getIntExtra("type", -1);
            String tagType = intent.getStringExtra("type_name");
            byte[] bytes = intent.getByteArrayExtra("data");
            String data = intent.getStringExtra("string");
            appendLog("Device #" + device + " returned " + data + " for type " + tagType);

            String readType = intent.getStringExtra("read_type");
            if (readType != null) {
                // Takes hex characters 8 to 13, i.e. the fifth to seventh byte, parsed as
                // unsigned. For example, "00112233445566778899" gives "445566", which is 4478310.
                // Shorter or missing data gives -1.
                String readDataHex = intent.getStringExtra("read_data_hex");
                long readData = readDataHex != null && readDataHex.length() >= 14 ? Long.parseLong(readDataHex.substring(8, 14), 16) : -1;
                int readIndex = intent.getIntExtra("read_index", -1);
                appendLog("Read data from " + readType + " at " + readIndex + ": " + readDataHex + " (" + readData + ")");
            }
            // Every result turns the reader off, so a read armed with "once" by enableRfid ends
            // here even while the trigger key is still held.
            disableRfid();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        textView = findViewById(R.id.text);
        textView.setText("");

        // Registered before the service is started, so results it broadcasts from then on are
        // received; onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter("com.dortarix.anysend.RESULT"));

        Intent serviceIntent = new Intent("com.dortarix.anysend.RfidService.START");
        // Setting the package makes the service intent explicit; since Android 5.0 startService
        // rejects implicit intents with IllegalArgumentException.
        serviceIntent.setPackage(BuildConfig.APPLICATION_ID);
        startService(serviceIntent);

        // Usual case begins with a disable RFID
        disableRfid();
    }

    private void appendLog(String text) {
        // Posting through runOnUiThread lets callers on any thread update the view; each new line
        // is put on top, so the newest entry shows first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text + "\n" + textView.getText());
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i("onKeyDown", event.toString() + " - "+TRIGGER.contains(event.getKeyCode()));
        // Only the first event of a held key arms the reader and is consumed; auto-repeat events,
        // with a count above zero, go to the default handling.
        if (TRIGGER.contains(event.getKeyCode())
                && event.getRepeatCount() == 0) {
            enableRfid();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("onKeyUp", event.toString());
        // Releasing a trigger key disarms the reader; other keys go to the default handling.
        if (TRIGGER.contains(event.getKeyCode())
                && event.getRepeatCount() == 0) {
            disableRfid();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_demo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        if (menu_item.getItemId() == R.id.action_clear) {
            textView.setText("");
            return true;
        }
        return super.onOptionsItemSelected(menu_item);
    }

    @Override
    public void onDestroy() {
        // The same action and package as in onCreate identify the service to stop; the receiver is
        // unregistered before super.onDestroy so it is not left registered.
        Intent serviceIntent = new Intent("com.dortarix.anysend.RfidService.START");
        serviceIntent.setPackage(BuildConfig.APPLICATION_ID);
        stopService(serviceIntent);
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    public void onEnableClick(View view) {
        enableRfid();
    }

    public void enableRfid() {
        // Enable device for a single read
        Intent activate = new Intent("com.dortarix.anysend.SET_STATE");
        activate.putExtra("device", true);
        // The "once" extra asks for a single read; the disable broadcast leaves it out.
        activate.putExtra("once", true);
        sendBroadcast(activate);
    }

    public void onDisableClick(View view) {
        disableRfid();
    }

    public void disableRfid() {
        // Disable device
        Intent deactivate = new Intent("com.dortarix.anysend.SET_STATE");
        deactivate.putExtra("device", false);
        sendBroadcast(deactivate);
    }

}
