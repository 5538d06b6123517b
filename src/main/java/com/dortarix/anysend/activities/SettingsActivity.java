/*
 * Hosts the settings screen of the RFID reader app and keeps it in step with the reader held by
 * RfidService. onCreate starts the service, builds the preference tree and wires listeners, and
 * onStart binds to it. Once bound, the activity waits for any scan to stop, registers itself as
 * the reader's serial data receiver and runs a queue of SettingsCommand entries one at a time.
 * Each reply fills in a summary or a list, and each arriving reply starts the next command.
 * Changes made on screen go to the reader and to the default shared preferences. onDestroy stops
 * the service and starts it again unless the exit menu item was used.
 */
package com.dortarix.anysend.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.dortarix.anysend.BuildConfig;
import com.dortarix.anysend.R;
import com.dortarix.anysend.helpers.DecodeHelper;
import com.dortarix.anysend.helpers.Helper;
import com.dortarix.anysend.helpers.Twn4;
import com.dortarix.anysend.interfaces.SerialDataReceiver;
import com.dortarix.anysend.reader.RfidReader;
import com.dortarix.anysend.services.KeyEventAccessibilityService;
import com.dortarix.anysend.services.RfidService;
import com.dortarix.configreceiver.ConfigReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Preference activity that also receives raw reader replies through SerialDataReceiver; replies
 * are matched to queued commands purely by arrival order, so the reader must answer each command
 * with exactly one onDataReceived call.
 */
@SuppressLint("ExportedPreferenceActivity")
public class SettingsActivity extends PreferenceActivity implements SerialDataReceiver {
    /**
     * All lie in the LFTAG_EM4102 to LFTAG_DEISTER range that the tag-type reply fills.
     */
    public static final int[] SUPPORTED_TAGS = {
            Twn4.TagType.LFTAG_EM4102, Twn4.TagType.LFTAG_HITAG1S, Twn4.TagType.LFTAG_HITAG2, Twn4.TagType.LFTAG_EM4150,
            Twn4.TagType.LFTAG_ISOFDX, Twn4.TagType.LFTAG_TIRIS, Twn4.TagType.LFTAG_AWID, Twn4.TagType.LFTAG_PYRAMID,
            Twn4.TagType.LFTAG_KERI, Twn4.TagType.LFTAG_DEISTER
    };

    private static final String TAG = "serial_port_settings";
    Logger logger = XLog.tag(TAG).build();
    boolean mBound = false;
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469; // just some number
    /**
     * The two request codes must differ, because onActivityResult tells the overlay flow and the
     * accessibility flow apart only by this value.
     */
    public static int ACTION_KEYEVEN_SERVICE_REQUEST_CODE = 5470; // just some number

    /**
     * Index into mSettingsCommands of the command whose reply is awaited; reset to 0 by
     * sendSettingsCommands and advanced by onDataReceived.
     */
    private int command;
    private ArrayList<SettingsCommand> mSettingsCommands;
    private RfidService mService;
    /**
     * Keyed by tag type number; holds whether the reader reported that type as enabled. A type
     * never put here reads as false when the checkboxes are built.
     */
    private SparseBooleanArray tagSettingsList = new SparseBooleanArray();
    /**
     * Set to false only by the exit menu item, so onDestroy then leaves the service stopped
     * instead of restarting it.
     */
    private boolean startOnExit = true;

    /**
     * Adds a toolbar above the preference list, because a PreferenceActivity has no action bar of
     * its own here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Climbs three parents from the list view to reach the LinearLayout that wraps the whole
        // content, so the toolbar lands above the list rather than inside it; the cast fails if
        // that layout nesting changes.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        bar.setTitle(getString(R.string.title_activity_settings));
        bar.inflateMenu(R.menu.menu_settings);
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu clicks are routed to onOptionsItemSelected so the exit item behaves the
                // same from the toolbar as from a normal options menu.
                return SettingsActivity.this.onOptionsItemSelected(item);
            }
        });
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon just finishes the activity, leaving startOnExit true so
                // onDestroy restarts the service.
                SettingsActivity.this.finish();
            }
        });
    }

    /**
     * Builds the preference tree and wires listeners; reader values are not read here but after
     * the service binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, RfidService.class);
        intent.putExtra("device",false);
        intent.putExtra("CALLED_BY","Settings.onCreate");
        logger.i("onCreate: starting service...");
        // Starting the service, not just binding to it, keeps it running after onStop unbinds;
        // onDestroy later stops and restarts it.
        startService(intent);


        addPreferencesFromResource(R.xml.pref_general);
        // pref_general must be loaded first, since it supplies the rfid_module screen that
        // pref_module is moved into.
        addPreferencesFromResource(R.xml.pref_module,
                (PreferenceScreen) getPreferenceScreen().findPreference("rfid_module"));
        // bindPreferenceSummaryToValue returns at once on null, so keys missing from the inflated
        // resources are skipped quietly.
        bindPreferenceSummaryToValue(this.findPreference("rfid_method"));
        bindPreferenceSummaryToValue(this.findPreference("scanner_method"));
        bindPreferenceSummaryToValue(findPreference("data_terminator"));
        bindPreferenceSummaryToValue(findPreference("rfid_uhf_tag_separator"));
        bindPreferenceSummaryToValue(findPreference("tag_found_beep_volume"));
        bindPreferenceSummaryToValue(findPreference("rfid_trigger_mode"));

        Preference antennapower = findPreference("rfid_uhf_ant_power");
        // The antenna power row is wired only when the resources contain it; sendCommand applies
        // the same check before queuing the power commands.
        if(antennapower != null){
            antennapower.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String newValString =  (String) newValue;
                    logger.i("set ant value to "+newValString);
                    pref.setSummary("Read/Write power: "+newValue);

                    // The frame is byte 0x50 followed by the bytes of the value text; a value of
                    // "2700" gives five bytes: 0x50 and then the four digit characters. The queued
                    // runner in sendCommand builds the same frame.
                    byte[] val = newValString.getBytes();
                    byte[] command = new byte[val.length+1];
                    command[0] = 0x50;
                    System.arraycopy(val,0,command,1,val.length);
                    try {
                        mService.getReader().writeRaw(command);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }



        // This replaces the summary listener set a few lines above for the same key, so an
        // accepted value has to call that listener by hand to keep the summary current.
        findPreference("tag_found_beep_volume").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Non-numeric input and values outside 0 to 100 inclusive are rejected and not
                // saved.
                final int number = Helper.parseInt(newValue.toString(), -1);
                if (number >= 0 && number <= 100) {
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, newValue);
                    return true;
                } else {
                    Toast.makeText(SettingsActivity.this, "Value must be between 0 and 100", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
        // Summary reads as "v", the version name, a dash and the git hash taken from BuildConfig.
        findPreference("version").setSummary(String.format("v%s-%s", BuildConfig.VERSION_NAME, BuildConfig.GIT_HASH));
        // Overlay permission can only be managed from API 23 (M) upward, so on older systems the
        // row stays disabled with an explanation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findPreference("draw_overlay").setEnabled(false);
            findPreference("draw_overlay").setSummary(R.string.draw_overlay_pre_m);
        } else {
            findPreference("draw_overlay").setEnabled(true);
            findPreference("draw_overlay").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    checkPermission();
                    return true;
                }
            });
        }

        findPreference("show_notification").setDefaultValue(true);

        // The accessibility state is read once here; the ON or OFF text appended to both summaries
        // is not refreshed later, although onActivityResult does update the checked state.
        boolean enabled = isAccessibilityEnabled(this);
        CheckBoxPreference mCheckBoxPreference = (CheckBoxPreference) findPreference("rfid_trigger");
        mCheckBoxPreference.setChecked(enabled);
        mCheckBoxPreference.setSummaryOn(mCheckBoxPreference.getSummaryOn()+"\n(Service is "+(enabled ? "ON":"OFF")+")");
        mCheckBoxPreference.setSummaryOff(mCheckBoxPreference.getSummaryOff()+"\n(Service is "+(enabled ? "ON":"OFF")+")");
        findPreference("rfid_trigger").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (boolean)newValue;
                // Enabling or disabling the trigger service is handed to Helper; returning true
                // lets the checkbox keep the new value.
                Helper.setTriggerServiceEnable(SettingsActivity.this,value);
                return true;
            }
        });

        Preference exportPref = findPreference("settings_export");
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Writes to anysend.xml in the app's external files folder, overwriting the same
                // file name on every export.
                File settingsFile = new File(getExternalFilesDir(null),"anysend.xml");
                boolean exported = ConfigReceiver.exportSettings(settingsFile,getPreferenceManager().getSharedPreferences(),getPreferenceScreen());
                // Asks the media scanner to index the file, whether or not the export worked, so
                // it can show up for tools that browse media storage.
                scanFile(SettingsActivity.this,settingsFile);
                Toast.makeText(SettingsActivity.this, (exported ? "Exported to " : "Export failed: ")+settingsFile.getPath(),Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Preference demoPref = findPreference("demo");
        demoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this,DemoActivity.class);
                startActivity(intent);
                return true;
            }
        });

    }

    /**
     * Binding here, with auto create, triggers onServiceConnected, which runs the whole command
     * queue again each time the activity comes back to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, RfidService.class);
        intent.putExtra("CALLED_BY","Settings.onStart");
        logger.i("onStart: connecting to service...");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The result code is ignored; for both request codes the real system state is checked again,
     * since the user may change the setting without returning a positive result.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.grant_permission_failed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.grant_permission_success, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == ACTION_KEYEVEN_SERVICE_REQUEST_CODE) {
            //在activity-->onActivityResult方法中处理，保存用户点击的结果
            if (isAccessibilityEnabled(this)) {
                Toast.makeText(this, R.string.grant_permission_success, Toast.LENGTH_SHORT).show();
                CheckBoxPreference mCheckBoxPreference = (CheckBoxPreference) findPreference("rfid_trigger");
                // Keeps the trigger checkbox in line with whether the accessibility service is
                // actually on after the user left the system screen.
                mCheckBoxPreference.setChecked(true);
            } else {
                Toast.makeText(this, R.string.grant_permission_failed, Toast.LENGTH_SHORT).show();
                CheckBoxPreference mCheckBoxPreference = (CheckBoxPreference) findPreference("rfid_trigger");
                mCheckBoxPreference.setChecked(false);
            }
        }
    }

    /**
     * Rebuilds the rfid_tags screen from tagSettingsList: a save row, an enable all row, a disable
     * all row, then one checkbox per SUPPORTED_TAGS entry. It runs on the UI thread after the
     * tag-type reply has filled tagSettingsList.
     */
    private void createTagSettings() {
        final PreferenceScreen tagSettings = (PreferenceScreen) findPreference("rfid_tags");
        // The screen stays disabled while its children are removed and added again, and is enabled
        // at the end.
        tagSettings.setEnabled(false);
        tagSettings.removeAll();
        Preference tagSettingsHeader = new Preference(SettingsActivity.this);
        tagSettingsHeader.setTitle(R.string.tag_settings_save_title);
        tagSettingsHeader.setSummary(R.string.tag_settings_save_summary);
        tagSettingsHeader.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts from zero and ORs in the mask of every checked type, so unchecked types
                // end up cleared in the saved value.
                long value = 0;

                for (int i = 0; i < tagSettings.getPreferenceCount(); i++) {
                    // The type check skips the three action rows, which are plain Preference
                    // objects rather than checkboxes.
                    if (CheckBoxPreference.class.isInstance(tagSettings.getPreference(i))) {
                        CheckBoxPreference pref = (CheckBoxPreference) tagSettings.getPreference(i);
                        if (pref.isChecked()) {
                            // The checkbox key is the tag type number as text, set in the loop
                            // below, so it parses back to the type here.
                            value |= DecodeHelper.typemask(Integer.valueOf(pref.getKey()).byteValue());
                        }
                    }
                }
                SharedPreferences sharedPrefernce = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor spe = sharedPrefernce.edit();
                spe.putLong("rfid_tags", value);
                // commit writes synchronously, so the saved value is on disk before the reader is
                // told to use it.
                spe.commit();
                mService.getReader().setTagTypesEnabled(value);
                return true;
            }
        });
        tagSettings.addPreference(tagSettingsHeader);

        // Preference that checks all tag type checkboxes
        Preference tagSettingsEnableAll = new Preference(SettingsActivity.this);
        tagSettingsEnableAll.setTitle(R.string.tag_settings_enable_all_title);
        tagSettingsEnableAll.setSummary(R.string.tag_settings_enable_all_summary);
        tagSettingsEnableAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                for (int i = 0; i < tagSettings.getPreferenceCount(); i++) {
                    if (CheckBoxPreference.class.isInstance(tagSettings.getPreference(i))) {
                        ((CheckBoxPreference) tagSettings.getPreference(i)).setChecked(true);
                    }
                }
                return true;
            }
        });
        tagSettings.addPreference(tagSettingsEnableAll);

        Preference tagSettingsDisableAll = new Preference(SettingsActivity.this);
        tagSettingsDisableAll.setTitle(R.string.tag_settings_disable_all_title);
        tagSettingsDisableAll.setSummary(R.string.tag_settings_disable_all_summary);
        tagSettingsDisableAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                for (int i = 0; i < tagSettings.getPreferenceCount(); i++) {
                    if (CheckBoxPreference.class.isInstance(tagSettings.getPreference(i))) {
                        ((CheckBoxPreference) tagSettings.getPreference(i)).setChecked(false);
                    }
                }
                return true;
            }
        });
        // The action rows are added before the checkboxes, so they sit at the top of the screen.
        tagSettings.addPreference(tagSettingsDisableAll);

        for (int tag : SUPPORTED_TAGS) {
            CheckBoxPreference tempCheckBox = new CheckBoxPreference(SettingsActivity.this);
            tempCheckBox.setTitle(Twn4.TagType.namedMap.get(tag));
            tempCheckBox.setKey(String.valueOf(tag));
            tempCheckBox.setSummary("ID: 0x" + DecodeHelper.bytesToHex((byte) tag));
            // Reads the state decoded from the last tag-type reply; a type absent from the list
            // starts unchecked.
            tempCheckBox.setChecked(tagSettingsList.get(tag));
            // Checkbox state is not persisted per tag; the only stored form is the combined mask
            // saved by the save row under rfid_tags.
            tempCheckBox.setPersistent(false);
            tagSettings.addPreference(tempCheckBox);
        }
        tagSettings.setEnabled(true);
    }
    /**
     * Builds a new command list on each bind and starts it. Version and UID are always queued; the
     * rest depend on which preferences the inflated resources hold. With only rfid_uhf_ant_power
     * present the list is set power, get power, version, UID.
     */
    private void sendCommand(){
        // Later blocks insert at index 0, so blocks added later run earlier. With every preference
        // present, the final order is: set x6 tag types, get tag types, get output format, get tag
        // types for rfid_tags, set antenna power, get antenna power, then get version and get UID.
        ArrayList<SettingsCommand> mSettingsCommands = new ArrayList<>();
        mSettingsCommands.add(new SettingsCommand(RfidReader.COMMAND_GET_VERSION,new SettingsCommand.ResultCallback() {
            @Override
            public void onResult(byte[] data, int length) {
                // The version reply is decoded in the reader's callback thread, but the summary is
                // set on the UI thread.
                final String version = DecodeHelper.convertVersionString(mService.getReader().decodePayload(data));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findPreference("rfid_version").setSummary(version);
                    }
                });
            }
        }));

        mSettingsCommands.add(new SettingsCommand(RfidReader.COMMAND_GET_UUID,new SettingsCommand.ResultCallback() {
            @Override
            public void onResult(byte[] data, int length) {
                final String uid = DecodeHelper.bytesToHex(mService.getReader().decodePayload(data));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findPreference("rfid_uid").setSummary(uid);
                    }
                });
            }
        }));
        Preference tempPreference = findPreference("rfid_uhf_ant_power");
        if(tempPreference!=null){
            // A runner with a null callback still waits for one reply before the queue moves on;
            // the reply is just dropped.
            mSettingsCommands.add(0,new SettingsCommand(new SettingsCommand.CommandRunner() {
                @Override
                public void runCommand(RfidReader reader) {
                    // Sends the stored antenna power again, or "2700" when nothing is stored,
                    // before the following command reads it back.
                    String val =  PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .getString("rfid_uhf_ant_power","2700");
                    byte[] val2 = val.getBytes();
                    byte[] command = new byte[val2.length+1];
                    command[0] = 0x50;
                    System.arraycopy(val2,0,command,1,val2.length);
                    try {
                        reader.writeRaw(command);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            },null));

            // Index 1 places the read right after the write just inserted at index 0.
            mSettingsCommands.add(1,new SettingsCommand(new SettingsCommand.CommandRunner() {
                @Override
                public void runCommand(RfidReader reader){
                    byte[] getAntPower = new byte[1];
                    getAntPower[0] = 0x51;
                    try {
                        reader.writeRaw(getAntPower);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, new SettingsCommand.ResultCallback() {
                @Override
                public void onResult(byte[] data, int length) {
                    // The reply is taken as text and cut at the first slash, so "2700/2700"
                    // becomes "2700", which is then selected in the list and shown in the summary.
                    String antValue =  new String(data);
                    if(antValue.contains("/")){
                        antValue = antValue.substring(0,antValue.indexOf("/"));
                    }
                    Log.i(TAG, "onResult: getAntPower = "+ antValue);
                    final String power = antValue;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListPreference mListPreference = (ListPreference) findPreference("rfid_uhf_ant_power");
                            mListPreference.setValue(power);
                            mListPreference.setSummary("Read/Write power: "+power);
                        }
                    });
                }
            }));
        }


        tempPreference = findPreference("rfid_tags");
        if(tempPreference != null) {
            // Inserted at index 0, this runs ahead of the antenna power commands queued above.
            mSettingsCommands.add(0,new SettingsCommand(RfidReader.COMMAND_GET_TAG_TYPES_ENABLED,new SettingsCommand.ResultCallback() {
                @Override
                public void onResult(byte[] data, int length) {
                    byte[] decodedPayload = mService.getReader().decodePayload(data);
                    // The decoded payload is reversed before it is turned into hex, so the hex
                    // text reads from the last byte to the first.
                    String payloadString = DecodeHelper.bytesToHex(reverse(decodedPayload));
                    // The length check is on the raw reply, before decoding; any other length
                    // leaves tagSettingsList and the tag screen as they were and shows an error
                    // toast.
                    if (data.length == 18) {
                        logger.d("GetTagTypes using " + payloadString);
                        tagSettingsList.clear();
                        // Characters 8 to 15 of the hex text are parsed as one base 16 number; for
                        // example "0000000F" gives 15, and a type whose mask is 4 then counts as
                        // on because 15 AND 4 equals 4.
                        String range = payloadString.substring(8, 16);
                        logger.d("GetTagTypes for LF Tags using " + range);
                        long currentValue = Long.parseLong(range, 16);
                        logger.i("GetTagTypes current value is " + currentValue);
                        // Fills a flag for every LF type, a range that covers every entry of
                        // SUPPORTED_TAGS. A type counts as on only when all bits of its mask are
                        // set.
                        for (int tagType = Twn4.TagType.LFTAG_EM4102; tagType <= Twn4.TagType.LFTAG_DEISTER; tagType++) {
                            logger.i("GetTagTypes: type: " + Twn4.TagType.namedMap.get(tagType) + ", mask: " + DecodeHelper.typemask((byte) tagType) + ", value: " + currentValue + ", on: " + ((currentValue & DecodeHelper.typemask((byte) tagType)) == DecodeHelper.typemask((byte) tagType)));
                            tagSettingsList.put(tagType,(currentValue & DecodeHelper.typemask((byte) tagType)) == (DecodeHelper.typemask((byte) tagType)));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tag screen is rebuilt on the UI thread only after
                                // tagSettingsList holds the new flags.
                                createTagSettings();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, "Invalid data for GetTagTypes! There has been an error communicating with the reader", Toast.LENGTH_LONG).show();
                            }
                        });
                        logger.w("onDataReceived: invalid data for GetTagTypes. Received " + payloadString);
                    }
                }
            }));
        }

        tempPreference = findPreference("rfid_tags_x6");
        if(tempPreference != null) {
            // Inserted last at index 0, the stored mask is written to the reader before any other
            // queued command runs.
            mSettingsCommands.add(0,new SettingsCommand(new SettingsCommand.CommandRunner() {
                @Override
                public void runCommand(RfidReader reader) {
                    // Falls back to the rfid_tags_default resource when no mask has been saved
                    // yet.
                    reader.setTagTypesEnabled(PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .getLong("rfid_tags",getResources().getInteger(R.integer.rfid_tags_default)));
                }
            },null));

            // Reads the mask back right after it is set, so the list shows what the reader
            // actually holds.
            mSettingsCommands.add(1,new SettingsCommand(RfidReader.COMMAND_GET_TAG_TYPES_ENABLED,new SettingsCommand.ResultCallback() {
                @Override
                public void onResult(byte[] data, final int length) {
                    final String val = DecodeHelper.bytesToHex(mService.getReader().decodePayload(data));
                    Log.i(TAG, "onResult: COMMAND_GET_TAG_TYPES_ENABLED = "+ val);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListPreference tagList = (ListPreference) findPreference("rfid_tags_x6");
                            // Entries and values pair by index; picking "FDX-B and HDX" stores
                            // "06", which is later parsed as base 16 to the number 6.
                            CharSequence[] entries = new CharSequence[8];
                            entries[0] = "None";
                            entries[1] = "FDX-B";
                            entries[2] = "HDX";
                            entries[3] = "FDX-B and HDX";
                            entries[4] = "H4002";
                            entries[5] = "FDX-B and H4002";
                            entries[6] = "HDX and H4002";
                            entries[7] = "FDX-B, HDX and H4002";
                            tagList.setEntries(entries);
                            CharSequence[] values = new CharSequence[8];
                            values[0] = "00";
                            values[1] = "02";
                            values[2] = "04";
                            values[3] = "06";
                            values[4] = "08";
                            values[5] = "0A";
                            values[6] = "0C";
                            values[7] = "0E";
                            tagList.setEntryValues(values);
                            // Upper case makes the reply match entry values such as "0A"; a reply
                            // that matches none of the eight values leaves no row selected.
                            tagList.setValue(val.toUpperCase());
                            tagList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object o) {
                                    String val2 = String.valueOf(o);
                                    Log.i(TAG, "onChange: COMMAND_SET_TAG_TYPES_ENABLED = "+ val2);
                                    // The chosen hex value goes both to the reader and to
                                    // rfid_tags, so the runner that sets the mask at the next bind
                                    // sends the same value.
                                    mService.getReader().setTagTypesEnabled(Long.parseLong(val2,16));
                                    PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext())
                                            .edit()
                                            .putLong("rfid_tags",Long.parseLong(val2,16))
                                            .apply();
                                    return true;
                                }
                            });
                            tagList.setEnabled(true);
                        }
                    });
                }
            }));

            // The output format reply is only logged; nothing on screen depends on it.
            mSettingsCommands.add(2,new SettingsCommand(RfidReader.COMMAND_GET_OUTPUT_FORMAT,new SettingsCommand.ResultCallback() {
                @Override
                public void onResult(byte[] data, int length) {
                    final String outputFormat = DecodeHelper.bytesToHex(mService.getReader().decodePayload(data));
                    Log.i(TAG, "onResult: COMMAND_GET_OUTPUT_FORMAT = "+ outputFormat);
                }
            }));

        }

        // Starts the chain with the first entry; later entries are sent one by one from
        // onDataReceived.
        sendSettingsCommands(mSettingsCommands);

    }

    /**
     * Stores the list and resets the index before sending, so the first reply is matched to entry
     * 0.
     */
    private void sendSettingsCommands(ArrayList<SettingsCommand> settingsCommands) {
        mSettingsCommands = settingsCommands;
        command = 0;
        runSettingsCommand(command);
    }
    /**
     * Entries built with a runner carry a command code of 0, so the runner is checked first; only
     * entries without one send their code through the reader's sendCommand.
     */
    private void runSettingsCommand(int index) {
        SettingsCommand currentCommand = mSettingsCommands.get(index);
        if (currentCommand.getCommandRunner() == null) {
            mService.getReader().sendCommand(currentCommand.getCommand());
        } else {
            currentCommand.getCommandRunner().runCommand(mService.getReader());
        }
    }

    /**
     * Hands the reply to the callback of the current entry, if it has one, then moves the index on
     * and starts the next entry. A reply that comes after the last entry is only logged, and the
     * index stays past the end.
     */
    @Override
    public void onDataReceived(byte[] data, int length) {
        if(mSettingsCommands.size() > command){
            if (mSettingsCommands.get(command).getCallback() != null) {
                mSettingsCommands.get(command).getCallback().onResult(data, length);
            }

            command++;
            if (mSettingsCommands.size() > command) {
                runSettingsCommand(command);
            } else {
                Log.i(TAG, "onDataReceived: Done will all SettingsCommands");
            }
        }else{
            Log.w(TAG, "onDataReceived: without a valid command to return at index "+command);
        }
    }

    /**
     * Returns a new array in reverse order and leaves the input untouched; for example {1, 2, 3}
     * gives {3, 2, 1}.
     */
    private byte[] reverse(byte[] payload){
        byte[] decodedPayload = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            decodedPayload[i] = payload[payload.length - 1 - i];
        }
        return decodedPayload;
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Stores the service, then polls every 400 ms, asking it to stop scanning, until it
        // reports it is idle, so scan traffic does not arrive as replies to settings commands.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            RfidService.LocalBinder binder = (RfidService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            while(mService.isScanning()){
                mService.stopScan();
                SystemClock.sleep(400);
                Log.i(TAG, "onServiceConnected: waiting for scanner to stop");
            }
            // The receiver has to be registered before sendCommand, or the first reply would reach
            // no one and the chain would stall.
            mService.getReader().addSerialDataReceiver(SettingsActivity.this);
            sendCommand();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
        }
    };

    /**
     * The receiver is removed before unbinding, so replies that come later no longer reach this
     * activity or advance its queue.
     */
    @Override
    protected void onStop() {
        mService.getReader().removeSerialDataReceiver(this);
        unbindService(mConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_toasts", false)){
            Toast.makeText(this,R.string.restart_service,Toast.LENGTH_SHORT).show();
        }
        // The service is stopped first and then started again with a fresh intent, so it comes
        // back up with the settings just saved.
        stopService(new Intent(SettingsActivity.this, RfidService.class));
        logger.v("onDestroy: startOnExit="+startOnExit);
        if(startOnExit){
            Intent intent = new Intent(this, RfidService.class);
            intent.putExtra("CALLED_BY","Settings.onDestroy");
            startService(intent);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing startOnExit before finish is what keeps onDestroy from restarting the service.
        if (id == R.id.action_exit) {
            startOnExit = false;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add preferences from a PreferenceScreen into a PreferenceGroup
     * @param preferencesResId The resource ID of the PreferenceScreen of Preferences that will be added.
     * @param preferenceGroup The PreferenceGroup the Preferences will be added to.
     */
    private void addPreferencesFromResource(int preferencesResId, PreferenceGroup preferenceGroup) {
        // Inflates the resource into the root screen, then moves each new entry into the given
        // group.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        int initialCount = preferenceScreen.getPreferenceCount();
        addPreferencesFromResource(preferencesResId);
        // New entries are appended after the old ones, so the next one to move is always at
        // initialCount; for example with 5 old and 3 new entries, index 5 is moved three times.
        while (preferenceScreen.getPreferenceCount() > initialCount) {
            Preference preference = preferenceScreen.getPreference(initialCount);
            preferenceScreen.removePreference(preference);
            preferenceGroup.addPreference(preference);
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        // Shared by every bound preference. It turns the raw value into the text shown as the
        // summary and always accepts the change.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A list value is shown as its entry label; a value not found among the entries
                // gives null, which leaves the summary as it was.
                int index = listPreference.findIndexOfValue(stringValue);
                if(index >=0){
                    stringValue = (String) listPreference.getEntries()[index];
                }else{
                    stringValue = null;
                }


            } else if (preference instanceof RingtonePreference){
                // An empty ringtone value is shown as the silent text; a URI that resolves to no
                // ringtone clears the summary.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                    stringValue = null;
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone != null) {
                        stringValue = ringtone.getTitle(preference.getContext());
                    } else {
                    preference.setSummary(null);
                        stringValue = null;
                    }
                }


            }
            if(stringValue != null){
                // Multi-line text is cut at the first line break, so a label such as
                // "Short\nLonger help" shows as "Short".
                if(stringValue.contains("\n") && stringValue.length() > 1){
                    stringValue = stringValue.substring(0,stringValue.indexOf("\n"));
                }
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Wires the shared listener and runs it once with the stored string, or "" when nothing is
        // stored, so the summary is right as soon as the screen opens.
        if(preference == null){
            return;
        }
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Does nothing below API 23 (M); otherwise opens the system overlay screen for this package,
     * with the outcome handled by onActivityResult, or says the permission is already granted.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            } else {
                Toast.makeText(this, R.string.draw_overlay_already_set, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks whether the KeyEvent accessibility service is enabled
     */
    public static boolean isAccessibilityEnabled(Context context) {
        // Compares against this app's KeyEventAccessibilityService component.
        ComponentName expectedComponentName = new ComponentName(context, KeyEventAccessibilityService.class);

        // A null setting means no accessibility services are enabled.
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        // The system setting is a colon-separated list of flattened component names; for example
        // "a/.One:b/.Two" is checked as "a/.One" and then "b/.Two".
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            // Entries that cannot be parsed give null and are skipped rather than failing the
            // check.
            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }

    /**
     * A null MIME type makes the scanner infer the type from the file extension; the client
     * callbacks are left empty, so completion is not observed.
     */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{null}, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {

            }

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
    }

    /**
     * One step of the settings queue: either a command code sent through the reader, or a runner
     * that talks to the reader directly, plus an optional callback for the single reply the step
     * waits for.
     */
    public static class SettingsCommand {
        private int command;
        private CommandRunner commandRunner;
        private ResultCallback callback;

        /**
         * Leaves command at 0; runSettingsCommand uses the runner whenever it is non-null, so the
         * code is then ignored.
         */
        public SettingsCommand(CommandRunner commandRunner,ResultCallback callback){
            this.commandRunner=commandRunner;
            this.callback=callback;
        }

        /**
         * Leaves the runner null, which makes runSettingsCommand send the code through the
         * reader's sendCommand.
         */
        public SettingsCommand(int command, ResultCallback callback) {
            this.command = command;
            this.callback = callback;
        }
        public int getCommand(){
            return command;
        }

        public CommandRunner getCommandRunner() {
            return commandRunner;
        }
        public ResultCallback getCallback(){
            return callback;
        }

        /**
         * Called on the thread that delivers reader data, so anything that touches views must go
         * through runOnUiThread, as the callbacks above do.
         */
        interface ResultCallback {
            public void onResult(byte[] data, int length);
        }
        /**
         * Given the service's reader when the step's turn comes; it must make the reader produce
         * exactly one reply, or the queue stops.
         */
        interface CommandRunner {
            void runCommand(RfidReader r);
        }
    }
}
