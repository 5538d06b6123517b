/*
 * The host's part of a run under Robolectric, which stands in for Android here: it puts the
 * stand-in reader module on its pty, points SerialPort and the device manager at this machine,
 * creates and starts the services that the app starts (Robolectric only records the intents),
 * registers their binders for bindService, and launches activities from the manifest.
 */
package com.dortarix.anysend.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    public static final String POWER_NODE = "/sys/class/peijian_dev/function/PeijianPowerEn";
    public static final String VERSION = "TWN4/B1.64/CCL4.08/PRS1.04";
    public static final byte[] UID = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
    public static File deviceRoot;

    /** The stand-in module on its pty, with SerialPort and the device manager pointed here. */
    public static ReaderModule startModule() throws Exception {
        ReaderModule module = new ReaderModule(VERSION, UID);
        System.setProperty("serialport.path", module.appPort);
        deviceRoot = Files.createTempDirectory("device").toFile();
        new File(deviceRoot, POWER_NODE).getParentFile().mkdirs();
        System.setProperty("devicemanager.root", deviceRoot.getPath());
        return module;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and starts the service of the next intent the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> startNextService() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        Class<T> type = (Class<T>) Class.forName(info.serviceInfo.name);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), type), controller.get().onBind(intent));
        return controller;
    }

    /** Launches an activity the way the launcher or another component would, by its intent. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (shadowOf(app()).peekNextStartedService() != null) {
            startNextService();
        }
        return controller.start().postCreate(null).resume().visible();
    }

    /** Launches the activity of the manifest's launcher entry, as the launcher would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launchFromLauncher() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch((Class<T>) Class.forName(launcher.getComponent().getClassName()), launcher);
    }

    /** Runs the main looper until the condition holds, while the reader answers in real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
