/*
 * Stand-in for the handheld vendor's device manager, which the device's system image provides.
 * It writes the device's nodes as plain files. The system property
 * "devicemanager.root" puts a folder before each path, so runs off the device use a folder
 * instead of /sys.
 */
package com.lovdream.devicemanager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    private File node(String path) {
        return new File(System.getProperty("devicemanager.root", "") + path);
    }

    public boolean writeToFile(String path, String value) {
        try {
            Files.write(node(path).toPath(), value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
