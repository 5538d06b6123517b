/*
 * Static helpers: getSeparatorValue maps a setting name to a separator character, parseInt parses
 * with a fallback, and setTriggerServiceEnable adds or removes this app's
 * KeyEventAccessibilityService in the colon-separated enabled_accessibility_services secure
 * setting. That toggle builds the entry with getServiceClassPath and edits the list through
 * appendToList or removeFromList, each of which reads, rewrites and stores the whole string.
 * Without WRITE_SECURE_SETTINGS nothing is written and the system accessibility screen is opened
 * instead.
 */
package com.dortarix.anysend.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dortarix.anysend.BuildConfig;
import com.dortarix.anysend.services.KeyEventAccessibilityService;

import java.util.Arrays;

public class Helper {
    /**
     * Unknown names fall through the default label into "none" and give the character 0; a null
     * name throws NullPointerException, as any switch on a String does.
     */
    public static char getSeparatorValue(String separator) {
        switch(separator) {
            case "comma": return 0x2C;
            case "dot": return 0x2E;
            case "dash": return 0x2D;
            case "semicolon": return 0x3B;
            case "colon": return 0x3A;
            case "underscore": return 0x5F;
            case "tab": return 0x09;
            case "space": return 0x20;
            case "enter": return 0x0A;
            case "gs": return 0x1D;
            default:
            case "none": return 0x00;
        }
    }

    /**
     * A number typed as text; empty, missing or other text gives the fallback.
     */
    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * For example, package "a.b" and class "a.b.services.S" give "a.b/.services.S"; a class
     * outside the package keeps its full name after the slash.
     */
    public static String getServiceClassPath(String packageName, String serviceClass) {
        // Use the short ".Class" form when the class lives inside the package
        String partialClass = serviceClass.startsWith(packageName) ? serviceClass.substring(packageName.length()) : serviceClass;
        return packageName + "/" + partialClass;
    }

    // Requires android.permission.WRITE_SECURE_SETTINGS (signature level);
    // without it the accessibility settings screen is opened instead
    public static boolean setTriggerServiceEnable(Context context, boolean enable) {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            String pathName = getServiceClassPath(BuildConfig.APPLICATION_ID, KeyEventAccessibilityService.class.getCanonicalName());
            Log.i("Helper", "Try to enable " + pathName);
            // accessibility_enabled is set to "1" on both paths, also when disabling; the result
            // is true only if this write and the list update both succeed.
            boolean result = Settings.Secure.putString(context.getContentResolver(), "accessibility_enabled", "1");

            if(enable) {
                result &= appendToList(context, "enabled_accessibility_services", pathName);
            } else {
                result &= removeFromList(context, "enabled_accessibility_services", pathName);
            }

            Log.i("Helper", "Accessibility enable = " + enable + " > " + result);
            return result;
        } else {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity; the
            // method then returns true although no setting was changed.
            context.startActivity(intent);
        }

        return true;
    }

    private static boolean appendToList(Context context, String listName, String targetString) {
        String list = Settings.Secure.getString(context.getContentResolver(), listName);
        if(list == null) list = "";
        String[] array = list.split(":");

        if(!Arrays.asList(array).contains(targetString)) {
            // Splitting an empty list yields one empty element, so a separator is still prepended:
            // null becomes ":x", then the leading colon is trimmed to "x"; "a:b" becomes "a:b:x".
            list += (array.length > 0 ? ":" : "") + targetString;
            while(list.startsWith(":")) list = list.substring(1);
            while(list.endsWith(":")) list = list.substring(0, list.length()-1);
            Log.i("Helper", "save \"" + list + "\" for \"" + listName + "\"");
            return Settings.Secure.putString(context.getContentResolver(), listName, list);
        }

        // A target already in the list causes no write and counts as success.
        return true;
    }

    private static boolean removeFromList(Context context, String listName, String targetString) {
        String list = Settings.Secure.getString(context.getContentResolver(), listName);
        String[] array = list == null ? new String[0] : list.split(":");

        if (Arrays.asList(array).contains(targetString)) {

            String newList = "";

            // Every occurrence of the target is dropped: "a:t:b:t" becomes "a:b:" and, after
            // trimming, "a:b".
            for(String str : array) {
                if(!str.equals(targetString)) {
                    // Readd existing content with a divider
                    newList += str + ":";
                }
            }

            // Finally remove the trailing divider
            if (newList.length() > 0)
                newList = newList.substring(0, newList.length() - 1);
            Log.i("Helper", "save \"" + newList + "\" for \"" + listName + "\"");
            return Settings.Secure.putString(context.getContentResolver(), listName, newList);
        }
        // A null list, or one without the target, needs no write and reports success.
        return true;
    }


}
