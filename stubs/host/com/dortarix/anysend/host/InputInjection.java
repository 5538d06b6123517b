/*
 * Host part: Robolectric's input manager drops injected input events; Android delivers them to
 * the focused window, which this shadow does through Robolectric's UiAutomation.
 */
package com.dortarix.anysend.host;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class InputInjection {

    /** Runs on the main thread, as the focused window gets its events there; the caller waits. */
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return ShadowUiAutomation.injectInputEvent(event);
        }
        FutureTask<Boolean> injection = new FutureTask<>(() -> ShadowUiAutomation.injectInputEvent(event));
        new Handler(Looper.getMainLooper()).post(injection);
        try {
            return injection.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }
}
