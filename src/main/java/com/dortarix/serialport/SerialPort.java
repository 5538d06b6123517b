package com.dortarix.serialport;

import android.content.Context;
import android.util.Log;

import com.lovdream.devicemanager.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The reader module's serial port: the device opened for reading and writing, its line set raw.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";
    /**
     * A Java system property that points the reader port at another path.
     */
    public static final String PATH_PROPERTY = "serialport.path";
    private static final String READER_PORT = "/dev/ttyS1";
    private static final String POWER_NODE = "/sys/class/peijian_dev/function/PeijianPowerEn";

    private final RandomAccessFile mFile;
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    public static String getSerialPath() {
        return System.getProperty(PATH_PROPERTY, READER_PORT);
    }

    /**
     * Sets the line raw at the baud rate; a read returns -1 after 0.1 s without data, so a reading
     * thread sees its interrupt. The flags are not used.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo",
                String.valueOf(baudrate), "min", "0", "time", "1").redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("stty failed for " + device);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        mFile = new RandomAccessFile(device, "rw");
        mInputStream = new FileInputStream(mFile.getFD());
        mOutputStream = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() throws IOException {
        mFile.close();
    }

    public static void setDevicePower(Context context, boolean on, boolean firstTimeAfterBoot) {
        if (!DeviceManager.getInstance().writeToFile(POWER_NODE, on ? "1" : "0")) {
            Log.w(TAG, "setDevicePower: could not write " + (on ? "1" : "0") + " to " + POWER_NODE);
        }
    }
}
