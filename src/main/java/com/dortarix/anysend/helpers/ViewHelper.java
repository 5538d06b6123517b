/*
 * Places a small circular indicator in a system overlay window over the status bar and removes it
 * again. createLedView sizes the square window from the status bar height less 8 dp, adds a
 * LedView to the WindowManager and returns it; callers change its colour with setLedColor and pass
 * it to removeView when done. Failures to add or remove are caught and printed, not thrown.
 */
package com.dortarix.anysend.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;

public class ViewHelper {
    static Logger logger = XLog.tag("ViewHelper").build();

    public static LedView createLedView(Context app) {
        WindowManager mWindowManager = (WindowManager) app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // Overlay window placed over the status bar
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ERROR is used below Android 8.0; from 8.0 overlay windows must use
        // TYPE_APPLICATION_OVERLAY, chosen next.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        layoutParams.gravity = Gravity.TOP;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// avoid keyboard pop up
        // "android:layout_gravity" doesn't work when FLAG_LAYOUT_IN_SCREEN is set, so here we manually calculate a Y value to align it to status bar
        int led_padding_vertical = dpToPx(8);
        // With a 72 px status bar and density 3.0 the padding is 24 px, the LED is 48 by 48, and y
        // = (72 - 48) / 2 = 12 centres it in the bar.
        layoutParams.width = getStatusBarHeight(app) - led_padding_vertical;
        layoutParams.height = getStatusBarHeight(app) - led_padding_vertical;
        layoutParams.y = (getStatusBarHeight(app) - layoutParams.height) / 2;

        // TRANSPARENT
        layoutParams.format = PixelFormat.RGBA_8888;

        LedView ledView = new LedView(app);
        ledView.setBackgroundColor(Color.TRANSPARENT);

        try {
            mWindowManager.addView(ledView, layoutParams);
            logger.d("createLedView");
        } catch (Exception e) {
            // On failure, such as a missing overlay permission, the view is still returned but not
            // attached; a later removeView catches the IllegalArgumentException this causes.
            e.printStackTrace();
        }
        return ledView;
    }

    public static int dpToPx(int dp) {
        // Uses the system density, not the context's; the cast truncates, so 8 dp at density 2.625
        // gives 21 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found the height is 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void removeView(Context app, View view) {
        try {
            logger.d("removeView");
            WindowManager mWindowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.removeView(view);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    public static class LedView extends ViewGroup {

        Paint paint;

        public LedView(Context context) {
            super(context);
            // ViewGroup skips onDraw by default; clearing this flag lets the circle be drawn.
            setWillNotDraw(false);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
        }

        public void setLedColor(int color) {
            paint.setColor(color);
            // invalidate schedules onDraw, which repaints the circle in the new colour.
            invalidate();
        }

        /**
         * LedView has no children, so there is nothing to lay out.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int w = getWidth();
            int h = getHeight();

            // The radius is half the width; the square window from createLedView makes the circle
            // fill it.
            float radius = getWidth() / 2;
            canvas.drawCircle(w / 2, h / 2, radius, paint);
        }
    }
}
