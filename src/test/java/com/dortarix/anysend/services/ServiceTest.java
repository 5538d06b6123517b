/*
 * Tests the RFID service and the key-event accessibility service under Robolectric, with the
 * reader module answering over its pty on its own thread. Each test sets preferences, starts the
 * service, then drives it through broadcasts, trigger key events or screen on/off. Between steps
 * it advances the main looper while real time passes. Results are read from the module's command
 * log, the broadcasts sent and the LED colour.
 */
package com.dortarix.anysend.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import com.dortarix.anysend.ReaderTestBase;
import com.dortarix.anysend.host.Host;
import com.techinfo.devicemanager.IDeviceControlInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends ReaderTestBase {
    /**
     * Action of the intents the service sends per tag read in broadcast mode; the tests count them
     * to see how many tags were reported.
     */
    private static final String RESULT = "com.dortarix.anysend.RESULT";

    /**
     * The "device" extra switches scanning on or off, and "once" asks for a single read.
     */
    private void setState(boolean device, boolean once) {
        Host.app().sendBroadcast(new Intent("com.dortarix.anysend.SET_STATE").putExtra("device", device).putExtra("once", once));
    }

    /** Lets two seconds pass on the service's clock, and the reader answer what is in flight. */
    private static void pass() throws InterruptedException {
        // idleFor runs every task due within two seconds of the looper clock, but the module
        // answers in real time on its own thread, sleeping 30 ms per search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The sleep gives it real time to reply, and the final idle runs whatever its replies
        // posted.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(KeyEventAccessibilityService keys, int action) {
        // Key code 137 is one of the trigger keys, so the service must report the event as
        // consumed.
        assertTrue(keys.onKeyEvent(new KeyEvent(action, 137)));
        // Idling delivers the BUTTON_STATE broadcast the key sent to the RFID service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setStateStartsAndStopsScanningAndOnceStopsAfterOneTag() throws Exception {
        // Broadcast mode makes each read arrive as a RESULT intent.
        prefs.edit().putString("rfid_method", "broadcast").commit();
        startService(new Intent(Host.app(), RfidService.class).putExtra("device", false));
        module.present(0x40, new byte[]{1, 2, 3, 4, 5});
        pass();
        // Started with device false, the service sends no search even with a type 0x40 tag in the
        // field.
        assertEquals(0, searches());

        setState(true, false);
        // Two results show that the scan repeats rather than stopping after one tag.
        Host.waitFor(() -> broadcasts(RESULT).size() >= 2);
        assertTrue(broadcasts(RESULT).size() >= 2);
        setState(false, false);
        pass();
        int searches = searches();
        pass();
        // An unchanged count across two more seconds shows that the search loop really stopped.
        assertEquals(searches, searches());
        assertEquals(Color.WHITE, ledColor());

        int results = broadcasts(RESULT).size();
        setState(true, true);
        Host.waitFor(() -> broadcasts(RESULT).size() > results);
        pass();
        // With once set, exactly one more result arrives, and none follows in the next two
        // seconds.
        assertEquals(results + 1, broadcasts(RESULT).size());
    }

    @Test
    public void triggerKeysAreConsumedAndSentAsButtonState() throws Exception {
        KeyEventAccessibilityService keys = Robolectric.buildService(KeyEventAccessibilityService.class).create().get();
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 137)));
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 264)));
        // Only the trigger codes are consumed; other keys pass through.
        assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // The two consumed keys are logged and the ignored one is not.
        assertEquals(2, ShadowLog.getLogsForTag("KeyeventAccessibility").stream().filter(log -> log.msg.startsWith("onKeyEvent")).count());
        List<Intent> states = broadcasts("com.dortarix.anysend.BUTTON_STATE");
        assertEquals(2, states.size());
        // The key action travels in the "device" int extra.
        assertEquals(KeyEvent.ACTION_DOWN, states.get(0).getIntExtra("device", -1));
        assertEquals(KeyEvent.ACTION_UP, states.get(1).getIntExtra("device", -1));
    }

    @Test
    public void aHeldTriggerScansInPullModeUntilReleased() throws Exception {
        // Trigger mode "0" scans only while the key is held.
        prefs.edit().putBoolean("rfid_trigger", true).putString("rfid_trigger_mode", "0").commit();
        KeyEventAccessibilityService keys = Robolectric.buildService(KeyEventAccessibilityService.class).create().get();
        startService();
        pass();
        assertEquals(0, searches());
        press(keys, KeyEvent.ACTION_DOWN);
        Host.waitFor(() -> searches() > 2);
        assertTrue(searches() > 2);
        press(keys, KeyEvent.ACTION_UP);
        int searches = searches();
        pass();
        assertEquals(searches, searches());
    }

    @Test
    public void aPressTogglesTheScanInPressMode() throws Exception {
        // Trigger mode "1" toggles the scan on each press.
        prefs.edit().putBoolean("rfid_trigger", true).putString("rfid_trigger_mode", "1").commit();
        KeyEventAccessibilityService keys = Robolectric.buildService(KeyEventAccessibilityService.class).create().get();
        RfidService rfid = startService();
        // With the module silent, a search is never answered, so the count stays at exactly one
        // per started scan.
        module.setSilent(true);
        press(keys, KeyEvent.ACTION_DOWN);
        Host.waitFor(() -> searches() > 0);
        assertEquals(1, searches());
        assertTrue(rfid.isScanning());
        press(keys, KeyEvent.ACTION_DOWN);
        assertFalse(rfid.isScanning());
        press(keys, KeyEvent.ACTION_DOWN);
        Host.waitFor(() -> searches() > 1);
        assertEquals(2, searches());
    }

    @Test
    public void screenOffDisconnectsTheReaderAndScreenOnResumes() throws Exception {
        startService();
        Host.waitFor(() -> searches() > 0);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off sets the LED to dark grey.
        assertEquals(Color.DKGRAY, ledColor());
        pass();
        int searches = searches();
        // "0502" is SetTagTypes; a higher count after screen on shows that reconnecting sends the
        // tag masks again.
        long tagTypes = module.commands.stream().filter(command -> command.startsWith("0502")).count();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(() -> searches() > searches);
        assertTrue(searches() > searches);
        assertTrue(module.commands.stream().filter(command -> command.startsWith("0502")).count() > tagTypes);
    }

    @Test
    public void aServiceOnlyBoundOrWithoutItsPortStopsCleanly() throws Exception {
        // A service that is only bound, never started, must be destroyable.
        Robolectric.buildService(RfidService.class).create().bind().destroy();
        // With the port path missing, the screen-off broadcast and destroy below still must not
        // throw.
        System.setProperty("serialport.path", "/nonexistent/reader");
        startService();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        service = null;
    }

    @Test
    public void nautizX6pPowersTheModuleThroughTheDeviceControlService() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6P");
        List<String> writes = Collections.synchronizedList(new ArrayList<>());
        // Registers this Stub as the binder that bindService returns for the device-control
        // service component.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.techinfo.devicemanager", "com.techinfo.devicemanager.service.DeviceControlService"),
                new IDeviceControlInterface.Stub() {
                    @Override
                    public void writeNode(String path, String value) {
                        writes.add(path + "=" + value);
                    }
                });
        startService();
        Host.waitFor(() -> searches() > 0);
        // Power is cycled through the vendor service: both rails off, then the 5 V and 3.3 V rails
        // on, in that order.
        assertEquals(Arrays.asList("/sys/class/ext_dev/function/ext_dev_5v_enable=0", "/sys/class/ext_dev/function/ext_dev_3v3_enable=0",
                "/sys/class/ext_dev/function/ext_dev_5v_enable=1", "/sys/class/ext_dev/function/ext_dev_3v3_enable=1"), writes);
    }
}
