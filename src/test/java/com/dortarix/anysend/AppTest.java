/*
 * Drives the app under Robolectric through its outside entry points: the boot broadcast, the demo
 * activity, the config receiver and the accessory power demo. Each test sets preferences through
 * the inherited prefs, sends intents or clicks views, and then idles the main looper or waits on
 * Host.waitFor until the work has run. It then checks the services started, the broadcasts sent,
 * the stored preferences or the node file written.
 */
package com.dortarix.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortarix.anysend.activities.DemoActivity;
import com.dortarix.anysend.host.Host;
import com.dortarix.anysend.services.RfidService;
import com.dortarix.configreceiver.ConfigReceiver;
import com.example.demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends ReaderTestBase {

    @Test
    public void bootStartsTheServiceOnlyWithAutoStartAndScansUnlessTriggered() {
        // Preferences start without auto_start here, so a boot broadcast must start no service at
        // all.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // commit writes the values at once, so they are stored before the second boot broadcast is
        // handled.
        prefs.edit().putBoolean("auto_start", true).putBoolean("rfid_trigger", true).commit();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(new ComponentName(Host.app(), RfidService.class), started.getComponent());
        // The lookup defaults to true, so this passes only when the start intent really carries
        // device=false. With the trigger on, the service is started with the device off.
        assertFalse(started.getBooleanExtra("device", true));
    }

    @Test
    public void demoStartsTheServiceSendsSetStateAndLogsEachResultOnTop() throws Exception {
        // The demo log is fed by RESULT broadcasts, as the hand-sent one further down shows, so
        // results must go out by broadcast.
        prefs.edit().putString("rfid_method", "broadcast").commit();
        ActivityController<DemoActivity> demo = Host.launch(DemoActivity.class, new Intent(Host.app(), DemoActivity.class));
        TextView log = demo.get().findViewById(R.id.text);
        module.present(0x40, new byte[]{0x01, 0x02, 0x03, 0x04, 0x05});
        Host.waitFor(() -> log.getText().length() > 0);
        // The bytes 01 02 03 04 05 become the hex 0102030405, shown with the name for type 0x40.
        assertEquals("Device #2 returned 0102030405 for type EM4x02/CASI-RUSCO", log.getText().toString().trim());
        // The lookup defaults to true, so the second SET_STATE must really carry device=false.
        assertFalse(broadcasts("com.dortarix.anysend.SET_STATE").get(1).getBooleanExtra("device", true));

        // The buttons sit in the first child of the log's parent layout; children 0 and 1 are the
        // two buttons used below.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) log.getParent()).getChildAt(0);
        buttons.getChildAt(0).performClick();
        // Button 0 sends the third SET_STATE, asking for one more read with device and once both
        // true.
        Intent enable = broadcasts("com.dortarix.anysend.SET_STATE").get(2);
        assertTrue(enable.getBooleanExtra("device", false) && enable.getBooleanExtra("once", false));
        module.present(0x40, new byte[]{0x0A, 0x0B, 0x0C, 0x0D, 0x0E});
        // The new read starts the log text, so new entries go on top of older ones.
        Host.waitFor(() -> log.getText().toString().startsWith("Device #2 returned 0A0B0C0D0E"));
        assertTrue(log.getText().toString().startsWith("Device #2 returned 0A0B0C0D0E"));

        // Key code 137 pressed and released, then button 1, leave three SET_STATE broadcasts at
        // the end: on, then off twice.
        demo.get().onKeyDown(137, new KeyEvent(KeyEvent.ACTION_DOWN, 137));
        demo.get().onKeyUp(137, new KeyEvent(KeyEvent.ACTION_UP, 137));
        buttons.getChildAt(1).performClick();
        List<Intent> states = broadcasts("com.dortarix.anysend.SET_STATE");
        assertTrue(states.get(states.size() - 3).getBooleanExtra("device", false));
        assertFalse(states.get(states.size() - 2).getBooleanExtra("device", true));
        assertFalse(states.get(states.size() - 1).getBooleanExtra("device", true));
        // A RESULT with block data but no read_index shows -1 where the missing numbers go.
        Host.app().sendBroadcast(new Intent("com.dortarix.anysend.RESULT").putExtra("read_type", "block").putExtra("read_data_hex", "0011"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.getText().toString().startsWith("Read data from block at -1: 0011 (-1)"));

        shadowOf(demo.get()).clickMenuItem(R.id.action_clear);
        assertEquals("", log.getText().toString());
        demo.destroy();
    }

    @Test
    public void configReceiverStoresTypedValuesAndImportsAFile() throws Exception {
        // Extras whose keys start with int:, bool:, long: or float: are parsed from their string
        // values and stored under the bare key with that type. A plain String extra and a real
        // boolean extra are stored as they come.
        Intent values = new Intent().setComponent(new ComponentName(Host.app(), ConfigReceiver.class))
                .putExtra("rfid_method", "clipboard").putExtra("int:beep", "7").putExtra("bool:auto_start", "true")
                .putExtra("long:rfid_tags", "64").putExtra("float:gain", "1.5").putExtra("show_toasts", true);
        Host.app().sendBroadcast(values);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clipboard", prefs.getString("rfid_method", null));
        assertEquals(7, prefs.getInt("beep", 0));
        assertTrue(prefs.getBoolean("auto_start", false) && prefs.getBoolean("show_toasts", false));
        assertEquals(64L, prefs.getLong("rfid_tags", 0));
        assertEquals(1.5f, prefs.getFloat("gain", 0), 0);

        File file = File.createTempFile("anysend", ".xml");
        // Each element gives its type in a type attribute (string, boolean, integer or float); the
        // format=file and file extras point the receiver at this file.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config version=\"1\">\n"
                + "\t<data_prefix type=\"string\">ID:</data_prefix>\n\t<rfid_trigger type=\"boolean\">true</rfid_trigger>\n"
                + "\t<count type=\"integer\">3</count>\n\t<gain type=\"float\">2.5</gain>\n</config>\n").getBytes());
        Host.app().sendBroadcast(new Intent().setComponent(new ComponentName(Host.app(), ConfigReceiver.class))
                .putExtra("format", "file").putExtra("file", file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ID:", prefs.getString("data_prefix", null));
        assertTrue(prefs.getBoolean("rfid_trigger", false));
        assertEquals(3, prefs.getInt("count", 0));
        // gain was 1.5 after the first broadcast, so 2.5 shows the file overwrote it.
        assertEquals(2.5f, prefs.getFloat("gain", 0), 0);
    }

    @Test
    public void accessoryPowerDemoSwitchesTheNodeOnAndOff() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)).get();
        // The power node lives under Host.deviceRoot. Deleting it first means the "1" below can
        // only come from the click.
        File node = new File(Host.deviceRoot, Host.POWER_NODE);
        node.delete();
        activity.findViewById(R.id.btn_open_xosled).performClick();
        assertEquals("1", new String(Files.readAllBytes(node.toPath())));
        // The second button writes 0 to the same node.
        activity.findViewById(R.id.btn_colse_xosled).performClick();
        assertEquals("0", new String(Files.readAllBytes(node.toPath())));
    }
}
