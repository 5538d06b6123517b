/*
 * Builds a ten-byte tag-type selection command and names tag type codes. The array overload folds
 * each code into one 64-bit mask through DecodeHelper.typemask and hands it to the long overload,
 * which writes a two-byte header and then the LF half and the HF half of the mask, each least
 * significant byte first. TagType holds the LF and HF code constants and a SparseArray from code
 * to display name.
 */
package com.dortarix.anysend.helpers;

import android.util.SparseArray;

public class Twn4 {

    /**
     * An empty array gives a zero mask, so all eight mask bytes of the command are zero; codes
     * with the same low five bits on the same side share one bit.
     */
    public static byte[] createSetTagsCommand(int[] types) {
        long typemask = 0;
        for(int type : types) {
            // Codes are reduced to bits modulo 32, so 0x53 sets bit 19; HF codes set bits of the
            // high 32.
            typemask |= DecodeHelper.typemask((byte) type);
        }
        return createSetTagsCommand(typemask);
    }

    /**
     * Worked example: types 0x40 and 0x80 give the mask 1 | 1<<32, so the command is 05 02 01 00
     * 00 00 01 00 00 00.
     */
    public static byte[] createSetTagsCommand(long typemask) {
        // The low 32 bits are the LF mask and the high 32 bits the HF mask.
        byte[] bytes = new byte[]{(byte)(typemask>>24), (byte)(typemask>>16), (byte)(typemask>>8), (byte)typemask};

        byte[] command = new byte[10];
        command[0] = 0x05;
        command[1] = 0x02; // 4 Byte bitmask
        // create bitmasks from types
        command[2] = bytes[3]; // low byte
        // bytes holds the LF mask most significant byte first, so copying it in reverse puts
        // command[2..5] least significant first, the same order the HF half uses in command[6..9].
        command[3] = bytes[2];
        command[4] = bytes[1];
        command[5] = bytes[0]; // high byte
        command[6] = (byte) (typemask >> 32); // HF low byte
        command[7] = (byte) (typemask >> 40);
        command[8] = (byte) (typemask >> 48);
        command[9] = (byte) (typemask >> 56); // HF high byte

        return command;
    }

    public static class TagType {

        /**
         * Public, static and mutable; filled by the static initializer when TagType is first used,
         * and get() on a code with no entry returns null.
         */
        public static SparseArray<String> namedMap = new SparseArray<>();

        /**
         * LF codes run from 0x40 to 0x53 and HF codes from 0x80 to 0x87; typemask turns 0x53 into
         * bit 19 of the LF half and 0x87 into bit 7 of the HF half.
         */
        public static final int LFTAG_EM4102 = 0x40;
        public static final int LFTAG_HITAG1S = 0x41;
        public static final int LFTAG_HITAG2 = 0x42;
        public static final int LFTAG_EM4150 = 0x43;
        public static final int LFTAG_AT5555 = 0x44;
        public static final int LFTAG_ISOFDX = 0x45;
        public static final int LFTAG_EM4026 = 0x46;
        public static final int LFTAG_HITAGU = 0x47;
        public static final int LFTAG_EM4305 = 0x48;
        public static final int LFTAG_HIDPROX = 0x49;
        public static final int LFTAG_TIRIS = 0x4a;
        public static final int LFTAG_COTAG = 0x4b;
        public static final int LFTAG_IOPROX = 0x4c;
        public static final int LFTAG_INDITAG = 0x4d;
        public static final int LFTAG_HONEYTAG = 0x4e;
        public static final int LFTAG_AWID = 0x4f;
        public static final int LFTAG_GPROX = 0x50;
        public static final int LFTAG_PYRAMID = 0x51;
        public static final int LFTAG_KERI = 0x52;
        public static final int LFTAG_DEISTER = 0x53;
        public static final int HFTAG_MIFARE = 0x80;
        public static final int HFTAG_ISO14443B = 0x81;
        public static final int HFTAG_ISO15693 = 0x82;
        public static final int HFTAG_LEGIC = 0x83;
        public static final int HFTAG_HIDICLASS = 0x84;
        public static final int HFTAG_FELICA = 0x85;
        public static final int HFTAG_SRX = 0x86;
        public static final int HFTAG_NFCP2P = 0x87;

        static {
            namedMap.put(LFTAG_EM4102, "EM4x02/CASI-RUSCO");
            namedMap.put(LFTAG_HITAG1S, "HITAG 1/HITAG S");
            namedMap.put(LFTAG_HITAG2, "HITAG 2");
            namedMap.put(LFTAG_EM4150, "EM4x50");
            namedMap.put(LFTAG_AT5555, "T55x7");
            namedMap.put(LFTAG_ISOFDX, "ISO FDX-B");
            namedMap.put(LFTAG_EM4026, "EM4026");
            namedMap.put(LFTAG_HITAGU, "HITAGU");
            namedMap.put(LFTAG_EM4305, "EM4305");
            namedMap.put(LFTAG_HIDPROX, "HID Prox");
            namedMap.put(LFTAG_TIRIS, "ISO HDX/TIRIS");
            namedMap.put(LFTAG_COTAG, "Cotag");
            namedMap.put(LFTAG_IOPROX, "ioProx");
            namedMap.put(LFTAG_INDITAG, "Indala");
            namedMap.put(LFTAG_HONEYTAG, "NexWatch");
            namedMap.put(LFTAG_AWID, "AWID");
            namedMap.put(LFTAG_GPROX, "G-Prox");
            namedMap.put(LFTAG_PYRAMID, "Pyramid");
            namedMap.put(LFTAG_KERI, "Keri");
            namedMap.put(LFTAG_DEISTER, "DEISTER");
            namedMap.put(HFTAG_MIFARE, "ISO14443A/MIFARE");
            namedMap.put(HFTAG_ISO14443B, "ISO14443B");
            namedMap.put(HFTAG_ISO15693, "ISO15693");
            namedMap.put(HFTAG_LEGIC, "LEGIC");
            namedMap.put(HFTAG_HIDICLASS, "HID iCLASS");
            namedMap.put(HFTAG_FELICA, "FeliCa");
            namedMap.put(HFTAG_SRX, "SRX");
            namedMap.put(HFTAG_NFCP2P, "NFC Peer-to-Peer");
        }
    }
}
