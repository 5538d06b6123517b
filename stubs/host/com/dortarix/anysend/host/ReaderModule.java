/*
 * Stand-in for the handheld's built-in TWN4 LF reader module, a device. socat links a pair of
 * pseudo-terminals; the app opens one end (appPort, for SerialPort's "serialport.path"), and this
 * class answers each command line on the other end with one line, in the module's ASCII hex
 * protocol: SearchTag, GetTagTypes/SetTagTypes, GetVersionString, GetDeviceUID and
 * Hitag1S_ReadPage, from the tag presented to it and the masks last set. It can be told to stay
 * silent, and stays silent on a page that is null.
 */
package com.dortarix.anysend.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReaderModule implements Closeable {
    /** A search takes its time on the air; the app reads no answer within it. */
    private static final long SEARCH_MILLIS = 30;
    public final String appPort;
    /** Every command line received, without its CR. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final String version;
    private final byte[] uid;
    private final Process socat;
    private final RandomAccessFile port;
    private volatile int tagType;
    private volatile byte[] tagId;
    private volatile byte[][] pages = new byte[0][];
    private volatile long lfMask;
    private volatile long hfMask;
    private volatile boolean silent;

    public ReaderModule(String version, byte[] uid) throws IOException, InterruptedException {
        this.version = version;
        this.uid = uid;
        File dir = Files.createTempDirectory("reader").toFile();
        appPort = new File(dir, "app").getPath();
        File modulePort = new File(dir, "module");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appPort, "pty,raw,echo=0,link=" + modulePort)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(new File(appPort).exists() && modulePort.exists()); i++) {
            Thread.sleep(20);
        }
        port = new RandomAccessFile(modulePort, "rw");
        Thread thread = new Thread(this::serve, "reader-module");
        thread.setDaemon(true);
        thread.start();
    }

    /** Puts a tag in the field: its type code, ID and, for HITAG 1/S, its 4-byte pages (null: no answer). */
    public void present(int type, byte[] id, byte[]... tagPages) {
        tagType = type;
        pages = tagPages;
        tagId = id;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public long getLfMask() {
        return lfMask;
    }

    private void serve() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = port.read()) != -1) {
                if (b != '\r') {
                    line.write(b);
                    continue;
                }
                String command = line.toString(StandardCharsets.US_ASCII);
                line.reset();
                commands.add(command);
                if (command.startsWith("0500")) {
                    Thread.sleep(SEARCH_MILLIS);
                }
                String answer = silent ? null : answer(command);
                if (answer != null) {
                    port.write((answer + "\r").getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the pty pair is gone
        }
    }

    private String answer(String command) {
        if (command.startsWith("0500")) {
            byte[] id = tagId;
            boolean enabled = ((tagType < 0x80 ? lfMask : hfMask) & 1L << (tagType & 0x1F)) != 0;
            if (id == null || !enabled) {
                return "0000";
            }
            return "0001" + hex((byte) tagType, (byte) (id.length * 8), (byte) id.length) + hex(id);
        } else if (command.startsWith("0503")) {
            return "00" + littleEndian(lfMask) + littleEndian(hfMask);
        } else if (command.startsWith("0502") && command.length() == 20) {
            lfMask = Long.reverseBytes(Long.parseLong(command.substring(4, 12), 16)) >>> 32;
            hfMask = Long.reverseBytes(Long.parseLong(command.substring(12, 20), 16)) >>> 32;
            return "00";
        } else if (command.startsWith("0004") && command.length() == 6) {
            String text = version.substring(0, Math.min(version.length(), Integer.parseInt(command.substring(4), 16)));
            return "00" + hex((byte) text.length()) + hex(text.getBytes(StandardCharsets.US_ASCII));
        } else if (command.equals("0008")) {
            return "00" + hex(uid);
        } else if (command.startsWith("0701") && command.length() == 6) {
            int page = Integer.parseInt(command.substring(4), 16);
            byte[][] tagPages = pages;
            if (tagId == null || tagType != 0x41 || page >= tagPages.length) {
                return "0000";
            }
            return tagPages[page] == null ? null : "0001" + hex(tagPages[page]);
        }
        return "01";
    }

    private static String littleEndian(long mask) {
        return hex((byte) mask, (byte) (mask >> 8), (byte) (mask >> 16), (byte) (mask >> 24));
    }

    private static String hex(byte... bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format("%02X", value & 0xFF));
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        socat.destroy();
        port.close();
    }
}
