/*
 * Defines an abstract RFID reader whose subclasses supply the connection, scanning, command,
 * raw-write and payload-decoding behavior, while the base class keeps the context, the tag
 * listener, the communication listener and a list of serial data receivers. Subclasses reach that
 * shared state only through protected getters, and callers register receivers with the add and
 * remove methods. The static factory hands out the one concrete implementation used here, and the
 * listener interfaces carry tag results and reader status back to the caller.
 */
package com.dortarix.anysend.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dortarix.anysend.interfaces.SerialDataReceiver;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class RfidReader {

    final protected int READ_TIMEOUT = 2000;

    abstract public void connect();
    abstract public void disconnect();

    abstract public void startScan();
    abstract public void stopScan();
    abstract public boolean isScanning();

    /**
     * Takes one of the COMMAND_ constants below (1 to 4); the annotation is kept only in source,
     * so any int still compiles and runs.
     */
    abstract public void sendCommand(@Command int command);
    abstract public void setTagTypesEnabled(long tagtypes);

    abstract public boolean isAlive();

    private TagListener mTagListener;
    private CommunicationListener mCommunicationListener;
    /**
     * Receivers are appended without a duplicate check, so one added twice is held twice and a
     * single removal drops only the first entry.
     */
    private List<SerialDataReceiver> mSerialDataReceiverList = new ArrayList<>();
    private Context mContext;

    public RfidReader(Context context, TagListener tagListener, CommunicationListener communicationListener) {
        this.mContext = context;
        mTagListener = tagListener;
        mCommunicationListener = communicationListener;
    }

    public void addSerialDataReceiver(SerialDataReceiver serialDataReceiver) {
        mSerialDataReceiverList.add(serialDataReceiver);
    }

    public void removeSerialDataReceiver(SerialDataReceiver serialDataReceiver) {
        mSerialDataReceiverList.remove(serialDataReceiver);
    }

    /**
     * Returns the live list rather than a copy, so changes a subclass makes alter the
     * registrations.
     */
    protected List<SerialDataReceiver> getSerialDataReceiverList() {
        return mSerialDataReceiverList;
    }

    protected TagListener getTagListener() {
        return mTagListener;
    }

    protected CommunicationListener getCommunicationListener() {
        return mCommunicationListener;
    }

    protected Context getContext() {
        return mContext;
    }

    abstract public void writeRaw(byte[] data) throws IOException;
    public boolean hasConnectCallback() { return false; }

    /**
     * Whatever the arguments, this always builds a RfidReaderImpl.
     */
    public static RfidReader create(Context context, TagListener tagListener, CommunicationListener communicationListener) {

        return new RfidReaderImpl(context, tagListener, communicationListener);
    }

    /** Interface definition for a tag listener. */
    public interface TagListener {
        void onFoundTag(int type, byte[] tagId, String idText, @Nullable Bundle extras);
        void onNoTag();
    }

    abstract public byte[] decodePayload(byte[] payload);

    /** Interface definition for callbacks on serial communication. */
    public interface CommunicationListener {
        void onSystemReady();
        void onReaderStateChanged(boolean stateTimeout);

        void onLedColorChanged(int color);

        void onShowToast(String message);
    }


    // Command modes
    public static final int COMMAND_GET_TAG_TYPES_ENABLED = 1;
    public static final int COMMAND_GET_VERSION = 2;
    public static final int COMMAND_GET_UUID = 3;
    public static final int COMMAND_GET_OUTPUT_FORMAT = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Command{};

}
