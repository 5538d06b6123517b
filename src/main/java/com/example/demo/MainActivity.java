/*
 * Shows two buttons that switch the PeijianPowerEn sysfs node through the DeviceManager singleton:
 * the first writes "1" to it and the second "0", each on the UI thread when clicked.
 */
package com.example.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dortarix.anysend.R;
import com.lovdream.devicemanager.DeviceManager;

public class MainActivity extends Activity {

    /**
     * One shared instance, obtained when the activity is constructed and used by both click
     * handlers.
     */
    DeviceManager dm = DeviceManager.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button btn_open_xosled = findViewById(R.id.btn_open_xosled);
        Button btn_colse_xosled = findViewById(R.id.btn_colse_xosled);
        btn_open_xosled.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("whwh", "lalalalalalala");
                dm.writeToFile("/sys/class/peijian_dev/function/PeijianPowerEn", "1");
            }
        });


        btn_colse_xosled.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Writes "0" to the same node, switching the power off.
                dm.writeToFile("/sys/class/peijian_dev/function/PeijianPowerEn", "0");
            }
        });
    }
}
