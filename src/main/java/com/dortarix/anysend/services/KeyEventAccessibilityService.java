package com.dortarix.anysend.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that consumes the trigger key events
 * and broadcasts the button state instead.
 */
public class KeyEventAccessibilityService extends AccessibilityService {
    private static final String TAG = "KeyeventAccessibility";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // This method is left empty, as the class does not need to perform any processing on
        // accessibility events. All we need is to consume the incoming trigger key events and
        // perform our own logic.
    }

    @Override
    public void onInterrupt() {}

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Both the press and the release of these two key codes are consumed, so no other handler
        // sees them. Every other key goes to the default handling, unlogged.
        if (event.getKeyCode() == 137 ||
                event.getKeyCode() == 264) {
            Log.i(TAG, "onKeyEvent: " + event);

            setButtonState(event.getAction());
            return true; // Return true so in effect consume this event and no other action is performed
        }

        return super.onKeyEvent(event);
    }

    /**
     * The raw KeyEvent action is sent as the int device extra, for example ACTION_DOWN or
     * ACTION_UP. The once extra is always true.
     */
    private void setButtonState(int action) {
        Log.i(TAG, "setButtonState: " + action);
        Intent intent = new Intent("com.dortarix.anysend.BUTTON_STATE");
        intent.putExtra("device", action);
        intent.putExtra("once", true);
        sendBroadcast(intent);
    }
}
