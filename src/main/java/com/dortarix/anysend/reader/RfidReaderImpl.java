package com.dortarix.anysend.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.dortarix.anysend.R;
import com.dortarix.anysend.helpers.DecodeHelper;
import com.dortarix.anysend.helpers.Helper;
import com.dortarix.anysend.helpers.Twn4;
import com.dortarix.anysend.interfaces.SerialDataReceiver;
import com.dortarix.serialport.SerialPort;
import com.techinfo.devicemanager.IDeviceControlInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class RfidReaderImpl extends RfidReader implements SerialDataReceiver {
    private final String TAG = "serial_port_lf_service";
    private byte[] lastCommand;
    private Logger logger;
    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    private volatile boolean isScanning;
    private volatile boolean isReadingData;
    private boolean firstTimeAfterBoot = true;
    private boolean DISCARD_NOT_SCANNING = true;
    private byte[] lastTagId;
    private byte lastTagType;
    private HashMap<String, DataHandler> dataHandlerMap = new HashMap<>();
    private int logBlockCounter = 0;
    private Handler handler = new Handler();
    private IDeviceControlInterface mDeviceManagerService;

    private final boolean userdataEnabled;
    private final int userdataBlockIndex;
    private final int userdataBlockCount;
    private final boolean userdataBroadcast;
    private final String userdataSeparator;
    private final boolean idReverse;
    private final int minDataLength;
    private final int maxDataLength;

    public RfidReaderImpl(Context context, TagListener tagListener, CommunicationListener communicationListener) {
        super(context, tagListener, communicationListener);
        logger = XLog.tag(TAG).build();
        dataHandlerMap.put("0500", new TagFoundHandler());
        dataHandlerMap.put("0701", new PageReadHandler());
        dataHandlerMap.put("0702", new PageReadHandler());
        dataHandlerMap.put("0705", new ResultHandler());
        dataHandlerMap.put("", new ResultHandler());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long t = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        t = (long) (t / 1000.0f);

        long lastBootTime = preferences.getLong("lastBootTime", 0);
        firstTimeAfterBoot = t != lastBootTime;
        logger.d("firstTimeAfterBoot=" + firstTimeAfterBoot + " for lastBootTime=" + lastBootTime + ", currentBootTime=" + t);
        preferences.edit().putLong("lastBootTime", t).commit();

        userdataEnabled = preferences.getBoolean("rfid_userdata_enabled", false);
        userdataBlockIndex = Helper.parseInt(preferences.getString("rfid_userdata_block", null), 4);
        userdataBlockCount = Helper.parseInt(preferences.getString("rfid_userdata_block_count", null), 1);
        userdataBroadcast = preferences.getBoolean("rfid_userdata_broadcast", false);
        userdataSeparator = preferences.getString("rfid_userdata_separator", "dash");

        DISCARD_NOT_SCANNING = preferences.getBoolean("rfid_discard_not_scanning", false);
        idReverse = preferences.getBoolean("rfid_lf_reverse", false);

        minDataLength = Helper.parseInt(preferences.getString("min_data_length", null), 0);
        maxDataLength = Helper.parseInt(preferences.getString("max_data_length", null), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "NAUTIZ_X6P".equals(Build.MODEL)) {
            context.bindService(mDevicePogoIntent, mDeviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean hasConnectCallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "NAUTIZ_X6P".equals(Build.MODEL);
    }

    public void connect() {
        String deviceName = SerialPort.getSerialPath();

        // power cycle the module
        setPowerState(false);
        SystemClock.sleep(400);

        setPowerState(true);
        if (!hasNx2cWorkaround()) {
            SystemClock.sleep(400);
        }

        logger.i("Setting up connection to " + deviceName + "" + (SystemClock.uptimeMillis() / 1000) + "" + (SystemClock.uptimeMillis() < 0));

        try {
            mSerialPort = new SerialPort(new File(deviceName), 9600, 0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            addSerialDataReceiver(this);
            mReadThread = new ReadThread();
            mReadThread.start();
            if ("NAUTIZ_X6".equals(Build.MODEL) || "NAUTIZ_X6P".equals(Build.MODEL)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                setTagTypesEnabled(prefs.getLong("rfid_tags", getContext().getResources().getInteger(R.integer.rfid_tags_default)));
            }
            logger.i("serial port is ready");
        } catch (Exception ex) {
            logger.e(ex.getMessage(), ex);
        }
    }

    public void disconnect() {
        try {
            logger.i("serial port disconnect");
            handler.removeCallbacks(readTimeout);
            if (mSerialPort != null) {
                mReadThread.interrupt();
                mInputStream.close();
                mSerialPort.close();
            }
            if (Build.MODEL.equals("NAUTIZ_X6")) {
                setPowerState(false);
            }
            removeSerialDataReceiver(this);
            isReadingData = false;
            isScanning = false;
            mSerialPort = null;
            SystemClock.sleep(1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setPowerState(boolean powerState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "NAUTIZ_X6P".equals(Build.MODEL)) {
            try {
                mDeviceManagerService.writeNode("/sys/class/ext_dev/function/ext_dev_5v_enable", powerState ? "1" : "0");
                mDeviceManagerService.writeNode("/sys/class/ext_dev/function/ext_dev_3v3_enable", powerState ? "1" : "0");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            SerialPort.setDevicePower(getContext(), powerState, firstTimeAfterBoot);
        }
    }

    public void writeRaw(byte[] data) throws IOException {
        logger.d("sent " + new String(data) + ", raw: " + DecodeHelper.bytesToHex(data));
        handler.removeCallbacks(readTimeout);
        handler.postDelayed(readTimeout, READ_TIMEOUT);
        if (mSerialPort == null) throw new IOException("serial port is not open");
        mOutputStream.write(data);

        lastCommand = data;
    }

    private synchronized void setScanningState(boolean newState, String src) {
        Log.i(TAG, "setScanningState to " + newState + "" + src);
        isScanning = newState;
    }

    public boolean isAlive() {
        return mReadThread != null && mReadThread.isAlive();
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void startScan() {
        if (isScanning | isReadingData) {
            Log.w(TAG, "prevent startScan with isScanning = " + isScanning + ", isReadingData = " + isReadingData);
            return;
        }
        if (mSerialPort == null) {
            Log.w(TAG, "prevent startScan with mSerialPort = null");
            return;
        }
        try {
            Log.i(TAG, "startScan with isScanning = " + isScanning + ", isReadingData = " + isReadingData);
            writeRaw(new byte[]{'0', '5', '0', '0', '1', '0', 0x0D});
            getCommunicationListener().onLedColorChanged(Color.RED);
            setScanningState(true, "startScan");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopScan() {
        setScanningState(false, "stopScan");
    }

    public void setTagTypesEnabled(long types) {
        byte[] cmd = Twn4.createSetTagsCommand(types);
        logger.i("SetTagTypes to " + types + " > " + DecodeHelper.bytesToHex(cmd));
        try {
            writeRaw(DecodeHelper.convertToASCII(cmd));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendCommand(int command) {
        switch (command) {
            case COMMAND_GET_TAG_TYPES_ENABLED: {
                try {
                    writeRaw(new byte[]{'0', '5', '0', '3', 0x0D});
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            case COMMAND_GET_VERSION: {
                try {
                    writeRaw(new byte[]{'0', '0', '0', '4', 'F', 'F', 0x0D});
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            case COMMAND_GET_UUID: {
                try {
                    writeRaw(new byte[]{'0', '0', '0', '8', 0x0D});
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            default:
                return;
        }
    }

    public byte[] decodePayload(byte[] payload) {
        return DecodeHelper.convertFromASCII(payload);
    }

    private byte[] convertFromASCII(byte[] data) {
        byte[] result = new byte[data.length / 2];
        String ascii = new String(data);
        for (int i = 0; i < result.length; i++) {
            byte b;
            try {
                b = (byte) Integer.parseInt(ascii.substring(i * 2, (i * 2) + 2), 16);
            } catch (NumberFormatException e) {
                b = 0;
            }
            result[i] = b;
        }
        return result;
    }

    public void onDataReceived(byte[] data, int length)  {


        byte[] command = Arrays.copyOfRange(lastCommand, 0, 4);
        logger.d("[" + logBlockCounter + "]\treceived " + data.length + " raw: " + DecodeHelper.bytesToHex(data));

        byte[] payload = convertFromASCII(data);

        if (payload.length > 1) {


            if (payload[0] == 0) {
                logger.d("[" + logBlockCounter + "]\treceived " + data.length + " convert: " + DecodeHelper.bytesToHex(payload) + " for command " + DecodeHelper.bytesToHex(convertFromASCII(lastCommand)));
                String cmd = new String(command);
                if (dataHandlerMap.containsKey(cmd)) {
                    dataHandlerMap.get(cmd).handle(payload[1], payload, lastCommand);
                } else {
                    logger.d(TAG, "[" + logBlockCounter + "]\tonDataReceived: no handler for " + cmd + " found");
                }
            } else {
                logger.d("[" + logBlockCounter + "]\tcommand " + DecodeHelper.bytesToHex(convertFromASCII(lastCommand)) + " failed!");
            }
        }
        logBlockCounter++;
    }

    private class ReadThread extends Thread {

        public void run() {
            super.run();
            int size = 0;
            byte[] buffer = new byte[1024];
            while (!isInterrupted()) {
                try {
                    if (mInputStream == null) {
                        return;
                    }
                    int i = mInputStream.read();
                    if (i == -1) {
                        continue;
                    }
                    buffer[size] = (byte) i;
                    if (buffer[size] == 0x0d) {
                        if (getCommunicationListener() != null) {
                            logger.d("received package for onReaderStateChanged");
                            getCommunicationListener().onReaderStateChanged(false);
                        }

                        handler.removeCallbacks(readTimeout);

                        byte[] r = Arrays.copyOfRange(buffer, 0, size);
                        Arrays.fill(buffer, (byte) 0);
                        logger.d("send " + DecodeHelper.bytesToHex(r) + "" + getSerialDataReceiverList().size() + " listeners");
                        for (SerialDataReceiver serialDataReceiver : getSerialDataReceiverList()) {
                            try {
                                serialDataReceiver.onDataReceived(r, r.length);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        size = -1;
                    }
                    size++;
                    if (size >= buffer.length) {
                        Log.e(TAG, "buffer overflow! - " + DecodeHelper.bytesToHex(buffer, true));
                        Arrays.fill(buffer, (byte) 0);
                        size = 0;
                    }
                } catch (IOException e) {
                    logger.e(e.getMessage(), e);
                    e.printStackTrace();
                    return;
                }
            }
        }

    }

    private final ServiceConnection mDeviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Connect to device manager service succeed!");
            mDeviceManagerService = IDeviceControlInterface.Stub.asInterface(service);
            getCommunicationListener().onSystemReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Disconnect from device manager service succeed!");
            mDeviceManagerService = null;
        }
    };

    private class TagFoundHandler extends DataHandler {
        @Override
        public void handle(byte success, byte[] data, byte[] command) {
            if (!isScanning & DISCARD_NOT_SCANNING) {
                Log.w(TAG, "TagFoundHandler called while isScanning was false. Discarding data");
                return;
            }
            if (success == 0) {
                if (getTagListener() != null) getTagListener().onNoTag();
                setScanningState(false, "no tag found");
                return;
            }
            int length = data[4];
            byte[] actual = null;
            if (length > 0 && data[2] != 0) {
                int end = length + 5;
                boolean check = end == data.length;
                logger.i("reading " + length + " byte from 5.." + end + " - length: " + data.length + " (valid range: " + check + "), raw: " + DecodeHelper.bytesToHex(data));
                if (check) {
                    actual = Arrays.copyOfRange(data, 5, end);
                }
            }

            if (!DecodeHelper.isEmpty(actual) &&
                    (minDataLength <= 0 || DecodeHelper.bytesToHex(actual).length() >= minDataLength) &&
                    (maxDataLength <= 0 || DecodeHelper.bytesToHex(actual).length() <= maxDataLength)) {

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                long enabledTags = prefs.getLong("rfid_tags", getContext().getResources().getInteger(R.integer.rfid_tags_default));

                if ((DecodeHelper.typemask(data[2]) & enabledTags) == DecodeHelper.typemask(data[2])) {
                    if (data[2] == Twn4.TagType.LFTAG_ISOFDX) {
                        for (int i = 0; i < actual.length; i++) {
                            int bit = actual[i] & 0xFF;
                            actual[i] = (byte) (Integer.reverse(bit << 24) & 0xFF);
                        }
                    }
                    if (idReverse) reverse(actual);

                    Log.d(TAG, "TagFoundHandler id = " + DecodeHelper.bytesToHex(actual) + ", type = " + Twn4.TagType.namedMap.get(data[2]));

                    if (userdataEnabled && userdataBlockCount > 0) {
                        lastTagId = actual;
                        lastTagType = data[2];
                        byte[] cmd = null;
                        if (data[2] == Twn4.TagType.LFTAG_HITAG1S) {
                            cmd = createCommandWithIndex(new byte[]{'0', '7', '0', '1'}, userdataBlockIndex * 4, true);
                        }
                        if (cmd == null) {
                            if (getTagListener() != null) getTagListener().onFoundTag(data[2], actual, null, null);
                            setScanningState(false, "tag found, no read command");
                        } else {
                            getCommunicationListener().onLedColorChanged(Color.rgb(255, 218, 58));
                            try {
                                Log.i(TAG, "onDataReceived: send READ Command with isReading = " + isReadingData);
                                isReadingData = true;
                                writeRaw(cmd);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (getTagListener() != null) getTagListener().onFoundTag(data[2], actual, null, null);
                        setScanningState(false, "tag found, no userdata");
                    }
                } else {
                    Log.w(TAG, "TagType " + Twn4.TagType.namedMap.get(data[2]) + " not allowed in " + enabledTags);
                    if (getTagListener() != null) getTagListener().onNoTag();
                    setScanningState(false, "tag found, type not allowed");
                    return;
                }
            } else {
                if (getTagListener() != null) getTagListener().onNoTag();
                setScanningState(false, "tag found, is empty");
            }
        }
    }

    private Runnable readTimeout = new Runnable() {
        @Override
        public void run() {
            if (getCommunicationListener() != null) {
                isReadingData = false;
                dataHandlerMap.put("0701", new PageReadHandler());
                setScanningState(false, "readTimeout");
                getCommunicationListener().onReaderStateChanged(true);
                getCommunicationListener().onLedColorChanged(Color.WHITE);
            }
        }
    };

    private class PageReadHandler extends DataHandler {
        int block = -1;
        int pages = 4;
        int pageCount = 0;
        byte[] pageData = new byte[0];

        @Override
        public void handle(byte success, byte[] data, byte[] command) {
            if (!isScanning & DISCARD_NOT_SCANNING) {
                Log.w(TAG, "PageReadHandler called while isScanning was false. Discarding data");
                clearPages();
                return;
            }

            if (success == 0) {
                Log.w(TAG, "PageReadHandler called with failed state. Setting isReadingData to FALSE");
                clearPages();
                if (getTagListener() != null) getTagListener().onNoTag();
                setScanningState(false, "page read failed");
                return;
            }

            pages = (userdataBlockCount * 4);

            byte[] cmdBytes = convertFromASCII(command);
            byte[] pageBytes = Arrays.copyOfRange(data, 2, data.length);

            byte pageIndex = cmdBytes[2];

            Log.d(TAG, "data for page 0x" + DecodeHelper.bytesToHex(new byte[]{pageIndex}) + " with " + pageBytes.length + " bytes: " + DecodeHelper.bytesToHex(pageBytes));

            if (block == -1) block = pageIndex / 4;
            pageData = appendArray(pageData, pageBytes);
            pageCount++;

            if (pageCount >= pages) {
                if (getTagListener() != null) {
                    if (userdataBroadcast) {
                        Bundle bundle = new Bundle();
                        bundle.putString("read_type", "block");
                        bundle.putInt("read_index", block);
                        bundle.putByteArray("read_data", pageData);
                        bundle.putString("read_data_hex", DecodeHelper.bytesToHex(pageData));
                        getTagListener().onFoundTag(lastTagType, lastTagId, null, bundle);
                        setScanningState(false, "tag found, end of userdata - broadcast");
                    } else {
                        int extra;
                        switch (userdataSeparator) {
                            case "none":
                                extra = 0;
                                break;
                            case "colon":
                                extra = ':';
                                break;
                            case "semicolon":
                                extra = ';';
                                break;
                            case "space":
                                extra = ' ';
                                break;
                            case "dot":
                                extra = '.';
                                break;
                            case "underscore":
                                extra = '_';
                                break;
                            case "gs":
                                // group separator
                                extra = 29;
                                break;
                            case "dash":
                            default:
                                extra = '-';
                        }

                        int arrLength = lastTagId.length + pageData.length;
                        if (extra != 0) arrLength += 1;
                        byte[] toPass = new byte[arrLength];

                        System.arraycopy(lastTagId, 0, toPass, 0, lastTagId.length);
                        Log.i(TAG, "userdata: add " + (char) extra + " as separator");
                        if (extra != 0) {
                            System.arraycopy(new byte[]{(byte) extra}, 0, toPass, lastTagId.length, 1);
                            System.arraycopy(pageData, 0, toPass, lastTagId.length + 1, pageData.length);
                        } else {
                            System.arraycopy(pageData, 0, toPass, lastTagId.length, pageData.length);
                        }

                        String str = DecodeHelper.bytesToHex(lastTagId);
                        if (extra != 0) str += (char) extra;
                        String payload = str + DecodeHelper.bytesToHex(pageData);
                        getTagListener().onFoundTag(lastTagType, toPass, payload, null);
                        setScanningState(false, "tag found, end of userdata");
                    }
                }
                clearPages();
            } else {
                Log.i(TAG, "will read page 0x" + DecodeHelper.bytesToHex(new byte[]{(byte) (pageIndex + 1)}) + " next - pageCount = " + pageCount + ", pages = " + pages);
                byte[] cmd = createCommandWithIndex(new byte[]{'0', '7', '0', '1'}, pageIndex + 1, true);
                try {

                    writeRaw(cmd);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Drops the pages read so far; the next page read starts a new block. */
        private void clearPages() {
            pageData = new byte[0];
            pageCount = 0;
            block = -1;
            isReadingData = false;
        }

        private byte[] appendArray(byte[] a, byte[] b) {
            byte[] c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }
    }

    private class ResultHandler extends DataHandler {
        @Override
        public void handle(byte success, byte[] data, byte[] command) {
            byte[] pageBytes = Arrays.copyOfRange(data, 2, data.length);
            Log.d(TAG, DecodeHelper.bytesToHex(convertFromASCII(command)) + " returned " + DecodeHelper.bytesToHex(pageBytes));
        }
    }

    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        while (j > i) {
            byte tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    private byte[] createCommandWithIndex(byte[] bytes, int index, boolean finish) {
        byte[] cmd = new byte[2 + bytes.length + (finish ? 1 : 0)];
        System.arraycopy(bytes, 0, cmd, 0, bytes.length);
        String hex = DecodeHelper.bytesToHex(new byte[]{(byte) index});
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        cmd[bytes.length] = (byte) hex.charAt(0);
        cmd[bytes.length + 1] = (byte) hex.charAt(1);
        if (finish) {
            cmd[bytes.length + 2] = 0x0D;
        }
        return cmd;
    }

    private boolean hasNx2cWorkaround() {
        return Build.MODEL.equals("Nautiz X2") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private static abstract class DataHandler {
        public abstract void handle(byte success, byte[] data, byte[] command);
    }

    private Intent mDevicePogoIntent = new Intent("techinfo.intent.action.DEVICE_CONTROL")
            .setComponent(new ComponentName("com.techinfo.devicemanager", "com.techinfo.devicemanager.service.DeviceControlService"));
}
