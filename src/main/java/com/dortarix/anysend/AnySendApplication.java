package com.dortarix.anysend;

import android.app.Application;
import android.content.Context;

import com.elvishew.xlog.XLog;

/**
 * Starts XLog before any component builds its logger: in attachBaseContext, which runs before
 * receivers or providers can be created.
 */
public class AnySendApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        XLog.init();
    }
}
