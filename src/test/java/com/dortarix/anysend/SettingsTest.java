/*
 * Exercises SettingsActivity as opened from the launcher entry. It covers the toolbar and its
 * menu, the preference tree and list summaries, how exit and back stop the service, and the range
 * check on the beep volume. It also covers export and re-import of the settings file, the
 * accessibility trigger switch, the overlay permission request and the branding views. Changes and
 * clicks go straight to the listeners through change and click, so a listener's return value
 * decides whether a value is accepted.
 */
package com.dortarix.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dortarix.anysend.activities.SettingsActivity;
import com.dortarix.anysend.host.Host;
import com.dortarix.anysend.services.RfidService;
import com.dortarix.configreceiver.ConfigReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ReaderTestBase {
    /**
     * Keys expected at the top level of the preference screen.
     */
    private static final String[] GENERAL = {"rfid_module", "rfid_method", "data_prefix", "data_suffix", "data_offset",
            "data_length", "data_terminator", "rfid_trigger", "rfid_trigger_mode", "rfid_scan_once", "tag_found_beep_volume",
            "rfid_ack_tone", "show_scan_toast", "show_toasts", "show_notification", "auto_start", "draw_overlay",
            "settings_export", "demo", "version"};
    /**
     * Keys expected inside the rfid_module group.
     */
    private static final String[] MODULE = {"rfid_version", "rfid_uid", "rfid_tags", "rfid_userdata_enabled",
            "rfid_userdata_block", "rfid_userdata_block_count", "rfid_userdata_broadcast", "rfid_userdata_separator",
            "rfid_discard_not_scanning", "rfid_lf_reverse", "min_data_length", "max_data_length"};

    private static boolean change(Preference preference, Object value) {
        // Returns the listener's verdict, where true means the value is accepted. Calling the
        // listener directly stores nothing by itself.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** Who started the service since, as Robolectric records the starts (and binds). */
    private static List<String> startedBy() {
        List<String> callers = new ArrayList<>();
        // Each getNextStartedService call removes the record it returns, so this empties the queue
        // and a later call sees only starts made after it.
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            callers.add(intent.getStringExtra("CALLED_BY"));
        }
        return callers;
    }

    private static Toolbar toolbar(SettingsActivity settings) {
        // The toolbar is the first child three parents above the list; a change to the layout
        // nesting breaks this walk.
        return (Toolbar) ((ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
    }

    @Test
    public void settingsOpenWithToolbarEveryPreferenceAndListSummaries() throws Exception {
        SettingsActivity settings = launchSettings().get();
        Toolbar bar = toolbar(settings);
        assertEquals("AnySend Settings", bar.getTitle());
        assertNotNull(bar.getMenu().findItem(R.id.action_exit));
        assertNotNull(bar.getNavigationIcon());
        PreferenceGroup module = (PreferenceGroup) settings.findPreference("rfid_module");
        for (String key : GENERAL) {
            assertNotNull(key, settings.getPreferenceScreen().findPreference(key));
        }
        for (String key : MODULE) {
            assertNotNull(key, module.findPreference(key));
        }
        assertEquals("Broadcast", settings.findPreference("rfid_method").getSummary());
        assertEquals("Enter", settings.findPreference("data_terminator").getSummary());
        assertEquals("Dash", settings.findPreference("rfid_userdata_separator").getSummary());
        ListPreference method = (ListPreference) settings.findPreference("rfid_method");
        assertTrue(change(method, "clipboard"));
        assertEquals("Clipboard", method.getSummary());
    }

    @Test
    public void exitStopsTheServiceForGoodAndBackRestartsIt() throws Exception {
        ActivityController<SettingsActivity> exit = launchSettings();
        toolbar(exit.get()).getMenu().performIdentifierAction(R.id.action_exit, 0);
        assertTrue(exit.get().isFinishing());
        exit.pause().stop().destroy();
        // Destroying the activity stops RfidService, and no start tagged Settings.onDestroy
        // follows, so exit keeps the service off.
        assertEquals(new ComponentName(Host.app(), RfidService.class), shadowOf(Host.app()).getNextStoppedService().getComponent());
        assertFalse(startedBy().contains("Settings.onDestroy"));

        // The earlier startedBy call emptied the old records, so only starts from this second
        // launch are seen below.
        ActivityController<SettingsActivity> back = launchSettings();
        Toolbar bar = toolbar(back.get());
        // Clicks each ImageButton child, which here is the toolbar's navigation button.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(back.get().isFinishing());
        back.pause().stop().destroy();
        assertEquals(new ComponentName(Host.app(), RfidService.class), shadowOf(Host.app()).getNextStoppedService().getComponent());
        // Back also stops the service, but onDestroy then starts it again with CALLED_BY set to
        // Settings.onDestroy.
        assertTrue(startedBy().contains("Settings.onDestroy"));
    }

    @Test
    public void beepVolumeTakesZeroToHundredOnly() throws Exception {
        EditTextPreference volume = (EditTextPreference) launchSettings().get().findPreference("tag_found_beep_volume");
        // The listener accepts 50 but does not store it, so setText stores it for the checks
        // below.
        assertTrue(change(volume, "50"));
        volume.setText("50");
        assertEquals("50", volume.getSummary());
        // 150 is out of range and the empty string is no number: both are refused, and the toast
        // names the 0 to 100 range.
        assertFalse(change(volume, "150"));
        assertFalse(change(volume, ""));
        assertEquals("Value must be between 0 and 100", ShadowToast.getTextOfLatestToast());
        assertEquals("50", volume.getSummary());
        // The summary and the stored value still hold 50 after the refused inputs.
        assertEquals("50", prefs.getString("tag_found_beep_volume", null));
    }

    @Test
    public void exportWritesEveryStoredPreferenceAsTheImportReadsIt() throws Exception {
        // The prefix holds XML special characters, so the round trip shows they are escaped and
        // read back. The long value checks that its type survives.
        prefs.edit().putString("data_prefix", "<ID&>").putBoolean("auto_start", true).putLong("rfid_tags", 3).commit();
        SettingsActivity settings = launchSettings().get();
        click(settings.findPreference("settings_export"));
        // Export writes anysend.xml into the app's external files directory.
        File file = new File(settings.getExternalFilesDir(null), "anysend.xml");
        assertTrue(file.exists());
        prefs.edit().clear().commit();
        ConfigReceiver.importSettings(Host.app(), file);
        assertEquals("<ID&>", prefs.getString("data_prefix", null));
        // rfid_method is never set by this test, yet it comes back after the clear, so the file
        // holds it as well.
        assertEquals("broadcast", prefs.getString("rfid_method", null));
        assertTrue(prefs.getBoolean("auto_start", false));
        assertEquals(3, prefs.getLong("rfid_tags", 0));
    }

    @Test
    public void triggerItemSwitchesTheKeyServiceOrOpensAccessibilitySettings() throws Exception {
        Preference trigger = launchSettings().get().findPreference("rfid_trigger");
        change(trigger, true);
        // Without WRITE_SECURE_SETTINGS, turning the trigger on opens the system accessibility
        // settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());

        shadowOf(Host.app()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        String service = "com.dortarix.anysend/.services.KeyEventAccessibilityService";
        // With the permission, the component is written into ENABLED_ACCESSIBILITY_SERVICES as the
        // only entry, and turning the trigger off removes it.
        change(trigger, true);
        String enabled = Settings.Secure.getString(Host.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        assertEquals(service, enabled);
        assertTrue(SettingsActivity.isAccessibilityEnabled(Host.app()));
        change(trigger, false);
        assertFalse(SettingsActivity.isAccessibilityEnabled(Host.app()));
    }

    @Test
    public void overlayItemAsksForThePermissionAndToastsTheResult() throws Exception {
        SettingsActivity settings = launchSettings().get();
        click(settings.findPreference("draw_overlay"));
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // The permission is granted before the result comes back, so the toast reports it as
        // granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brandingShowsTheShippedTextAndHidesTheRest() throws Exception {
        SettingsActivity settings = launchSettings().get();
        // Idles the main looper so the work posted during launch has run before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the body text is shown; the image and the subtitle are hidden.
        assertEquals("Rugged handheld RFID reader service", ((android.widget.TextView) settings.findViewById(R.id.textBody)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.textBody).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.textSub).getVisibility());
    }
}
