/*
 * Shared JUnit setup for the Robolectric reader tests: each test gets a fresh ReaderModule from
 * Host.startModule. Teardown destroys any service the test started and then closes that module.
 * The helpers start RfidService through Host, open the settings, fire preference listeners
 * directly, and read the recorded broadcasts, the module's commands and the LED overlay's colour.
 */
package com.dortarix.anysend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.dortarix.anysend.activities.SettingsActivity;
import com.dortarix.anysend.helpers.ViewHelper;
import com.dortarix.anysend.host.Host;
import com.dortarix.anysend.host.ReaderModule;
import com.dortarix.anysend.services.RfidService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

/** The stand-in module on its pty for each test, and what the tests look at. */
public abstract class ReaderTestBase {
    protected ReaderModule module;
    /**
     * The app's default shared preferences; tests commit to them before starting the components
     * that read them.
     */
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    /**
     * Null until startService runs; kept so closeModule can destroy the service.
     */
    protected ServiceController<RfidService> service;

    @Before
    public void startModule() throws Exception {
        module = Host.startModule();
    }

    @After
    public void closeModule() throws Exception {
        // The service is destroyed before the module is closed.
        if (service != null) {
            service.destroy();
        }
        module.close();
    }

    /** Starts RfidService by its manifest action, as the demo client does. */
    protected RfidService startService() throws Exception {
        // The intent names only the action and this package, so it resolves through the manifest's
        // intent filter.
        return startService(new Intent("com.dortarix.anysend.RfidService.START").setPackage(Host.app().getPackageName()));
    }

    protected RfidService startService(Intent intent) throws Exception {
        Host.app().startService(intent);
        // Robolectric only records the start. The record goes to Host.startNextService, and its
        // controller is kept in service for teardown.
        service = Host.startNextService();
        return service.get();
    }

    /** Launches the settings from the manifest's launcher entry. */
    protected ActivityController<SettingsActivity> launchSettings() throws Exception {
        return Host.launchFromLauncher();
    }

    protected static void click(Preference preference) {
        // Calls the click listener directly, without any view; a preference without a listener
        // throws NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    protected List<Intent> broadcasts(String action) {
        // Returns every recorded broadcast with that action, in sending order. The list only grows
        // during a test, so callers index past earlier entries.
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    protected int searches() {
        // Counts the "050010" commands the module has recorded.
        return (int) module.commands.stream().filter(command -> command.equals("050010")).count();
    }

    /** The color of the LED overlay that the service put on the window manager. */
    protected int ledColor() throws Exception {
        WindowManager windowManager = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
        // findFirst().get() throws when no LedView was added, so a missing overlay fails the test.
        ViewHelper.LedView led = (ViewHelper.LedView) ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(view -> view instanceof ViewHelper.LedView).findFirst().get();
        // The colour is read from LedView's private paint field by reflection.
        java.lang.reflect.Field paint = ViewHelper.LedView.class.getDeclaredField("paint");
        paint.setAccessible(true);
        return ((android.graphics.Paint) paint.get(led)).getColor();
    }
}
