/*
 * The start under Robolectric, the host here: the stand-in reader module on its pty, the app
 * launched from the manifest's launcher entry, as Android would. Prints the settings screen's
 * preferences (title: summary), with the reader's version and UID, and the tag types screen,
 * and saves the screen as target/settings.png.
 * Run: mvn -B -q test -Dtest=Start
 */
package com.dortarix.anysend.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("deprecation")
    public void start() throws Exception {
        try (ReaderModule module = Host.startModule()) {
            PreferenceActivity settings = (PreferenceActivity) Host.launchFromLauncher().get();
            PreferenceGroup tags = (PreferenceGroup) settings.findPreference("rfid_tags");
            Host.waitFor(() -> settings.findPreference("rfid_uid").getSummary() != null && tags.getPreferenceCount() > 0);

            System.out.println("== " + settings.getTitle());
            print(settings.getPreferenceScreen(), "");
            System.out.println("== " + tags.getTitle());
            print(tags, "");

            View screen = settings.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/settings.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("== screen saved as target/settings.png");
        }
    }

    @SuppressWarnings("deprecation")
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            String box = preference instanceof CheckBoxPreference ? (((CheckBoxPreference) preference).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + box + preference.getTitle() + ": " + preference.getSummary());
            if (preference instanceof PreferenceGroup && !"rfid_tags".equals(preference.getKey())) {
                print((PreferenceGroup) preference, indent + "    ");
            }
        }
    }
}
