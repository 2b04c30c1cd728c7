/*
 * Answers layout questions from the context's resource configuration and display metrics; both
 * methods are stateless and read the values anew on each call.
 */
package com.velvevia.dj_opus_viral.offline;

import android.content.Context;

/**
 * What the layout needs to know of the device.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * @return True when the smallest screen width is 600dp or more
     */
    public static boolean isTablet(Context context) {
        // A 411dp-wide phone gives false; a 600dp tablet gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return The width of the display, in pixels
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
