/*
 * Checks the reader path end to end: RfidService talks over the serial link to the ReaderModule
 * that ReaderTestBase starts for each test. The tests present tags on that module and look at what
 * comes out: RESULT broadcasts, the clipboard, typed text, toasts, tones, the LED colour,
 * notifications and the commands the module recorded. Preferences are committed before
 * startService so the service starts with them. Results are awaited with Host.waitFor and not
 * assumed after a single looper idle.
 */
package com.dortarix.anysend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.dortarix.anysend.activities.SettingsActivity;
import com.dortarix.anysend.helpers.DecodeHelper;
import com.dortarix.anysend.helpers.Twn4;
import com.dortarix.anysend.host.Host;
import com.dortarix.anysend.host.InputInjection;
import com.dortarix.anysend.services.RfidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ReaderTestBase {
    /**
     * Five ID bytes; as hex they read 0102030405, the value most tests expect.
     */
    private static final byte[] ID = {0x01, 0x02, 0x03, 0x04, 0x05};

    /**
     * Counts RESULT broadcasts before presenting the tag and returns the first one sent
     * afterwards, so results from earlier in the same test never match. The pages go to the module
     * for tests that read user data.
     */
    private Intent resultFor(int type, byte[] id, byte[]... pages) throws Exception {
        int before = broadcasts("com.dortarix.anysend.RESULT").size();
        module.present(type, id, pages);
        Host.waitFor(() -> broadcasts("com.dortarix.anysend.RESULT").size() > before);
        return broadcasts("com.dortarix.anysend.RESULT").get(before);
    }

    @Test
    public void settingsShowTheReadersVersionAndUid() throws Exception {
        SettingsActivity settings = launchSettings().get();
        // The uid summary is filled only some time after the screen opens, so the test waits for
        // it before checking both summaries.
        Host.waitFor(() -> settings.findPreference("rfid_uid").getSummary() != null);
        assertEquals(Host.VERSION, settings.findPreference("rfid_version").getSummary());
        // The UID summary is "00" followed by the hex of Host.UID.
        assertEquals("00" + DecodeHelper.bytesToHex(Host.UID), settings.findPreference("rfid_uid").getSummary());
    }

    @Test
    public void tagTypesAreReadFromTheReaderAndSavedToIt() throws Exception {
        // The stored mask enables types 0x40 and 0x45, whose boxes are keyed by the decimal
        // strings "64" and "69".
        prefs.edit().putLong("rfid_tags", DecodeHelper.typemask((byte) 0x40) | DecodeHelper.typemask((byte) 0x45)).commit();
        SettingsActivity settings = launchSettings().get();
        PreferenceScreen tags = (PreferenceScreen) settings.findPreference("rfid_tags");
        Host.waitFor(() -> tags.getPreferenceCount() > 0);
        // Thirteen entries: three action items at indices 0 to 2, then ten type checkboxes from
        // index 3.
        assertEquals(13, tags.getPreferenceCount());
        for (int i = 3; i < tags.getPreferenceCount(); i++) {
            CheckBoxPreference box = (CheckBoxPreference) tags.getPreference(i);
            // Only the two stored types may be checked; the key is the assertion message, so a
            // failure names the box.
            assertEquals(box.getKey(), box.getKey().equals("64") || box.getKey().equals("69"), box.isChecked());
        }
        // Item 2 turns box 64 off. Item 1 then turns box 65 on, and the mask saved below equals
        // the default minus 65's bit, so item 1 sets the boxes to the default.
        click(tags.getPreference(2));
        assertFalse(((CheckBoxPreference) tags.findPreference("64")).isChecked());
        click(tags.getPreference(1));
        assertTrue(((CheckBoxPreference) tags.findPreference("65")).isChecked());
        ((CheckBoxPreference) tags.findPreference("65")).setChecked(false);
        // Item 0 stores the checked boxes as the mask and sends it to the reader. Subtracting
        // typemask(0x41) from the default removes exactly one bit, because box 65 was on after
        // item 1, so that bit is part of the default.
        click(tags.getPreference(0));
        long mask = settings.getResources().getInteger(R.integer.rfid_tags_default) - DecodeHelper.typemask((byte) 0x41);
        assertEquals(mask, prefs.getLong("rfid_tags", 0));
        // The reader gets the mask some time after the preference is stored, hence the wait on the
        // module's LF mask.
        Host.waitFor(() -> module.getLfMask() == mask);
        assertEquals(mask, module.getLfMask());
    }

    @Test
    public void hfTagTypesGoToTheHfMask() {
        // One LF type and one HF type must give exactly these ten bytes, which fixes how the two
        // types are spread over the command's mask fields.
        assertArrayEquals(new byte[]{5, 2, 1, 0, 0, 0, 1, 0, 0, 0},
                Twn4.createSetTagsCommand(new int[]{Twn4.TagType.LFTAG_EM4102, Twn4.TagType.HFTAG_MIFARE}));
    }

    @Test
    public void startPowersTheReaderSendsTheTagTypesAndShowsNotificationAndLed() throws Exception {
        RfidService rfid = startService();
        // The wait ensures the service has reached the reader before the power node and mask are
        // checked.
        Host.waitFor(() -> module.getLfMask() != 0);
        // A "1" in the power node shows the reader was switched on.
        assertEquals("1", new String(Files.readAllBytes(new File(Host.deviceRoot, Host.POWER_NODE).toPath())));
        assertEquals(rfid.getResources().getInteger(R.integer.rfid_tags_default), module.getLfMask());
        // The service runs in the foreground with ic_statusbar as its small icon.
        assertEquals(R.drawable.ic_statusbar, shadowOf(rfid).getLastForegroundNotification().getSmallIcon().getResId());
        // ledColor throws when no LedView was added to the window manager, so the call alone
        // checks that the LED overlay exists.
        ledColor();
    }

    @Test
    public void aTagIsBroadcastWithPrefixSuffixOffsetAndLengthWithToastBeepAndGreenLed() throws Exception {
        // Offset and length cut the hex string: 0102030405 taken from index 2 for 4 characters is
        // 0203, and prefix and suffix then give <0203>.
        prefs.edit().putString("rfid_method", "broadcast").putString("data_prefix", "<").putString("data_suffix", ">")
                .putString("data_offset", "2").putString("data_length", "4").putBoolean("show_scan_toast", true).commit();
        startService();
        Intent result = resultFor(0x40, ID);
        assertEquals("<0203>", result.getStringExtra("string"));
        assertEquals("EM4x02/CASI-RUSCO", result.getStringExtra("type_name"));
        // The toast and the tone are checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        // The scan toast shows the full ID, not the cut one, with the type name on its own line.
        assertEquals("Type: EM4x02/CASI-RUSCO\nID: 0102030405", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // A read tag turns the LED green.
        assertEquals(Color.GREEN, ledColor());
    }

    @Test
    public void aTagGoesToTheClipboard() throws Exception {
        prefs.edit().putString("rfid_method", "clipboard").commit();
        startService();
        module.present(0x40, ID);
        ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        Host.waitFor(clipboard::hasPrimaryClip);
        assertEquals("0102030405", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(shadows = InputInjection.class)
    public void aTagIsTypedAsKeyEventsWithThePermission() throws Exception {
        // Keyboard mode needs INJECT_EVENTS and the InputInjection shadow from @Config; the key
        // events land in the focused EditText.
        prefs.edit().putString("rfid_method", "keyboard").commit();
        shadowOf(Host.app()).grantPermissions("android.permission.INJECT_EVENTS");
        Activity target = Robolectric.setupActivity(Activity.class);
        EditText field = new EditText(target);
        target.setContentView(field);
        field.requestFocus();
        startService();
        module.present(0x40, ID);
        Host.waitFor(() -> field.getText().toString().endsWith("\n"));
        // The trailing newline comes from the data terminator, whose default SettingsTest shows as
        // Enter.
        assertEquals("0102030405\n", field.getText().toString());
    }

    @Test
    public void aTagIsPastedWithThePermission() throws Exception {
        // Paste mode needs INTERACT_ACROSS_USERS and sends the text as the Scan_context extra of a
        // Scancontext broadcast, again ending in a newline.
        prefs.edit().putString("rfid_method", "paste").commit();
        shadowOf(Host.app()).grantPermissions("android.permission.INTERACT_ACROSS_USERS");
        startService();
        module.present(0x40, ID);
        Host.waitFor(() -> !broadcasts("com.iData.Scancontext").isEmpty());
        assertEquals("0102030405\n", broadcasts("com.iData.Scancontext").get(0).getStringExtra("Scan_context"));
    }

    @Test
    public void disabledTypesEmptyIdsAndShortIdsGiveNoTag() throws Exception {
        // min_data_length 12 rejects IDs shorter than 12 hex characters.
        prefs.edit().putString("rfid_method", "broadcast").putString("min_data_length", "12").commit();
        startService();
        Host.waitFor(() -> module.getLfMask() != 0);
        // This is set only after the reader got the default mask, so refusing 0x42 below must come
        // from the service checking the stored mask for each tag.
        prefs.edit().putLong("rfid_tags", DecodeHelper.typemask((byte) 0x40)).commit();
        // Each row is the type, then the ID: a type that is not enabled, an all-zero ID, and a
        // 5-byte ID whose 10 hex characters are below the minimum.
        byte[][] noTags = {{0x42, 1, 2, 3, 4, 5, 6}, {0x40, 0, 0, 0, 0, 0, 0}, {0x40, 1, 2, 3, 4, 5}};
        for (byte[] tag : noTags) {
            module.present(tag[0], java.util.Arrays.copyOfRange(tag, 1, tag.length));
            int seen = searches();
            // Two more search commands after the tag show that the service went back to searching
            // without sending a result.
            Host.waitFor(() -> searches() > seen + 1);
            assertTrue(searches() > seen + 1);
            assertTrue(broadcasts("com.dortarix.anysend.RESULT").isEmpty());
        }
        // Six bytes make 12 hex characters, exactly the minimum, so this tag passes.
        assertEquals("010203040506", resultFor(0x40, new byte[]{1, 2, 3, 4, 5, 6}).getStringExtra("string"));
    }

    @Test
    public void fdxbBitsAreReversedAndTheIdToo() throws Exception {
        // With rfid_lf_reverse set, type 0x45 gets the bits of each byte reversed and the byte
        // order reversed too. 01 02 03 becomes 80 40 C0 byte by byte, then C0 40 80.
        prefs.edit().putString("rfid_method", "broadcast").putBoolean("rfid_lf_reverse", true).commit();
        startService();
        assertEquals("C04080", resultFor(0x45, new byte[]{0x01, 0x02, 0x03}).getStringExtra("string"));
    }

    /**
     * Eight 4-byte pages, with page i filled with byte i, so the hex output shows which pages were
     * read.
     */
    private static byte[][] pages() {
        byte[][] pages = new byte[8][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new byte[]{(byte) i, (byte) i, (byte) i, (byte) i};
        }
        return pages;
    }

    @Test
    public void userDataIsAppendedWithTheSeparator() throws Exception {
        prefs.edit().putString("rfid_method", "broadcast").putBoolean("rfid_userdata_enabled", true)
                .putString("rfid_userdata_block", "1").putString("rfid_userdata_separator", "colon").commit();
        startService();
        Intent result = resultFor(0x41, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, pages());
        // Block 1 comes back as pages 4 to 7, 16 bytes in all, after the 4-byte ID AABBCCDD and a
        // colon.
        assertEquals("AABBCCDD:04040404050505050606060607070707", result.getStringExtra("string"));
    }

    @Test
    public void userDataIsBroadcastAsExtras() throws Exception {
        // With rfid_userdata_broadcast, the block goes out as separate extras and stays out of the
        // string. Empty strings for the length, offset and count settings still let the result
        // through.
        prefs.edit().putString("rfid_method", "broadcast").putBoolean("rfid_userdata_enabled", true)
                .putString("rfid_userdata_block", "1").putBoolean("rfid_userdata_broadcast", true).putString("rfid_userdata_block_count", "")
                .putString("min_data_length", "").putString("max_data_length", "").putString("data_offset", "").putString("data_length", "").commit();
        startService();
        Intent result = resultFor(0x41, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, pages());
        assertEquals("AABBCCDD", result.getStringExtra("string"));
        assertEquals("block", result.getStringExtra("read_type"));
        // read_index is the block number, read_data the raw 16 bytes and read_data_hex their hex.
        assertEquals(1, result.getIntExtra("read_index", -1));
        assertEquals("04040404050505050606060607070707", result.getStringExtra("read_data_hex"));
        assertEquals(16, result.getByteArrayExtra("read_data").length);
    }

    @Test
    public void aFailedOrUnansweredPageReadLeavesTheReaderReadyAndTheNextReadWhole() throws Exception {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        prefs.edit().putString("rfid_method", "broadcast").putBoolean("rfid_userdata_enabled", true)
                .putString("rfid_userdata_block", "1").commit();
        byte[] id = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD};
        // The tag is presented before start with only six of the eight pages, so reads of block 1
        // come back short.
        module.present(0x41, id, java.util.Arrays.copyOf(pages(), 6));
        startService();
        // Waits until command 070106 has been recorded more than once after the short answer.
        Host.waitFor(() -> module.commands.stream().filter("070106"::equals).count() > 1);
        assertTrue(module.commands.stream().filter("070106"::equals).count() > 1);
        byte[][] unanswered = pages();
        // A null page is one the module leaves unanswered.
        unanswered[6] = null;
        module.present(0x41, id, unanswered);
        // Notification 500 appears for the unanswered read.
        Host.waitFor(() -> shadowOf(notifications).getNotification(500) != null);
        module.present(0x41, id, pages());
        // SET_STATE with device=true starts reading again. The first RESULT must hold the whole
        // block, joined with the default dash separator.
        Host.app().sendBroadcast(new Intent("com.dortarix.anysend.SET_STATE").putExtra("device", true));
        Host.waitFor(() -> !broadcasts("com.dortarix.anysend.RESULT").isEmpty());
        assertEquals("AABBCCDD-04040404050505050606060607070707", broadcasts("com.dortarix.anysend.RESULT").get(0).getStringExtra("string"));
    }

    @Test
    public void anUnansweredCommandShowsTheTimeoutUntilTheNextAnswer() throws Exception {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A silent module answers nothing, so the first command goes unanswered.
        module.setSilent(true);
        startService();
        Host.waitFor(() -> shadowOf(notifications).getNotification(500) != null);
        assertTrue(searches() > 0);
        // Notification 500 carries READER TIMEOUT while the reader stays silent.
        assertEquals("READER TIMEOUT", shadowOf(shadowOf(notifications).getNotification(500)).getContentText());
        module.setSilent(false);
        Host.app().sendBroadcast(new Intent("com.dortarix.anysend.SET_STATE").putExtra("device", true));
        // Once the module answers again, the notification is removed.
        Host.waitFor(() -> shadowOf(notifications).getNotification(500) == null);
        assertNull(shadowOf(notifications).getNotification(500));
    }
}
