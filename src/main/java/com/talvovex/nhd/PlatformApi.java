/*
 * Static helpers that pass permission checks and requests to MainActivity, build notification
 * channels, look up system services for DeliveryStatusService and set the display-cutout mode on
 * window parameters; each wraps a single platform call or field write.
 */
package com.talvovex.nhd;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class PlatformApi {

    public static int checkSelfPermission(MainActivity a, String p) {
        return a.checkSelfPermission(p);
    }

    public static void requestPermissions(MainActivity a, String[] p, int r) {
        a.requestPermissions(p, r);
    }

    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Object getSystemService(DeliveryStatusService s, Class<?> c) {
        return s.getSystemService(c);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
