package com.dortarix.anysend.interfaces;

/**
 * Receives each line that the reader sends over the serial port, without its CR.
 */
public interface SerialDataReceiver {
    void onDataReceived(byte[] data, int length);
}
