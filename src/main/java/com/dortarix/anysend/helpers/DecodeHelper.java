package com.dortarix.anysend.helpers;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Static helpers for hex encoding, byte checks and service lookup.
 */
public class DecodeHelper {

    /* JCOMMENT
     ** Summary: Static method to convert an array of bytes to a printable string
     **
     ** Parameters:
     **     bytes - the bytes to convert
     **
     ** Returns: a hex string representing the bytes array
     ** JCOMMENT_END */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte b) {
        // Masking avoids sign extension, so both nibbles index 0..15. For example, (byte)0xA5
        // gives "A5".
        int v = b & 0xFF;
        char[] hexChars = new char[2];
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes,false);
    }

    public static String bytesToHex(byte[] bytes, boolean space) {
        // Three chars per byte when spaced, including a trailing space: {0x01,0xFF} gives "01 FF
        // ".
        char[] hexChars = new char[bytes.length * (space ? 3 : 2)];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            int pos = j * (space ? 3 : 2);
            hexChars[pos] = hexArray[v >>> 4];
            hexChars[pos + 1] = hexArray[v & 0x0F];
            if(space) hexChars[pos + 2] = ' ';
        }
        return new String(hexChars);
    }

    /* JCOMMENT
     ** Summary: Static method to convert bytes received via a virtual com port (Hex encoded ASCII) to a byte array
     **
     ** Parameters:
     **     data - the bytes to convert
     **
     ** Returns: byte[] decoded from the ASCII bytes
     ** JCOMMENT_END */
    public static byte[] convertFromASCII(byte[] data) {
        // An odd trailing character is dropped, and any pair that fails to parse stays 0. The text
        // is decoded with the platform default charset.
        byte[] rtn = new byte[data.length / 2];
        String dataString = new String(data);

        for(int i = 0; i < rtn.length; i++) {
            try
            {
                rtn[i] = (byte) Integer.parseInt(dataString.substring(i * 2, i * 2 + 2), 16);
            }
            catch (NumberFormatException ex)
            {
                // Ignore this.
            }
        }
        return rtn;
    }

    /* JCOMMENT
     ** Summary: Static method to convert byte[] to Hex encoded ASCII bytes
     **
     ** Parameters:
     **     data - the bytes to convert to ASCII
     **
     ** Returns: byte[] encoded from the data with line terminator \r
     ** JCOMMENT_END */
    public static byte[] convertToASCII(byte[] data) {
        // For example, {0x1F} becomes '1','F','\r', which is length 3. Empty input yields just
        // "\r".
        byte[] rtn = new byte[data.length * 2 + 1]; // make room for trailing \r
        String dataString = bytesToHex(data);

        for(int i = 0; i < rtn.length - 1; i++) { // exclude trailing \r
            rtn[i] = (byte) dataString.charAt(i);
        }

        rtn[rtn.length - 1] = '\r';
        return rtn;
    }

    /* JCOMMENT
     ** Summary: Static method to convert bytes received from the device as firmware version into a String
     **
     ** Parameters:
     **     data - the bytes to convert
     **
     ** Returns: String representation of the bytes received as firmware version
     ** JCOMMENT_END */
    public static String convertVersionString(byte[] data) {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < data.length; i++) {
            // byte is signed, so values 0x80 and above are negative and get dropped along with
            // control characters.
            if(data[i] >= 0x20) { // If character is printable
                // add it to the String
                builder.append((char)data[i]);
            }
        }
        return builder.toString();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isEmpty(byte[] bytes) {
        if (bytes == null)
            return true;
        if (bytes.length == 0)
            return true;
        for (byte b : bytes) {
            if (b != 0)
                return false;
        }
        return true;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches the class name only, in any process.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static long typemask(byte type) {
        // The low five bits select the bit: 0x42 gives 1<<2 = 4. LF codes use the low 32 bits and
        // HF codes (0x80 and up) the high 32, so 0x40 gives 1 and 0x80 gives 1<<32.
        return 1L << (type & 0x1F) << ((type & 0x80) != 0 ? 32 : 0);
    }

}
